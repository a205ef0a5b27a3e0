package com.pridanor.rocketskates.app;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Android's HTTP stack logs its warnings through java.lang.System.logW, which only Android's
 * System has: under Robolectric they go to android.util.Log instead.
 */
@Implements(className = "com.android.okhttp.internal.Platform", isInAndroidSdk = false)
public class ShadowOkHttpPlatform {
    @Implementation
    protected void logW(String warning) {
        Log.w("okhttp", warning);
    }
}
