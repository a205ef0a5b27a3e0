package com.pridanor.rocketskates.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateStateListener;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.data.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-lived service that holds the skate being connected or connected and the skates found by
 * the last scan. It announces itself with APP_SERVICE_INIT once it is up, and turns the skate's
 * state changes into the broadcasts the screens listen for.
 */
public class AppService extends Service implements SkateStateListener {
    private static AppService instance;

    public Skate skate;
    public List<Skate> skateList = new ArrayList<Skate>();

    public static AppService get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sendBroadcast(new Intent(ActonRApp.BroadcastCode.APP_SERVICE_INIT));
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Makes the skate the one this service holds and connects to it; another skate held before
     * is disconnected.
     */
    public void connect(Skate newSkate) {
        if (skate != null && skate != newSkate && skate.isConnected()) {
            skate.disconnect();
        }
        skate = newSkate;
        skate.setSkateStateListener(this);
        skate.connect(this);
    }

    @Override
    public void onSkateStatusChanged(int previousStatus, int status) {
        if (status == Skate.STATUS_CONNECTED) {
            AppState.lastDeviceAddr = skate.getAddress();
            AppState.lastDeviceName = skate.getName();
            if (!AppState.connectedSkates.contains(skate.getName())) {
                AppState.connectedSkates.add(skate.getName());
            }
            Local.storeDevice(this);
            sendBroadcast(new Intent(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED));
        } else if (status == Skate.STATUS_DISCONNECTED) {
            sendBroadcast(new Intent(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED));
        }
        sendBroadcast(new Intent(ActonRApp.BroadcastCode.BLE_DEVICE_STATUS_CHANGED));
    }

    @Override
    public void onSkateDataSent() {
    }

    @Override
    public void onSkateDataReceived() {
        sendBroadcast(new Intent(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED));
    }
}
