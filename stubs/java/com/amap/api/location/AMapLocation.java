package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap's location fix (not served in this form): an Android location with the
 * address the geocoder found for it, and the error of the fix (0 when there is none).
 */
public class AMapLocation extends Location {
    private final String address;
    private final Error error;

    public AMapLocation(Location location, String address, int errorCode) {
        super(location);
        this.address = address;
        this.error = new Error(errorCode);
    }

    public String getAddress() {
        return address;
    }

    public Error getAMapException() {
        return error;
    }

    /** The error of a fix. */
    public static final class Error {
        private final int errorCode;

        Error(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
