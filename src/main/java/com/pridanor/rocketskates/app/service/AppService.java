package com.pridanor.rocketskates.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melnetix.r.sdk.Skate;
import com.pridanor.rocketskates.app.ActonRApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-lived service that holds the skate being connected or connected and the skates found by
 * the last scan. It announces itself with APP_SERVICE_INIT once it is up.
 */
public class AppService extends Service {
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
}
