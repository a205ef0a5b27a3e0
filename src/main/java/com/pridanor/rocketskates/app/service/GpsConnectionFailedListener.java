/*
 * Logs a warning when the connection to Google Play services fails. Nothing here retries or
 * touches the listener queues.
 */
package com.pridanor.rocketskates.app.service;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

final class GpsConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("GpsService", "Play service connection failed");
    }
}
