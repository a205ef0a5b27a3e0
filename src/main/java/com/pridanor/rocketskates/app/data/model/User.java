/*
 * Holds the signed-in user's own profile, built from the server's JSON or from a Parse user and
 * stored as AppState.me. It is Parcelable so AppState.save can put it in a Bundle. The private
 * Parcel constructor reads fields in the order writeToParcel writes them, with dob passed as a
 * string through Utils and booleans as 1 or 0. skates holds the strings from the JSON's mySkates
 * array.
 */
package com.pridanor.rocketskates.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridanor.rocketskates.app.utils.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements Parcelable {

    public String    userId;
    /**
     * userName and email start as empty strings, so an email skipped as JSON null or missing in
     * Parse stays "" rather than null.
     */
    public String    userName = "";
    public String    email = "";
    public int       weight;
    public String gender;
    public Date dob;
    public int       height;
    public int       point;
    public String    shareCode;
    public boolean   hasPic;
    /**
     * Neither constructor changes picUpdated; only the parcel round trip carries a different
     * value.
     */
    public boolean   picUpdated = false;
    public double    totalSkatingMileage;
    public long      totalSkatingTime;
    public int        totalRides;
    public List<String> skates = new ArrayList<String>();
    /**
     * readStringList fills skates in place.
     */
    private User(Parcel source)
    {
        userId = source.readString();
        userName = source.readString();
        email = source.readString();
        weight = source.readInt();
        gender = source.readString();
        dob = Utils.stringToDate(source.readString());
        height = source.readInt();
        point = source.readInt();
        shareCode = source.readString();
        hasPic = (source.readInt() == 1);
        picUpdated = (source.readInt() == 1);
        totalSkatingMileage = source.readDouble();
        totalSkatingTime = source.readLong();
        totalRides = source.readInt();
        source.readStringList(skates);
    }

    /**
     * email, gender, dob and shareCode may be JSON null, and mySkates may be absent or null. dob is
     * epoch milliseconds.
     */
    public User(JsonObject obj)
    {
        // Apart from the nullable members, id, userName, weight, height, point, hasPic and the
        // three totals must be present, because get on an absent key returns null and the getter
        // call throws. For dob, a value of 0 becomes the Date at the epoch start.
        userId = obj.get("id").getAsString();
        userName = obj.get("userName").getAsString();
        if (!obj.get("email").isJsonNull())
            email = obj.get("email").getAsString();
        weight = obj.get("weight").getAsInt();
        if (!obj.get("gender").isJsonNull())
            gender = obj.get("gender").getAsString();
        if (!obj.get("dob").isJsonNull())
            dob = new Date(obj.get("dob").getAsLong());
        height = obj.get("height").getAsInt();
        point = obj.get("point").getAsInt();
        if (!obj.get("shareCode").isJsonNull())
            shareCode = obj.get("shareCode").getAsString();
        hasPic = obj.get("hasPic").getAsBoolean();
        totalSkatingMileage = obj.get("totalSkatingMileage").getAsDouble();
        totalSkatingTime = obj.get("totalSkatingTime").getAsLong();
        totalRides = obj.get("totalRides").getAsInt();
        // has is checked before isJsonNull because mySkates may be missing entirely, and get would
        // then return null. Each element is read as a string.
        if (obj.has("mySkates") && !obj.get("mySkates").isJsonNull()) {
            for (JsonElement el : obj.getAsJsonArray("mySkates")) {
                skates.add(el.getAsString());
            }
        }
    }
    /**
     * Missing Parse values fall back to defaults: gender becomes "O", and point and mileage become
     * 0. email, weight, height and dob keep their initial values. shareCode is null, and time and
     * rides are set to 0.
     */
    public User(ParseUser parseUser){
        userId = parseUser.getObjectId();
        userName = parseUser.getString("username");
        if(parseUser.getString("email")!= null)
        email = parseUser.getString("email");
        if(parseUser.getNumber("weight")!=null)
        weight = parseUser.getNumber("weight").intValue();
        if(parseUser.getString("gender")!=null)
            gender = parseUser.getString("gender");
        else
            gender = "O";
        if(parseUser.getDate("dob")!=null)
        dob = parseUser.getDate("dob");
        if(parseUser.getNumber("height") !=null)
        height = parseUser.getNumber("height").intValue();
        point = parseUser.getNumber("point") != null ? parseUser.getNumber("point").intValue() : 0;
        shareCode = null;
        hasPic = parseUser.getParseFile("photo")!=null;
        picUpdated = false;
        totalSkatingMileage = parseUser.getNumber("mileage")!=null ? parseUser.getNumber("mileage").doubleValue() : 0.00;
        totalSkatingTime = 0;
        totalRides = 0;
        skates.add("");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is what the Parcel constructor reads back. A new field has to be added
        // at the same position in both places.
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(email);
        dest.writeInt(weight);
        dest.writeString(gender);
        dest.writeString(Utils.dateToString(dob));
        dest.writeInt(height);
        dest.writeInt(point);
        dest.writeString(shareCode);
        dest.writeInt(hasPic ? 1 : 0);
        dest.writeInt(picUpdated ? 1 : 0);
        dest.writeDouble(totalSkatingMileage);
        dest.writeLong(totalSkatingTime);
        dest.writeInt(totalRides);
        dest.writeStringList(skates);
    }

    public static final Creator<User> CREATOR = new Creator<User>()
    {
        @Override
        public User[] newArray(int size)
        {
            return new User[size];
        }

        @Override
        public User createFromParcel(Parcel source)
        {
            return new User(source);
        }
    };
}
