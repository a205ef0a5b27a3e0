package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location listener (no usable version is served).
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
