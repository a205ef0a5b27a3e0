package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location request (no usable version is served): how often
 * updates come.
 */
public class LocationRequest {
    private long interval = 10000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
