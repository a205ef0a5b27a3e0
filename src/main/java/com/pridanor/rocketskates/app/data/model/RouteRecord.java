/*
 * Summarizes one recorded route by id, start time, end time and length. It can be parsed from
 * either a Gson JsonObject or an org.json JSONObject using the same four keys, and it is
 * Parcelable so it can travel inside a FriendFeed.
 */
package com.pridanor.rocketskates.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteRecord implements Parcelable {

    public long      routeId = 0;
    public long startTime;
    public long endTime;
    public double length;

    private RouteRecord(Parcel source)
    {
        routeId = source.readLong();
        startTime = source.readLong();
        endTime = source.readLong();
        length = source.readDouble();
    }

    public RouteRecord(JsonObject obj)
    {
        // A missing key makes get return null and the getter call then throws, so the object must
        // carry id, startTime, endTime and length.
        routeId = obj.get("id").getAsLong();
        startTime = obj.get("startTime").getAsLong();
        endTime = obj.get("endTime").getAsLong();
        length = obj.get("length").getAsDouble();
    }

    public RouteRecord(JSONObject obj) throws JSONException {
        // Here a missing or non-numeric key raises JSONException, which the caller has to handle.
        routeId = obj.getLong("id");
        startTime = obj.getLong("startTime");
        endTime = obj.getLong("endTime");
        length = obj.getDouble("length");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: id, startTime, endTime, then length.
        dest.writeLong(routeId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeDouble(length);
    }

    public static final Parcelable.Creator<RouteRecord> CREATOR = new Parcelable.Creator<RouteRecord>() {
        @Override
        public RouteRecord[] newArray(int size) {
            return new RouteRecord[size];
        }

        @Override
        public RouteRecord createFromParcel(Parcel source) {
            return new RouteRecord(source);
        }
    };
}
