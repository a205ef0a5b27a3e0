/*
 * Moves the persistent part of AppState between SharedPreferences and memory, and loads the
 * current user's profile image from local storage. loadUserPref reads every stored value into
 * AppState's static fields. storeLoginToken, storeDevice and savePreferences each write back their
 * own subset, so callers set the AppState fields first and then call the matching store method.
 * Every method that touches preferences opens the same private file named by
 * ActonRApp.Preference.USER_PREF.
 */
package com.pridanor.rocketskates.app.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.data.AppState;
import com.facebook.Session;

import java.io.File;
import java.util.Arrays;

public class Local {
    private static final String TAG = "Controller/Local";
    /**
     * Load user data and preferences from the Android SharedPreference
     *
     */
    public static void loadUserPref(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE);
        AppState.loginToken = sp.getString(ActonRApp.Preference.SAVED_TOKEN, null);
        AppState.lastDeviceAddr = sp.getString(ActonRApp.Preference.LAST_MAC_ADDRESS, null);
        AppState.lastDeviceName = sp.getString(ActonRApp.Preference.LAST_DEV_NAME, null);
        // Both preferences default to true when they were never saved, which matches AppState's
        // initial values.
        AppState.notificationEnabled = sp.getBoolean(ActonRApp.Preference.NOTIFICATION_ENABLED, true);
        AppState.useMile = sp.getBoolean(ActonRApp.Preference.USE_MILE, true);
        // Serial numbers are stored as one comma-joined string, the form storeDevice writes. Empty
        // pieces are dropped, so "A,,B" yields A and B. A missing key gives "", whose single empty
        // piece is skipped, leaving the list empty.
        String connectedSkates = sp.getString(ActonRApp.Preference.CONNECTED_SKATES, "");
        AppState.connectedSkates.clear();
        for (String sn: Arrays.asList(connectedSkates.split(","))) {
            if (sn.length() > 0)
                AppState.connectedSkates.add(sn);
        }

        // Only whether the token is set gets logged, never its value.
        Log.i(TAG, "loginToken=" + (AppState.loginToken != null ? "<set>" : "null"));
        Log.i(TAG, "lastDeviceAddr=" + AppState.lastDeviceAddr);
        Log.i(TAG, "notificationEnabled=" + AppState.notificationEnabled);
        Log.i(TAG, "useMile=" + AppState.useMile);
        Log.i(TAG, "connectedSkates=[" + AppState.connectedSkates.size() + "]");
    }

    /*
     * Save loginToken in persistent storage
     */
    public static void storeLoginToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE);
        sp.edit().putString(ActonRApp.Preference.SAVED_TOKEN, AppState.loginToken).apply();
        Log.i(TAG, "stored loginToken=" + (AppState.loginToken != null ? "<set>" : "null"));
    }

    public static void clearLoginToken(Context context) {
        // Storing null for a string removes the key, so the next loadUserPref reads the token back
        // as null.
        AppState.loginToken = null;
        storeLoginToken(context);
        // Either branch ends with a Facebook session closed and its cached token cleared. When
        // none is active, one is created from the context and made active just so it can be
        // cleared.
        if (Session.getActiveSession()!=null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        else {
            Session.setActiveSession(new Session(context));
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Log.i(TAG, "loginToken cleared!");

    }

    public static void storeDevice(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE);
        sp.edit().putString(ActonRApp.Preference.LAST_MAC_ADDRESS, AppState.lastDeviceAddr).apply();
        sp.edit().putString(ActonRApp.Preference.LAST_DEV_NAME, AppState.lastDeviceName).apply();

        // Joins the list with commas and no trailing separator, so [A, B] gives "A,B" and an empty
        // list gives "". An entry containing a comma would come back from loadUserPref as two
        // entries.
        String connectedSkates = "";
        for (int i=0; i<AppState.connectedSkates.size(); i++) {
            connectedSkates += AppState.connectedSkates.get(i);
            if (i<AppState.connectedSkates.size()-1) {
                connectedSkates += ",";
            }
        }
        sp.edit().putString(ActonRApp.Preference.CONNECTED_SKATES, connectedSkates).apply();

        Log.i(TAG, "stored lastDeviceAddr=" + AppState.lastDeviceAddr);
        Log.i(TAG, "stored connectedSkates=" + connectedSkates);
    }

    public static void savePreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE);
        sp.edit().putBoolean(ActonRApp.Preference.NOTIFICATION_ENABLED, AppState.notificationEnabled).apply();
        sp.edit().putBoolean(ActonRApp.Preference.USE_MILE, AppState.useMile).apply();
        Log.i(TAG, "pref saved");
    }
    public static Bitmap getMyProfileImage(){
        if(AppState.me == null)
            return null;
        else {
            // The image lives at APP_IMAGE_PATH plus the user name plus ".jpg". Null comes back
            // when no user is loaded or the file is absent, and decodeFile also returns null if
            // the file can't be decoded.
            File imgFile = new File(ActonRApp.APP_IMAGE_PATH+ AppState.me.userName+".jpg");
            if (imgFile.exists()) {
                return BitmapFactory.decodeFile(ActonRApp.APP_IMAGE_PATH+ AppState.me.userName+".jpg");
            }
        }
        return null;
    }
}
