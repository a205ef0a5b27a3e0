/*
 * On each location update, animates a Google map so it centres on AppState.lastGpsLocation at the
 * current zoom level.
 */
package com.pridanor.rocketskates.app.ui.main.funplus.routeMapping;

import android.location.Location;
import android.util.Log;

import com.pridanor.rocketskates.app.data.AppState;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class LocationCameraListener implements LocationListener {

    private static final String TAG = "RunMapFragment";

    final GoogleMap map;

    LocationCameraListener(GoogleMap map) {
        this.map = map;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "location changed");
        // The camera target comes from the shared AppState.lastGpsLocation, not from the location
        // argument. newLatLng changes only the centre and leaves the zoom as it is.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
                new LatLng(AppState.lastGpsLocation.getLatitude(),
                        AppState.lastGpsLocation.getLongitude()));
        map.animateCamera(cameraUpdate);
    }

}
