package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

// Extension of RequestManager
public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    // Intentional return GlideRequestBuilder<T> instead of RequestBuilder<T>
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builders are created directly as GlideRequestBuilder here, so every builder made through
        // as is of that class.
        return new GlideRequestBuilder<>(o, this, resourceClass, p);
    }

    @Override
    @SuppressWarnings("unchecked")
    // Intentional return GlideRequestBuilder<T> instead of RequestBuilder<T>
    public GlideRequestBuilder<Bitmap> h() {
        // The cast assumes super.h() builds its result through as; otherwise it throws
        // ClassCastException.
        return (GlideRequestBuilder<Bitmap>) super.h();
    }

    @Override
    @SuppressWarnings("unchecked")
    // Intentional return GlideRequestBuilder<T> instead of RequestBuilder<T>
    public GlideRequestBuilder<Drawable> n() {
        return (GlideRequestBuilder<Drawable>) super.n();
    }

    /**
     * This is not an override. It adds a load that returns the result of s, cast to a Drawable
     * builder.
     */
    @SuppressWarnings("unchecked")
    // Intentional return GlideRequestBuilder<T> instead of RequestBuilder<T>
    public GlideRequestBuilder<Drawable> load(final Object model) {
        return (GlideRequestBuilder<Drawable>) super.s(model);
    }

    /**
     * Options that are already GlideRequestOptions pass through unchanged; any others are copied
     * into a new instance through b before super.x receives them.
     */
    @Override
    protected void x(p1.g_2 toSet) {
        // Wrap plain options in GlideRequestOptions
        toSet = toSet instanceof GlideRequestOptions ? toSet :
                new GlideRequestOptions().b(toSet);
        super.x(toSet);
    }
}
