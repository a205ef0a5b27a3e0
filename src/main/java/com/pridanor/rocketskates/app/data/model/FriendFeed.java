/*
 * Pairs a friend with one of their routes for the activity feed. It is parsed from a JSON object
 * whose "user" and "route" members are handed to Friend and RouteRecord.
 */
package com.pridanor.rocketskates.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class FriendFeed implements Parcelable{

    public Friend        friend;
    public RouteRecord   route;

    public FriendFeed(JsonObject obj)
    {
        friend = new Friend(obj.getAsJsonObject("user"));
        route = new RouteRecord(obj.getAsJsonObject("route"));
    }

    private FriendFeed(Parcel source)
    {
        // Each nested object is read with its own class loader, in the same order writeToParcel
        // writes them: friend first, then route.
        friend = source.readParcelable(Friend.class.getClassLoader());
        route = source.readParcelable(RouteRecord.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(friend, 0);
        dest.writeParcelable(route, 0);
    }

    public static final Parcelable.Creator<FriendFeed> CREATOR = new Parcelable.Creator<FriendFeed>()
    {
        @Override
        public FriendFeed[] newArray(int size)
        {
            return new FriendFeed[size];
        }

        @Override
        public FriendFeed createFromParcel(Parcel source)
        {
            return new FriendFeed(source);
        }
    };
}
