/*
 * Checks GeoHash encoding, Utils.getDistance measured from AppState.lastGpsLocation, and Utils'
 * formatting of distances, heights and times, which depends on AppState.useMile.
 */
package com.pridanor.rocketskates.app.utils;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.utils.geohash.GeoHash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that routes, distances and units rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Runs both before and after each test, so every test starts with no GPS fix and miles chosen.
     */
    @org.junit.Before
    @After
    public void tearDown() {
        AppState.lastGpsLocation = null;
        AppState.useMile = true;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void geoHashIsTheStandardTwelveCharacterCode() {
        assertEquals("u4pruydqqvj8", GeoHash.geoHashWithLocation(at(57.64911, 10.40744)));
    }

    @Test
    public void distanceIsFromTheLastFixToAGeoHashOrLatitudeLongitude() {
        // Without a fix, getDistance gives -1, as it also does for null.
        assertEquals(-1, Utils.getDistance("u4pruydqqvj8"), 0);
        AppState.lastGpsLocation = at(57.64911, 10.40744);
        assertEquals(0, Utils.getDistance("u4pruydqqvj8"), 0.001);
        // The target is written as latitude and longitude separated by a space. One degree of
        // latitude north is about 111.2, so the distance is in kilometres.
        assertEquals(111.2, Utils.getDistance("58.64911 10.40744"), 0.5);
        assertEquals(-1, Utils.getDistance(null), 0);
    }

    @Test
    public void distancesAndHeightsShowInTheChosenUnits() {
        AppState.useMile = true;
        // 10 km shown in miles is 6.2; in kilometres it is 10.0.
        assertEquals("6.2", Utils.formatDistance(10));
        AppState.useMile = false;
        assertEquals("10.0", Utils.formatDistance(10));
        // 70 inches is 5 feet 10 inches.
        assertEquals("5'10\"", Utils.heightToStr(70));
        // 3725000 ms is 1 h 2 min 5 s, and formatTime shows 3720000 ms as hours and minutes only.
        assertEquals("1:02:05", Utils.getTimeString(3725000));
        assertEquals("1:02", Utils.formatTime(3720000));
    }
}
