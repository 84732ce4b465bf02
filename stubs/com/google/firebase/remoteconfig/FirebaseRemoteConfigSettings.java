// Stand-in for Firebase Remote Config's settings; the stand-in fetches on every call, whatever the interval.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        /**
         * Accepts negatives; Firebase throws IllegalArgumentException for them.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
