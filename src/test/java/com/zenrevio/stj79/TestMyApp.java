package com.zenrevio.stj79;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric uses this in place of MyApp for every test. Each test starts with the per-process
 * statics a fresh app process has: LocalBroadcastManager keeps one static instance and the app's
 * screens never unregister their receivers, so screens of earlier tests in the same JVM would still
 * answer "udpRcvMsg" broadcasts; FileProvider caches the folders of the first test's app.
 */
public class TestMyApp extends MyApp {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
