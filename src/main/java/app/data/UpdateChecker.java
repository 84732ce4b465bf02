/*
 * Decides, from the values currently active in Firebase Remote Config, whether to ask for an app
 * update. It does not fetch new values itself. checkForUpdate runs only when force_update_required
 * is true. It then compares the cleaned version name of the installed app with two configured
 * versions and calls the listener when neither matches. Builder collects the context and the
 * optional listener, and buildAndCheck runs the check at once.
 */
package app.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sysalio.okuloskopsms.MainActivity;

public class UpdateChecker {

    private Context context;
    private UpdateListener listener;

    public UpdateChecker(Context context, UpdateListener listener) {
        this.context =context;
        this.listener = listener;
    }

    private String getCurrentVersion(Context context) {

        // Stays empty if the package lookup fails, so that case matches neither configured
        // version.
        String versionName = "";

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Removes letters and hyphens, so "1.4.2-beta" becomes "1.4.2" before the comparison.
            versionName = versionName.replaceAll("[a-zA-Z]|-", "");

        } catch (PackageManager.NameNotFoundException e) {
            //Firebase Crashlytics
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getMessage());

        }
        return versionName;
    }


    public interface UpdateListener {
        void onUpdateRequired(String storeUrl, String content, boolean updateLater);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }


    public void checkForUpdate(){

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        boolean isUpdateRequired = remoteConfig.getBoolean("force_update_required");

        if(isUpdateRequired) {

            String requiredVersion = remoteConfig.getString("force_update_current_version");
            String nextVersion = remoteConfig.getString("next_version");
            String installedVersion = getCurrentVersion(context);

            String updateStoreUrl = remoteConfig.getString("force_update_store_url");
            String updateContent = remoteConfig.getString("force_update_content");
            // apiBaseUrl is refreshed only when force_update_required is true.
            MainActivity.apiBaseUrl = remoteConfig.getString("sms_api_link");
            boolean updateLater = remoteConfig.getBoolean("update_later_by_version");

            // The comparison is exact text: with required "1.4.2", next "1.5.0" and installed
            // "1.4.1", the listener is called, and installed "1.5.0" is not prompted. A null
            // listener skips the callback, but apiBaseUrl has already been set.
            if (!TextUtils.equals(requiredVersion, installedVersion) && !TextUtils.equals(nextVersion, installedVersion)) {
                if (listener != null) {
                    listener.onUpdateRequired(updateStoreUrl, updateContent, updateLater);
                }
            }
        }
    }




    public static class Builder {

        private Context context;
        private UpdateListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public UpdateChecker build() {
            return new UpdateChecker(context, listener);
        }

        public UpdateChecker buildAndCheck() {
            final UpdateChecker updateChecker = build();
            // The check runs on the calling thread before the checker is returned.
            updateChecker.checkForUpdate();
            return updateChecker;
        }

        public Builder setListener(UpdateListener listener) {
            this.listener = listener;
            return this;
        }


    }
}
