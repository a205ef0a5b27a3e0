/*
 * Camera-animation callback that hands the given location listener to GpsService once the
 * animation ends, whether it finished or was cancelled. Either way, the listener starts receiving
 * updates only after the camera move is over.
 */
package com.pridanor.rocketskates.app.ui.main.funplus.routeMapping;

import com.pridanor.rocketskates.app.service.GpsService;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;

class RegisterLocationCallback implements GoogleMap.CancelableCallback {

    final LocationListener locationCameraListener;

    RegisterLocationCallback(LocationListener locationCameraListener) {
        this.locationCameraListener = locationCameraListener;
    }

    public void onFinish() {
        GpsService.registerLocationUpdates(locationCameraListener);
    }

    @Override
    public void onCancel() {
        // also register if the camera update is cancelled
        GpsService.registerLocationUpdates(locationCameraListener);
    }

}
