package com.melnetix.r.sdk;

/**
 * RPM is a rotation rate; the others are distance per time.
 */
public enum SpeedUnit {
    MPH, // miles per hour
    KPH, // kilometers per hour
    RPM, // rotations per minute
    MPS  // meters per second
}
