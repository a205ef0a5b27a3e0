package com.pridanor.rocketskates.app;

import com.parse.ParseReset;

/**
 * The application under Robolectric (found by its name): the app's own start code, run once per
 * test in one JVM, so Parse's process-wide state from the test before is cleared first.
 */
public class TestActonRApp extends ActonRApp {
    @Override
    public void onCreate() {
        ParseReset.reset();
        super.onCreate();
    }
}
