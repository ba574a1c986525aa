package com.selsatix.shalouandroid;

import com.selsatix.shalouandroid.utils.ConfigManager;

import java.lang.reflect.Field;

/** Shared test setup: each Robolectric test gets a new Application, so the config singleton is dropped. */
public final class AppTestSupport {
    public static void resetConfigManager() throws Exception {
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
