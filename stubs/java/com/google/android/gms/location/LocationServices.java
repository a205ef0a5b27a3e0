/*
 * Each listener is wrapped in an Android listener held in a map; a repeat request first
 * unregisters the old wrapper, removal unregisters through the map, and fixes arrive on the main
 * thread.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' location services (no usable version is served): the fused
 * location API over Android's LocationManager, from every provider it has but the passive one,
 * which only repeats the others' fixes.
 */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationApi FusedLocationApi = new FusedLocationApi();

    public static class FusedLocationApi {
        private final Map<LocationListener, android.location.LocationListener> forwards =
                new HashMap<LocationListener, android.location.LocationListener>();

        /**
         * Returns nothing, unlike Play services, which returns a PendingResult.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            removeLocationUpdates(client, listener);
            forwards.put(listener, forward);
            for (String provider : manager.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                try {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // This provider is not allowed or not there; the others still report.
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = forwards.remove(listener);
            if (forward != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
            }
        }
    }
}
