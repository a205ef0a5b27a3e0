package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result (no usable version is served).
 */
public class ConnectionResult {
    /** No location provider is there to connect to. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
