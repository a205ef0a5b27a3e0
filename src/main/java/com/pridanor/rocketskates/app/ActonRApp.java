/*
 * Holds the app-wide constants: server and weather URLs, storage paths on external storage, and
 * the keys used for intent extras, preferences, request codes and broadcast actions. It also runs
 * start-up in onCreate.
 */
package com.pridanor.rocketskates.app;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import android.util.Log;

import com.helpshift.Helpshift;
import com.helpshift.exceptions.InstallException;
import com.parse.Parse;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.service.GpsService;

public class ActonRApp extends Application {

    public static final String SERVER_URL = "https://api.vendor.example/v1";

    /**
     * Format template: latitude and longitude fill the two %f slots in that order.
     */
    public static final String WEATHER_URL = "http://api.openweathermap.org/data/2.5/weather?lat=%f&lon=%f";

    /**
     * Computed once when the class loads. The trailing slash lets sub-paths append directly,
     * giving ".../Acton/R/img/" and ".../Acton/R/img/user/".
     */
    public static final String APP_PATH = Environment
            .getExternalStorageDirectory() + "/Acton/R/";
    public static final String APP_IMAGE_PATH = APP_PATH + "img/";
    public static final String APP_PROFILE_IMAGE_PATH = APP_IMAGE_PATH + "user/";

    /**
     * Interface fields are implicitly public static final, so these act as plain named constants.
     */
    public interface Extras {
        String TARGET = "target";
        String USER = "user";
        String DATA = "data";
        String MODE_ID = "mode_id";
    }

    public interface Preference {
        String USER_PREF = "com.pridanor.rocketskates.app.pref.user_pref";
        String CONNECTED_SKATES = "CONNECTED_SKATES";
        String LAST_MAC_ADDRESS = "LAST_MAC_ADDRESS";
        String LAST_DEV_NAME = "LAST_DEV_NAME";
        String SAVED_TOKEN = "SAVED_TOKEN";
        String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
        String USE_MILE = "USE_MILE";
    }

    /**
     * Activity-result request code; a returned result is told apart by comparing against this
     * value.
     */
    public interface RequestCode {
        int REQUEST_BLUETOOTH = 1;
    }

    /**
     * Broadcast actions match as exact strings, so receivers must use these constants as written.
     * The two friend actions carry a different prefix from the rest.
     */
    public interface BroadcastCode {
        String LOCATION_UPDATED = "com.pridanor.rocketskates.app.broadcast.location_updated";
        String WEATHER_UPDATED = "com.pridanor.rocketskates.app.broadcast.weather_updated";
        String APP_SERVICE_INIT = "com.pridanor.rocketskates.app.broadcast.app_service_init";
        String BT_ENABLED = "com.pridanor.rocketskates.app.broadcast.bt_enabled";
        String BT_DISABLED = "com.pridanor.rocketskates.app.broadcast.bt_disabled";
        String BLE_SCAN_START = "com.pridanor.rocketskates.app.broadcast.ble_scan_start";
        String BLE_SCAN_END = "com.pridanor.rocketskates.app.broadcast.ble_scan_end";
        String BLE_DEVICE_FOUND = "com.pridanor.rocketskates.app.broadcast.ble_device_found";
        String BLE_DEVICE_CONNECTED = "com.pridanor.rocketskates.app.broadcast.ble_device_connected";
        String BLE_DEVICE_DISCONNECTED = "com.pridanor.rocketskates.app.broadcast.ble_device_disconnected";
        String BLE_DEVICE_STATUS_CHANGED = "com.pridanor.rocketskates.app.broadcast.ble_device_status_changed";
        String BLINK_DONE = "com.pridanor.rocketskates.app.broadcast.blink_done";
        String BLE_DATA_RECEIVED = "com.pridanor.rocketskates.app.broadcast.ble_data_available";
        String ADDRESS_UPDATED = "com.pridanor.rocketskates.app.broadcast.address_updated";
        String ALL_DONE = "com.pridanor.rocketskates.app.broadcast.all_done";
        String ROCKETSKATES_DONE = "com.pridanor.rocketskates.app.broadcast.rocketskates_done";

        String FRIEND_UPDATED = "com.action.r.app.broadcast.friend_updated";
        String FRIEND_FEEDS_UPDATED = "com.action.r.app.broadcast.friend_feeds_updated";
    }

    /**
     * The app's start: preferences, backends and location first, then the service that
     * LoginActivity waits for.
     */
    @Override
    public void onCreate() {
        // The framework requires the superclass call before any other setup.
        super.onCreate();
        Local.loadUserPref(this);
        // Parse is configured from string resources, giving application id, client key and server
        // URL.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // A failed Helpshift install is only logged, so app start carries on without it.
        try {
            Helpshift.install(this, getString(R.string.helpshift_api_key), getString(R.string.helpshift_domain),
                    getString(R.string.helpshift_app_id));
        } catch (InstallException e) {
            Log.e("ActonRApp", "Helpshift not installed", e);
        }
        Remote.init(this);
        GpsService.init(this);
        // Started last, once preferences, Parse, Remote and GpsService have been set up.
        startService(new Intent(this, AppService.class));
    }
}
