package com.amap.api.location;

import android.location.LocationListener;

/**
 * Stand-in for AMap's location listener (not served in this form): Android's listener plus the
 * AMap fix.
 */
public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
