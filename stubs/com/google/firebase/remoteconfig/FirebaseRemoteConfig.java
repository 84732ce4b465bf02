// Stand-in for Firebase Remote Config: defaults in memory; fetchAndActivate() reads the "fetched" values
// from a properties file, named by the system property "firebase.remoteconfig.file" (default
// stubs/remote-config.properties). Without that file the fetch fails, as it does offline.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the settings, where Firebase applies their fetch timeout and minimum fetch interval.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        for (Map.Entry<String, Object> e : defaultsMap.entrySet())
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        return Tasks.forResult(null);
    }

    /** Succeeds with true when the activated values changed. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Properties fetched = new Properties();
        // Reads the file again on every call, without Firebase's fetch throttling; a key dropped
        // from the file also drops out of the active values.
        try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("firebase.remoteconfig.file", "stubs/remote-config.properties")), StandardCharsets.UTF_8)) {
            fetched.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        Map<String, String> values = new HashMap<>();
        for (String key : fetched.stringPropertyNames())
            values.put(key, fetched.getProperty(key));
        boolean changed = !values.equals(active);
        active.clear();
        active.putAll(values);
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        String v = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return v == null ? "" : v;
    }

    /** Like Firebase, "true", "1", "yes", "y" and "on" count as true. */
    public boolean getBoolean(String key) {
        return getString(key).toLowerCase().matches("true|1|yes|y|on");
    }
}
