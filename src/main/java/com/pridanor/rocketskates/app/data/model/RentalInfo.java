/*
 * Represents a rental listing: the offering user plus a description, model, price with its unit
 * and a contact email. It is parsed from JSON and passed between components as a Parcelable.
 */
package com.pridanor.rocketskates.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class RentalInfo implements Parcelable {

    public Friend user;
    public String description;
    public String model;
    public float  price;
    public String priceUnit;
    public String email;

    /**
     * Every key must be present and non-null. The nested "user" object is parsed by Friend, so it
     * must also meet that constructor's key rules. price is read as a float.
     */
    public RentalInfo(JsonObject obj) {
        user = new Friend(obj.getAsJsonObject("user"));
        description = obj.get("description").getAsString();
        model = obj.get("model").getAsString();
        price = obj.get("price").getAsFloat();
        priceUnit = obj.get("priceUnit").getAsString();
        email = obj.get("email").getAsString();
    }

    private RentalInfo(Parcel source)
    {
        // Reads fields in exactly the order writeToParcel writes them. The user is a nested
        // Parcelable and needs Friend's class loader.
        user = source.readParcelable(Friend.class.getClassLoader());
        description = source.readString();
        model = source.readString();
        price = source.readFloat();
        priceUnit = source.readString();
        email = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, 0);
        dest.writeString(description);
        dest.writeString(model);
        dest.writeFloat(price);
        dest.writeString(priceUnit);
        dest.writeString(email);
    }

    public static final Creator<RentalInfo> CREATOR = new Creator<RentalInfo>()
    {
        @Override
        public RentalInfo[] newArray(int size)
        {
            return new RentalInfo[size];
        }

        @Override
        public RentalInfo createFromParcel(Parcel source)
        {
            return new RentalInfo(source);
        }
    };
}
