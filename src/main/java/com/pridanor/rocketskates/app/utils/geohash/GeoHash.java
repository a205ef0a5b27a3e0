/*
 * Encodes a location as a 12-character geohash. Each bit halves the current longitude or latitude
 * interval, starting with longitude, and every five bits become one BASE32 character.
 */
package com.pridanor.rocketskates.app.utils.geohash;

import android.location.Location;

/**
 * Geohash encoding: latitude and longitude halved in turn, five bits a base-32 character.
 */
public class GeoHash {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final int PRECISION = 12;

    public static String geoHashWithLocation(Location location) {
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        StringBuilder hash = new StringBuilder();
        // even picks longitude, and the choice flips after every bit. The 60 bits therefore hold
        // 30 longitude and 30 latitude bits.
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < PRECISION) {
            double[] range = even ? lon : lat;
            double value = even ? location.getLongitude() : location.getLatitude();
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            // A value equal to mid goes to the upper half. Longitude 0 against the first mid of 0
            // gives bit 1, and the range becomes [0, 180].
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            // ch is cleared after each append, so it stays within 0..31, a valid index into
            // BASE32.
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
