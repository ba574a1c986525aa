/*
 * Process-wide singleton wrapping a private SharedPreferences file of boolean flags. getInstance
 * uses double-checked locking on the volatile field, so only one instance is ever built. It keeps
 * only the application context, so a passed Activity is not retained.
 */
package com.selsatix.shalouandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {
    private static volatile ConfigManager instance;
    private static final String PREF_NAME = "app_config";

    public static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(context);
                }
            }
        }
        return instance;
    }

    private SharedPreferences localconfig;

    private ConfigManager(Context context) {
        localconfig = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getLocalConfig(String tag) {
        // Keys never set read as false.
        return localconfig.getBoolean(tag, false);
    }

    public void setLocalConfig(String tag, boolean value) {
        // apply writes asynchronously, so the change is visible at once in memory but is not yet
        // on disk.
        localconfig.edit().putBoolean(tag, value).apply();
    }
}
