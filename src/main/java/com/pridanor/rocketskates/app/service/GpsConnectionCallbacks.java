/*
 * When the connection to Google Play services is made, each listener waiting in GpsService's
 * pending queue is wrapped and moved to the registered list. Then fused location updates are
 * requested for every registered wrapper, including ones registered before a suspension. A
 * suspension only logs and waits for this callback to run again.
 */
package com.pridanor.rocketskates.app.service;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

/**
 * Connection handling callbacks.
 */
final class GpsConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    @Override
    public void onConnectionSuspended(int i) {
        // Wait for connection to be restored in `onConnected` callback.
        Log.w("GpsService", "Play service disconnected");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.w("GpsService", "Play service connected");
        LocationListener locationListener;
        Log.d("GpsService", "Processing queues: " + GpsService.getPendingListeners().size() + " listeners, " + GpsService.getRegisteredListeners().size() + " registers");
        // Process the pending listeners
        while (!GpsService.getPendingListeners().isEmpty()) {
            // registerListener wraps each polled listener and adds the wrapper to the registered
            // list. The loop ends once the queue is empty.
            locationListener = GpsService.getPendingListeners().poll();
            GpsService.registerListener(locationListener);
        }

        // This covers all registered wrappers, not only the ones just drained, so after a
        // reconnect the earlier listeners are requested again.
        for (LocationListener listener : GpsService.getRegisteredListeners()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    GpsService.getGoogleApiClient(), GpsService.getLocationRequest(), listener
            );
        }
    }
}
