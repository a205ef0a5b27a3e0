/*
 * Static client for the skating service's HTTP API, built on Ion and Gson. Each public method
 * builds one request, usually carrying the session token held in AppState, and returns Ion's
 * Cancellable so the caller can abort it. JSON replies take the success branch only when their
 * "code" field equals 600; that branch usually copies parts of "data" into the shared static
 * AppState, then signals the caller through a RemoteCallback or broadcasts an intent for the
 * screens. init must run before any request that builds on the stored context or uses the
 * preloaded silhouettes. Each successful login or registration ends in postLogin, which pings the
 * location endpoint and refreshes the friend feeds.
 */
package com.pridanor.rocketskates.app.controller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.ImageView;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.data.model.FriendFeed;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.pridanor.rocketskates.app.utils.geohash.GeoHash;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class Remote {
    /**
     * Tag for Ion's own logging, set in init, and for the route-upload log line.
     */
    private static final String TAG = "Controller/Remote";

    /**
     * Application context stored by init; every request except getRouteMap passes it to Ion.with,
     * so it must be set before those calls.
     */
    private static Context context;

    /**
     * Subtracted from the weather reply's temperature to turn Kelvin into Celsius, e.g. 293.15 −
     * 273.15 = 20.0.
     */
    private static final double KELVIN_BASE = 273.15;
    /**
     * Channel id for friend-request notifications on Android O and later; its hashCode is also the
     * notification id, so a new friend-request notification replaces the one already shown.
     */
    private static final String FRIEND_CHANNEL = "friend_requests";
    /**
     * Rounded placeholder decoded once in init and shared by both getUserPic overloads for friends
     * without a picture, so a list of friends does not decode the resource again for each row.
     */
    private static Bitmap silhouetteMale;
    private static Bitmap silhouetteFemale;

    /**
     * Default no-op handlers, so a caller overrides only what it needs: run for success without a
     * payload, data for success with the reply's payload, error for failure. On failure the
     * exception is null when the server replied with a non-success code, because Ion passes an
     * exception only when no result was parsed.
     */
    public static class RemoteCallback {
        public void run() { }

        public void data(JsonElement data) { }

        public void error(Exception e) { }
    };

    /**
     * Must be called once before the other methods; it keeps the context and prepares the two
     * silhouette bitmaps.
     */
    public static void init(Context context) {
        Remote.context = context;
        // Only error-level messages from Ion's default instance are logged, under TAG.
        Ion.getDefault(context).configure().setLogging(TAG, Log.ERROR);

        // Both silhouettes are decoded and rounded once here, and never again for friend pictures.
        silhouetteMale = Utils.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.silhouette_male));
        silhouetteFemale = Utils.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.silhouette_female));
    }

    /**
     * Password login; on success the returned token and user are stored in AppState before cb.run,
     * so the caller can read them right away, and postLogin then starts the follow-up requests.
     */
    public static Cancellable login(String userName, String password, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/login")
                .setBodyParameter("userName", userName)
                .setBodyParameter("password", password)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result means a network or parse failure, with e set; a result
                        // whose code is not 600 goes to the same branch with e null.
                        if (result != null && result.get("code").getAsInt() == 600) {
                            JsonObject data = result.getAsJsonObject("data");
                            // The token returned here is the one sent by every later request in
                            // this class.
                            AppState.loginToken = data.get("token").getAsString();
                            AppState.me = new User(data.getAsJsonObject("userInfo"));

                            cb.run();
                            // postLogin runs after cb.run, so the caller's success handler runs
                            // before ping and the feed refresh are sent.
                            postLogin();
                        }
                        else {
                            // Any failure, including a plain network error, runs
                            // Local.clearLoginToken before the caller's error handler.
                            Local.clearLoginToken(context);
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Token login with a stored token; the reply's token overwrites AppState.loginToken, so later
     * requests send the server's value rather than the one passed in.
     */
    public static Cancellable login(String token, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/tokenLogin")
                .setBodyParameter("token", token)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            JsonObject data = result.getAsJsonObject("data");
                            AppState.loginToken = data.get("token").getAsString();
                            AppState.me = new User(data.getAsJsonObject("userInfo"));

                            cb.run();
                            postLogin();
                        }
                        else {
                            Local.clearLoginToken(context);
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Login with an external token passed as fbToken; success and failure are handled the same way
     * as the other two login methods.
     */
    public static Cancellable fbLogin(String fbToken, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/fbLogin")
                .setBodyParameter("fbToken", fbToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            JsonObject data = result.getAsJsonObject("data");
                            AppState.loginToken = data.get("token").getAsString();
                            AppState.me = new User(data.getAsJsonObject("userInfo"));

                            cb.run();
                            postLogin();
                        }
                        else {
                            Local.clearLoginToken(context);
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Both requests are sent at once without callbacks: ping fills friendRequests and may notify,
     * and getFriendFeeds fills friendFeeds and broadcasts.
     */
    private static void postLogin() {
        ping();
        getFriendFeeds();
    }

    /**
     * Local state is cleared only after the server accepts the logout; on failure nothing is reset
     * and only cb.error runs.
     */
    public static Cancellable logout(final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/logout")
                .setBodyParameter("token", AppState.loginToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            Local.clearLoginToken(context);
                            AppState.me = null;
                            // The skate is disconnected only when the service holds one and it is
                            // connected, so logging out without a skate does not touch it.
                            if (AppService.get().skate != null &&
                                    AppService.get().skate.isConnected()) {
                                AppService.get().skate.disconnect();
                            }
                            // AppState.reset runs after me is cleared and the skate is
                            // disconnected.
                            AppState.reset();

                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Account creation; height and weight go out as decimal strings (for example 180 becomes
     * "180"), gender and dob as given. Unlike the login methods, a failure here does not clear the
     * stored token.
     */
    public static Cancellable register(String userName, String email,
                                       String password,
                                       int weight, int height,
                                       String gender, String dob,
                                       final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/register")
                .setBodyParameter("userName", userName)
                .setBodyParameter("email", email)
                .setBodyParameter("password", password)
                .setBodyParameter("height", "" + height)
                .setBodyParameter("weight", "" + weight)
                .setBodyParameter("gender", gender)
                .setBodyParameter("dob", dob)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            JsonObject data = result.getAsJsonObject("data");
                            AppState.loginToken = data.get("token").getAsString();
                            AppState.me = new User(data.getAsJsonObject("userInfo"));

                            cb.run();
                            postLogin();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Pushes the locally edited profile in AppState.me, which must be non-null, and takes no
     * callback: on failure the local object stays as edited and nobody is told.
     */
    public static Cancellable updateUserInfo() {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/updateUserInfo")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("height", "" + AppState.me.height)
                .setBodyParameter("weight", "" + AppState.me.weight)
                .setBodyParameter("gender", "M".equals(AppState.me.gender) ? "M" : "F")
                .setBodyParameter("dob", Utils.dateToString(AppState.me.dob))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            JsonObject data = result.getAsJsonObject("data");
                            // On success the server's copy replaces the local user object.
                            AppState.me = new User(data.getAsJsonObject("userInfo"));
                        }
                    }

                });
    }

    /**
     * Multipart upload, so the token travels as a form part next to the file instead of as a
     * URL-encoded body field.
     */
    public static Cancellable uploadUserPic(File pic, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/uploadUserPic")
                .setMultipartParameter("token", AppState.loginToken)
                .setMultipartFile("pic", pic)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Shows the current user's picture; returns null, with no request, when the user has none, so
     * callers must allow a null Cancellable.
     */
    public static Cancellable getMyPic(final ImageView imageView) {
        // Unlike getUserPic, the silhouette is decoded and rounded again on each call rather than
        // taken from the bitmaps prepared in init.
        if (!AppState.me.hasPic) {
            imageView.setImageBitmap(
                    Utils.getRoundedCornerBitmap(
                            BitmapFactory.decodeResource(context.getResources(),
                                    "M".equals(AppState.me.gender)
                                            ? R.drawable.silhouette_male
                                            : R.drawable.silhouette_female
                            )
                    )
            );

            return null;
        }

        // load with only a URL issues a GET for the image.
        Builders.Any.B request = Ion.with(context)
                .load("https://api.skates.example/v1/account/pic/" + AppState.me.userId);
        // When the picture was just replaced, noCache makes Ion fetch it again instead of serving
        // its cached copy. The flag is cleared at once, before the reply arrives, so only this one
        // request bypasses the cache.
        if (AppState.me.picUpdated) {
            request = request.noCache();
            AppState.me.picUpdated = false;
        }
        return request.asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        // On failure the ImageView keeps whatever it showed before.
                        if (result != null) {
                            imageView.setImageBitmap(Utils.getRoundedCornerBitmap(result));
                        }
                    }

                });
    }

    /**
     * Same flow as getMyPic for another user, but without the cache bypass and with the
     * silhouettes preloaded by init.
     */
    public static Cancellable getUserPic(final Friend user, final ImageView imageView) {
        if (!user.hasPic) {
            imageView.setImageBitmap(
                    user.isMale
                            ? silhouetteMale
                            : silhouetteFemale
            );

            return null;
        }

        Builders.Any.B request = Ion.with(context)
                .load("https://api.skates.example/v1/account/pic/" + user.id);
        return request.asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (result != null) {
                            imageView.setImageBitmap(Utils.getRoundedCornerBitmap(result));
                        }
                    }

                });
    }

    /**
     * Variant that reports back: cb.run runs immediately when the silhouette is used, or after the
     * downloaded picture is set, and cb.error runs when no bitmap arrives.
     */
    public static Cancellable getUserPic(final Friend user, final ImageView imageView, final RemoteCallback cb) {
        if (!user.hasPic) {
            imageView.setImageBitmap(
                    user.isMale
                            ? silhouetteMale
                            : silhouetteFemale
            );
            cb.run();

            return null;
        }

        Builders.Any.B request = Ion.with(context)
                .load("https://api.skates.example/v1/account/pic/" + user.id);
        return request.asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (result != null) {
                            imageView.setImageBitmap(Utils.getRoundedCornerBitmap(result));
                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Uploads AppState.currentRoute, which must be non-null; its parameter map is copied into the
     * body first and the token is added after.
     */
    public static Cancellable uploadRoute(final RemoteCallback cb) {
        Builders.Any.B request = Ion.with(context)
                .load("POST", "https://api.skates.example/v1/route/uploadRoute");

        Map<String, String> map = AppState.currentRoute.toHttpParamMap();
        for (Map.Entry<String, String> i : map.entrySet()) {
            // Each map entry becomes one form field, with key and value passed through as they
            // are.
            request.setBodyParameter(i.getKey(), i.getValue());
        }

        return request
                .setBodyParameter("token", AppState.loginToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            Log.i(TAG, result.toString());
                            JsonObject data = result.getAsJsonObject("data");
                            JsonObject userObj = data.getAsJsonObject("user");
                            // On success the running totals in the reply's user object overwrite
                            // the local ones, so screens reading AppState.me show the new mileage,
                            // time, ride count and points.
                            AppState.me.totalSkatingMileage = userObj.get("totalSkatingMileage").getAsDouble();
                            AppState.me.totalSkatingTime = userObj.get("totalSkatingTime").getAsLong();
                            AppState.me.totalRides = userObj.get("totalRides").getAsInt();
                            AppState.me.point = userObj.get("point").getAsInt();

                            // The caller receives the whole data object, user part included.
                            cb.data(data);
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * The route id goes out as a decimal string form part next to the picture.
     */
    public static Cancellable uploadRoutePic(long routeId, File pic, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/route/uploadRoutePic")
                .setMultipartParameter("token", AppState.loginToken)
                .setMultipartParameter("routeId", String.valueOf(routeId))
                .setMultipartFile("pic", pic)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Sends the id to look up as "who"; the data object is passed to the caller unchanged.
     */
    public static Cancellable getRouteList(String userId, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/route/getRouteList")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("who", userId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.data(result.getAsJsonObject("data"));
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Ion loads the map straight into the ImageView, showing the placeholder until it arrives;
     * there is no callback, and the request is tied to the view rather than the stored context.
     */
    public static Cancellable getRouteMap(long routeId, final ImageView imageView) {
        return Ion.with(imageView)
                .placeholder(R.drawable.mock_map_placeholder)
                .load("https://api.skates.example/v1/route/map/"+routeId);
    }

    /**
     * On success the shared nearbyUsers list is replaced, not merged; it is cleared only then, so
     * a failed request keeps the previous list. Here "data" is an array with one friend object per
     * entry.
     */
    public static Cancellable getNearbyUsers(final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/location/getNearbyUsers")
                .setBodyParameter("token", AppState.loginToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            AppState.nearbyUsers.clear();

                            JsonArray array = result.getAsJsonArray("data");
                            for (JsonElement obj : array) {
                                AppState.nearbyUsers.add(new Friend(obj.getAsJsonObject()));
                            }

                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Name search; the "data" object is handed to the caller as it is.
     */
    public static Cancellable searchUser(String userName, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/searchUser")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("who", userName)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.data(result.getAsJsonObject("data"));
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Fetches one user's data by id and passes the reply's data object to cb.data.
     */
    public static Cancellable getUserById(String userId, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/account/getUserById")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("userId", userId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.data(result.getAsJsonObject("data"));
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Sends a friend request to the user named by userName; success carries no payload.
     */
    public static Cancellable requestFriend(String userName, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/friend/request")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("who", userName)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Reports the current position and collects pending friend requests. It is sent after each
     * login and may also be called on its own; it takes no callback.
     */
    public static Cancellable ping() {
        Builders.Any.B request = Ion.with(context)
                .load("POST", "https://api.skates.example/v1/location/ping");
        // The location field is left out while no GPS fix is known; otherwise the fix goes out as
        // a geohash string.
        if (AppState.lastGpsLocation != null) {
            request.setBodyParameter("location", GeoHash.geoHashWithLocation(AppState.lastGpsLocation));
        }

        return request
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("fetchAllRequests", String.valueOf(AppState.firstPing))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            // Cleared only on success, so a failed first ping keeps asking for all
                            // requests the next time.
                            AppState.firstPing = false;

                            JsonArray requests = result.getAsJsonObject("data").getAsJsonArray("requests");
                            // An empty list changes nothing and shows no notification; otherwise
                            // each request's user is appended to friendRequests, which is not
                            // cleared first, then screens are told and a notification is posted.
                            if (requests.size() > 0) {
                                for (JsonElement req : requests) {
                                    AppState.friendRequests.add(new Friend(req.getAsJsonObject().getAsJsonObject("user")));
                                }
                                context.sendBroadcast(new Intent(ActonRApp.BroadcastCode.FRIEND_UPDATED));

                                // addParentStack adds MainActivity's declared parent activities,
                                // so Back from the opened screen follows that hierarchy.
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                                stackBuilder.addParentStack(MainActivity.class);

                                Intent notificationIntent = new Intent(context, MainActivity.class);
                                // The extra marks this launch as coming from a friend request.
                                notificationIntent.putExtra(ActonRApp.Extras.TARGET, "friend_request");
                                stackBuilder.addNextIntent(notificationIntent);
                                // With request code 0 and FLAG_UPDATE_CURRENT, a repeat
                                // notification reuses the same PendingIntent and refreshes its
                                // extras; FLAG_IMMUTABLE stops other apps from changing the
                                // intent.
                                showFriendRequestNotification(stackBuilder.getPendingIntent(0,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                            }
                        }
                    }

                });
    }

    /**
     * Posts the friend-request notification that opens the given intent.
     */
    private static void showFriendRequestNotification(PendingIntent open) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating the channel again with the same values
        // does nothing, so doing it on each call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(FRIEND_CHANNEL,
                    context.getString(R.string.friend_request_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id derived from the channel name means repeated pings update one notification
        // instead of stacking new ones.
        manager.notify(FRIEND_CHANNEL.hashCode(), new NotificationCompat.Builder(context, FRIEND_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.friend_request_title))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Accepts or rejects a request with "true" or "false" in "agree"; friendRequests is not
     * changed here, so the caller has to update or reload it.
     */
    public static Cancellable replyFriendRequest(String id, boolean agree, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/friend/replyRequest")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("who", id)
                .setBodyParameter("agree", String.valueOf(agree))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Replaces the shared friends list with the reply's array on success and keeps the old list on
     * failure.
     */
    public static Cancellable getFriends(final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/friend/getFriends")
                .setBodyParameter("token", AppState.loginToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            AppState.friends.clear();

                            JsonArray array = result.getAsJsonArray("data");
                            for (JsonElement obj : array) {
                                AppState.friends.add(new Friend(obj.getAsJsonObject()));
                            }

                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Refreshes friendFeeds and broadcasts FRIEND_FEEDS_UPDATED; it takes no callback, so on
     * failure the old feeds stay and no broadcast is sent.
     */
    public static Cancellable getFriendFeeds() {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/friend/getFeeds")
                .setBodyParameter("token", AppState.loginToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            AppState.friendFeeds.clear();

                            JsonArray array = result.getAsJsonArray("data");
                            for (JsonElement obj : array) {
                                AppState.friendFeeds.add(new FriendFeed(obj.getAsJsonObject()));
                            }

                            context.sendBroadcast(new Intent(ActonRApp.BroadcastCode.FRIEND_FEEDS_UPDATED));
                        }
                    }

                });
    }

    /**
     * On success the local list of skates is reduced to this single id, and the share code from
     * the reply is stored on the user.
     */
    public static Cancellable bindSkate(String skateId, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/store/bind")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("skateId", skateId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            JsonObject data = result.getAsJsonObject("data");
                            AppState.me.shareCode = data.get("shareCode").getAsString();
                            AppState.me.skates.clear();
                            // skateId is captured by the anonymous callback, which Java allows
                            // because the parameter is effectively final.
                            AppState.me.skates.add(skateId);

                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Success clears every locally bound skate, not only the one passed in.
     */
    public static Cancellable unbindSkate(String skateId, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/store/unbind")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("skateId", skateId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            AppState.me.skates.clear();

                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });

    }

    /**
     * Passes "data" as a raw JsonElement, so the caller receives it whether the server sends an
     * array or an object.
     */
    public static Cancellable listRentalInfo(final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/store/listRentalInfo")
                .setBodyParameter("token", AppState.loginToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.data(result.get("data"));
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Lists a skate for rent; price is sent with Java's float formatting, e.g. 12.5f becomes
     * "12.5".
     */
    public static Cancellable addRentalInfo(String skateId, String desc, String model, float price, String priceUnit, String email, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/store/addRentalInfo")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("skateId", skateId)
                .setBodyParameter("description", desc)
                .setBodyParameter("model", model)
                .setBodyParameter("price", ""+price)
                .setBodyParameter("priceUnit", priceUnit)
                .setBodyParameter("email", email)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Withdraws the rental listing for the given skate; success carries no payload.
     */
    public static Cancellable removeRentalInfo(String skateId, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/store/removeRentalInfo")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("skateId", skateId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.run();
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Three outcomes: code 600 delivers the data object through cb.data, code 645 calls cb.run
     * with no payload, and anything else, including a null result, ends in cb.error.
     */
    public static Cancellable queryRentalInfo(String skateId, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/store/queryRentalInfo")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("skateId", skateId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            if (result.get("code").getAsInt() == 600) {
                                cb.data(result.getAsJsonObject("data"));
                                // The returns keep the two handled codes from falling through to
                                // cb.error.
                                return;
                            } else if (result.get("code").getAsInt() == 645) {
                                cb.run();
                                return;
                            }
                        }

                        cb.error(e);
                    }

                });
    }

    /**
     * Fetches the caller's own ranking and passes "data" through untouched.
     */
    public static Cancellable getMyRank(final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/friend/getMyRank")
                .setBodyParameter("token", AppState.loginToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            cb.data(result.get("data"));
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Pages hold 20 entries. With 40 rankings stored, page 2 is appended (40 == 2 × 20), while a
     * repeat request for page 1 is not (40 ≠ 20).
     */
    public static Cancellable getRankings(final int page, final RemoteCallback cb) {
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/friend/getRankings")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("page", String.valueOf(page))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            final JsonArray array = result.getAsJsonArray("data");

                            // Append only when this page directly follows the pages already loaded (20 per page)
                            if (AppState.rankings.size() == page * 20) {
                                for (JsonElement obj : array) {
                                    AppState.rankings.add(new Friend(obj.getAsJsonObject()));
                                }
                            }

                            // The page's array is handed to the caller whether or not it was added
                            // to AppState.rankings.
                            cb.data(array);
                        }
                        else {
                            cb.error(e);
                        }
                    }

                });
    }

    /**
     * Fetches the weather at the location (ActonRApp.WEATHER_URL), keeps it in AppState with the
     * temperature in °C, and tells the screens with WEATHER_UPDATED. A failure keeps the old one.
     */
    public static Cancellable getWeather(Location location) {
        // Locale.US keeps decimal points in the formatted URL whatever the device's locale, so a
        // latitude such as 48.5 is never written with a comma.
        return Ion.with(context)
                .load(String.format(Locale.US, ActonRApp.WEATHER_URL, location.getLatitude(), location.getLongitude()))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Both keys must be present; a reply without them, like a failed request,
                        // leaves the stored weather as it was and sends no broadcast.
                        if (result != null && result.has("weather") && result.has("main")) {
                            // Only the first entry of the "weather" array is used.
                            JsonObject weather = result.getAsJsonArray("weather").get(0).getAsJsonObject();
                            AppState.weatherId = weather.get("id").getAsInt();
                            AppState.weatherName = weather.get("main").getAsString();
                            AppState.weatherDesc = weather.get("description").getAsString();
                            // A reading of 300.15 is stored as 27.0.
                            AppState.weatherTemperature = result.getAsJsonObject("main").get("temp").getAsDouble() - KELVIN_BASE;
                            context.sendBroadcast(new Intent(ActonRApp.BroadcastCode.WEATHER_UPDATED));
                        }
                    }

                });
    }

    /**
     * Reports one usage span; the times go out exactly as given, and the distance goes out as
     * "length" in Java's float formatting. The debug log line also prints the span's length,
     * endTime − startTime.
     */
    public static Cancellable uploadUsage(long startTime, long endTime, float distance) {
        Log.d("Usage", String.format("Reporting usage: sT=%d, eT=%d, dT=%d, dist=%f", startTime, endTime, endTime - startTime, distance));
        return Ion.with(context)
                .load("POST", "https://api.skates.example/v1/route/uploadUsage")
                .setBodyParameter("token", AppState.loginToken)
                .setBodyParameter("startTime", String.valueOf(startTime))
                .setBodyParameter("endTime", String.valueOf(endTime))
                .setBodyParameter("length", String.valueOf(distance))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.get("code").getAsInt() == 600) {
                            // On success the user object from the reply replaces AppState.me;
                            // there is no callback, so a failure goes unreported.
                            AppState.me = new User(result.getAsJsonObject("data").getAsJsonObject("user"));
                        }
                    }

                });
    }
}
