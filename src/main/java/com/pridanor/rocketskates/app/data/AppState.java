/*
 * Holds the app's shared runtime state in static fields that other classes read and write
 * directly: the signed-in user and token, the last device, weather, GPS, social lists, rankings,
 * loading flags and preferences. Local copies the persistent subset to and from SharedPreferences.
 * save and restore copy a larger subset through an Android Bundle so it survives the activity or
 * process being recreated. reset clears only the per-session friend data.
 */
package com.pridanor.rocketskates.app.data;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.data.model.FriendFeed;
import com.pridanor.rocketskates.app.data.model.User;
import com.parse.ParseUser;

import java.util.ArrayList;

public class AppState {
    /**
     * Null until a user is loaded, and Local.getMyProfileImage returns null while it is.
     */
    public static User me = null;
    public static String loginToken = null;
    public static int mFragmentToShow = 0;

    /**
     * Persisted by Local.storeDevice and read back by Local.loadUserPref, together with
     * connectedSkates.
     */
    public static String lastDeviceAddr = null;
    public static String lastDeviceName = null;
    public static boolean loadingdone = false;
    public static boolean rsloadingdone = false;
    public static boolean blinkloadingdone = false;

    // data model
    public static ArrayList<String> connectedSkates = new ArrayList<String>();

    // for weather
    public static int      weatherId = -1;
    public static String   weatherName = "";
    public static String   weatherDesc = "";
    public static double   weatherTemperature = 0;

    // for skating runs
    public static Odometer odometer = new Odometer();
    public static Route    currentRoute = null;

    // for GPS location
    public static Location lastGpsLocation = null;
    public static long     lastGpsTime = 0;
    public static Address  lastAddress = null;

    // for nearby users
    public static ArrayList<Friend> nearbyUsers = new ArrayList<Friend>();
    // for friend requests to me
    public static ArrayList<Friend> friendRequests = new ArrayList<Friend>();
    // for friend requests accepted by friend
    public static ArrayList<Friend> newFriends = new ArrayList<Friend>();
    // for friend Feeds
    public static ArrayList<FriendFeed> friendFeeds = new ArrayList<FriendFeed>();
    // for friend list
    public static ArrayList<Friend> friends = new ArrayList<Friend>();
    //for all rankings list
    public static ArrayList<Friend> rankings = new ArrayList<Friend>();
    /**
     * topUserRank goes into the Bundle in save, but topUser, a ParseUser, does not.
     */
    public static int topUserRank;
    public static ParseUser topUser;
    //for parse all rankings list
    public static ArrayList<ParseUser> allrankings = new ArrayList<ParseUser>();
    public static ArrayList<ParseUser> rocketskatesrankings = new ArrayList<ParseUser>();
    public static ArrayList<ParseUser> blinkrankings = new ArrayList<ParseUser>();

    /**
     * Set back to true by reset and carried through save and restore.
     */
    public static boolean firstPing = true;

    // preferences
    public static boolean notificationEnabled = true;
    public static boolean useMile = true;


    /**
     * Clears firstPing and the five friend-related lists. The user, token, device, rankings,
     * weather, GPS and preferences are left untouched.
     */
    public static void reset()
    {
        firstPing = true;

        friendFeeds.clear();
        friendRequests.clear();
        newFriends.clear();
        friends.clear();
        nearbyUsers.clear();
    }

    /**
     * Each key written here must match the key read in restore. friendFeeds, odometer,
     * currentRoute, topUser and the three ParseUser ranking lists are not written, so after
     * restore they keep whatever the static fields already hold.
     */
    public static void save(Bundle outState)
    {
        outState.putParcelable("lastGpsLocation", lastGpsLocation);
        outState.putLong("lastGpsTime", lastGpsTime);
        outState.putParcelable("lastAddress", lastAddress);
        outState.putParcelable("me", me);
        outState.putString("loginToken", loginToken);
        outState.putString("lastDeviceAddr", lastDeviceAddr);
        outState.putString("lastDeviceName", lastDeviceName);
        outState.putBoolean("loadingdone", loadingdone);
        outState.putBoolean("rsloadingdone", rsloadingdone);
        outState.putBoolean("blinkloadingdone", blinkloadingdone);
        outState.putStringArrayList("connectedSkates", connectedSkates);
        outState.putInt("mFragmentToShow", mFragmentToShow);
        outState.putInt("weatherId", weatherId);
        outState.putString("weatherName", weatherName);
        outState.putString("weatherDesc", weatherDesc);
        outState.putDouble("weatherTemperature", weatherTemperature);
        outState.putBoolean("firstPing", firstPing);
        outState.putParcelableArrayList("nearbyUsers", nearbyUsers);
        outState.putParcelableArrayList("friendRequests", friendRequests);
        outState.putParcelableArrayList("newFriends", newFriends);
        outState.putParcelableArrayList("friends", friends);
        outState.putParcelableArrayList("rankings", rankings);
        outState.putInt("topUserRank", topUserRank);
        outState.putBoolean("notificationEnabled", notificationEnabled);
        outState.putBoolean("useMile", useMile);
    }

    /**
     * Expects a Bundle filled by save. For a missing key the Bundle getters return null, 0 or
     * false, so notificationEnabled and useMile would become false instead of their true defaults.
     * The lists are replaced by the Bundle's own instances rather than refilled, so a reference to
     * an old list held elsewhere no longer sees AppState's data.
     */
    public static void restore(Bundle savedInstanceState)
    {
        lastGpsLocation = savedInstanceState.getParcelable("lastGpsLocation");
        lastGpsTime = savedInstanceState.getLong("lastGpsTime");
        lastAddress = savedInstanceState.getParcelable("lastAddress");
        me = savedInstanceState.getParcelable("me");
        loginToken = savedInstanceState.getString("loginToken");
        lastDeviceAddr = savedInstanceState.getString("lastDeviceAddr");
        lastDeviceName = savedInstanceState.getString("lastDeviceName");
        loadingdone = savedInstanceState.getBoolean("loadingdone");
        rsloadingdone = savedInstanceState.getBoolean("rsloadingdone");
        blinkloadingdone = savedInstanceState.getBoolean("blinkloadingdone");
        connectedSkates = savedInstanceState.getStringArrayList("connectedSkates");
        mFragmentToShow = savedInstanceState.getInt("mFragmentToShow");
        weatherId = savedInstanceState.getInt("weatherId");
        weatherName = savedInstanceState.getString("weatherName");
        weatherDesc = savedInstanceState.getString("weatherDesc");
        weatherTemperature = savedInstanceState.getDouble("weatherTemperature");
        firstPing = savedInstanceState.getBoolean("firstPing");
        nearbyUsers = savedInstanceState.getParcelableArrayList("nearbyUsers");
        friendRequests = savedInstanceState.getParcelableArrayList("friendRequests");
        newFriends = savedInstanceState.getParcelableArrayList("newFriends");
        friends = savedInstanceState.getParcelableArrayList("friends");
        rankings = savedInstanceState.getParcelableArrayList("rankings");
        topUserRank = savedInstanceState.getInt("topUserRank");
        notificationEnabled = savedInstanceState.getBoolean("notificationEnabled");
        useMile = savedInstanceState.getBoolean("useMile");
    }
}
