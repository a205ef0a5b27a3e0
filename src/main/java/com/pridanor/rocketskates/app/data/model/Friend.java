/*
 * Describes another user as shown in friend lists, feeds, rankings and nearby results, built
 * either from the server's JSON or from a Parse user. Being Parcelable lets AppState put lists of
 * them into a Bundle. The private Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.pridanor.rocketskates.app.data.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.parse.ParseUser;

public class Friend implements Parcelable{

    public String      id;
    public String      userName;
    public boolean     isMale;
    public String      location;
    public double      locationLatitude;
    public double      locationLongitude;
    public double      totalSkatingMileage;
    public long        totalSkatingTime;
    public int         totalRides;
    public int         friendRelation;
    public boolean     hasPic;
    public int         point;
    public Bitmap      pic;

    public String country;
    /**
     * Values stored in friendRelation. The JSON may supply any of them, while the Parse
     * constructor always sets NONE.
     */
    public interface FriendRelation {
        int NONE = 0;
        int REQUEST_SENT = 1;
        int REQUEST_RECEIVED = 2;
        int FRIEND = 3;
    }

    /**
     * id, userName, gender, location, totalSkatingMileage, totalSkatingTime, totalRides, point and
     * hasPic must all be present, because get on an absent key returns null and the next call
     * throws. gender and location may be JSON null, which leaves them false and null.
     * friendRelation may be absent and then stays 0, which is NONE. isMale is true only for the
     * exact string "M".
     */
    public Friend(JsonObject obj)
    {
        id = obj.get("id").getAsString();
        userName = obj.get("userName").getAsString();
        if (!obj.get("gender").isJsonNull())
            isMale = obj.get("gender").getAsString().equals("M");
        if (!obj.get("location").isJsonNull())
            location = obj.get("location").getAsString();
        totalSkatingMileage = obj.get("totalSkatingMileage").getAsDouble();
        totalSkatingTime = obj.get("totalSkatingTime").getAsLong();
        totalRides = obj.get("totalRides").getAsInt();
        if (obj.has("friendRelation"))
            friendRelation = obj.get("friendRelation").getAsInt();
        point = obj.get("point").getAsInt();
        hasPic = obj.get("hasPic").getAsBoolean();
    }

    /**
     * Parse values that are missing leave their fields at the Java defaults, and time and rides
     * are set to 0. With a geo point, location is the latitude and longitude joined by a space, so
     * 25.5 and 121.25 give "25.5 121.25". The two numbers are also kept separately.
     */
    public Friend(ParseUser parseUser){
        id = parseUser.getObjectId();
        userName = parseUser.getString("username");
        if (parseUser.getString("gender") != null)
            isMale = parseUser.getString("gender").equals("M");
        if(parseUser.getNumber("point") != null)
            point = parseUser.getNumber("point").intValue();
        hasPic = parseUser.getParseFile("photo")!=null;
        if(parseUser.getNumber("mileage")!=null)
        totalSkatingMileage = parseUser.getNumber("mileage").doubleValue();
        totalSkatingTime = 0;
        totalRides = 0;
        if(parseUser.getParseGeoPoint("geo")!= null) {
            location = String.valueOf(parseUser.getParseGeoPoint("geo").getLatitude()) + " " + String.valueOf(parseUser.getParseGeoPoint("geo").getLongitude());
            locationLatitude = parseUser.getParseGeoPoint("geo").getLatitude();
            locationLongitude = parseUser.getParseGeoPoint("geo").getLongitude();
        }
        friendRelation = FriendRelation.NONE;
    }
    private Friend(Parcel source)
    {
        id = source.readString();
        userName = source.readString();
        isMale = (source.readInt() == 1);
        location = source.readString();
        locationLatitude = source.readDouble();
        locationLongitude = source.readDouble();
        totalSkatingMileage = source.readDouble();
        totalSkatingTime = source.readLong();
        totalRides = source.readInt();
        friendRelation = source.readInt();
        hasPic = (source.readInt() == 1);
        point = source.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // pic and country are not written, so a Friend rebuilt from a parcel has both null.
        // Booleans travel as 1 or 0.
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeInt(isMale ? 1 : 0);
        dest.writeString(location);
        dest.writeDouble(locationLatitude);
        dest.writeDouble(locationLongitude);
        dest.writeDouble(totalSkatingMileage);
        dest.writeLong(totalSkatingTime);
        dest.writeInt(totalRides);
        dest.writeInt(friendRelation);
        dest.writeInt(hasPic ? 1 : 0);
        dest.writeInt(point);
    }

    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>()
    {
        @Override
        public Friend[] newArray(int size)
        {
            return new Friend[size];
        }

        @Override
        public Friend createFromParcel(Parcel source)
        {
            return new Friend(source);
        }
    };

}
