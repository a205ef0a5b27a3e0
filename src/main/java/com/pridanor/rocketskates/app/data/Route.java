package com.pridanor.rocketskates.app.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridanor.rocketskates.app.utils.geohash.GeoHash;
import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Route describes a recorded route as a list of waypoints.
 */
public class Route implements Parcelable {
    private List<Location> waypoints = new ArrayList<>();
    private Location lastWaypoint;
    private float length;
    private String mood;

    /**
     * Seeds the route with the last known GPS fix. lastWaypoint stays null, so the distance from
     * this seed to the first added location is not counted in length.
     */
    public Route() {
        if (AppState.lastGpsLocation != null) {
            waypoints.add(AppState.lastGpsLocation);
        }
        length = 0;
    }


    /**
     * Length grows by the straight distance in meters between consecutive added locations.
     */
    public void addLocation(Location location) {
        waypoints.add(location);
        if (lastWaypoint != null) {
            length += lastWaypoint.distanceTo(location);
        }
        lastWaypoint = location;
    }

    /**
     * Converts waypoint list to {@link com.amap.api.maps2d.model.LatLng} list.
     * @return The LatLng-type route
     */
    public List<LatLng> getLatLngPoints() {
        List<LatLng> points = new ArrayList<>();
        for (Location location : waypoints) {
            points.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        return points;
    }


    /**
     * Get the length of the route.
     * @return Length in meters.
     */
    public float getLength() {
        return length;
    }

    public String getMood() {
        return mood;
    }

    public void setMood(String mood) {
        this.mood = mood;
    }


    /**
     * Convert route to HTTP parameter map.
     *
     * Path will be serialized as comma-separated offset:geocode pairs, where `offset` is the time in `ms`
     * since the first waypoint and `geocode` is {@link GeoHash}.
     */
    public Map<String, String> toHttpParamMap() {
        Map<String, String> paramMap = new HashMap<>();
        // Needs at least one waypoint; get(0) throws on an empty list.
        long baseTime = waypoints.get(0).getTime();
        paramMap.put("startTime", String.valueOf(baseTime));
        paramMap.put("endTime", String.valueOf(waypoints.get(waypoints.size() - 1).getTime()));
        paramMap.put("length", String.valueOf(length));
        String path = "";
        for (Location waypoint : waypoints) {
            // Offsets are relative to the first waypoint, so waypoints at times 1000 and 3500 give
            // offsets 0 and 2500.
            path +=  (waypoint.getTime() - baseTime) +
                    ":" + GeoHash.geoHashWithLocation(waypoint) +
                    ",";
        }
        // Removes the trailing comma left by the loop.
        path = path.substring(0, path.length() - 1);
        paramMap.put("path", path);
        // mood is put as is and may be null if it was never set.
        paramMap.put("mood", mood);

        return paramMap;
    }

    // Parcelable stuff.
    public static final Creator<Route> CREATOR
            = new Creator<Route>() {
        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }

        @Override
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }
    };

    private Route(Parcel parcel) {
        // Only the parceled waypoints, without the seed of the default constructor. Read order
        // must match writeToParcel: the list, the length, then the mood.
        parcel.readList(waypoints, null);
        length = parcel.readFloat();
        mood = parcel.readString();
        // Restores lastWaypoint so later addLocation calls keep extending length.
        if (waypoints.size() > 0) {
            lastWaypoint = waypoints.get(waypoints.size() - 1);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(waypoints);
        dest.writeFloat(length);
        dest.writeString(mood);
    }
}
