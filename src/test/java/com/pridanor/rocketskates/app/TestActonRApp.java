package com.pridanor.rocketskates.app;

import com.melnetix.r.sdk.SkateScanner;
import com.parse.ParseReset;

import java.io.File;
import java.lang.reflect.Field;

import java.net.URL;

/**
 * The application under Robolectric (found by its name): the app's own start code, run once per
 * test in one JVM. Two things make the JVM behave as Android does: URLs open through Android's
 * own HTTP stack (the JDK's refuses the chunked GET requests the Facebook SDK makes), and the
 * process-wide state of the test before (Parse's, the SDK's scanner with its Bluetooth adapter) is
 * cleared.
 */
public class TestActonRApp extends ActonRApp {
    private static boolean androidUrlHandlers;

    @Override
    public void onCreate() {
        if (!androidUrlHandlers) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler()
                    : "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
            androidUrlHandlers = true;
        }
        ParseReset.reset();
        // A fresh install: no user cached by an earlier test.
        new File(getDir("Parse", MODE_PRIVATE), "currentUser").delete();
        try {
            Field scanner = SkateScanner.class.getDeclaredField("instance");
            scanner.setAccessible(true);
            scanner.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
