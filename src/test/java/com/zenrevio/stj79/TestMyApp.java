package com.zenrevio.stj79;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of MyApp for every test. LocalBroadcastManager keeps one static
 * instance and the app's screens never unregister their receivers, so screens of earlier tests in
 * the same JVM would still answer "udpRcvMsg" broadcasts: each test starts with a fresh one, as a
 * fresh app process has.
 */
public class TestMyApp extends MyApp {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
