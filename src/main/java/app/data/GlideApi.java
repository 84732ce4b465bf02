/*
 * Static entry points that return Glide's request manager for a Context, Fragment or
 * FragmentActivity, typed as GlideRequestManager so that chained calls keep the subclass builder
 * types. Each cast throws ClassCastException if Glide hands back a plain RequestManager.
 */
package app.data;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideApi {

    /**
     * @see Glide#with(Context)
     */
    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }

    /**
     * @see Glide#with(Fragment)
     */
    public static GlideRequestManager with(Fragment fragment) {
        return (GlideRequestManager) Glide.with(fragment);
    }

    /**
     * @see Glide#with(FragmentActivity)
     */
    public static GlideRequestManager with(FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }
}
