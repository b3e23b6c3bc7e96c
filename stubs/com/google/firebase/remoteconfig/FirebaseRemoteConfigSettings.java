// Stand-in for Firebase Remote Config's settings (com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings),
// which is not served. It carries nothing: the stand-in FirebaseRemoteConfig never fetches.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
