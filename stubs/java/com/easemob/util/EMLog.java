package com.easemob.util;

import android.util.Log;

/**
 * Stand-in for Easemob's logger (Easemob chat is not served).
 */
public class EMLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
