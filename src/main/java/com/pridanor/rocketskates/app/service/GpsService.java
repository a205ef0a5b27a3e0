/*
 * A static hub that owns one GoogleApiClient and one LocationRequest for the fused location API.
 * init must run first: it stores the context, builds the client with the connection callbacks,
 * clears both listener collections, adds a weather-fetching listener and connects. A listener
 * registered before the connection waits in pendingListeners, and GpsConnectionCallbacks moves it
 * to registeredListeners on connect. Each fix goes through LocationListenerWrapper, which updates
 * AppState, feeds the odometer, broadcasts LOCATION_UPDATED and calls the wrapped listener. It
 * then geocodes the fix in the background and broadcasts ADDRESS_UPDATED.
 */
package com.pridanor.rocketskates.app.service;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link GpsService} locates user's location via Google Play Services.
 */
public class GpsService {
    private static final String TAG = "GpsService";

    /**
     * Callback used for location-to-address resolving.
     */
    public interface GeocodingAsyncCallback {
        void run(Address address);
    }

    /**
     * Asynchronously resolves the address of the locations and provide it in a callback.
     */
    private static class GeocodingAsyncTask extends AsyncTask<Location, Void, Address> {

        private Context context;
        private GeocodingAsyncCallback callback;

        public GeocodingAsyncTask(Context context, GeocodingAsyncCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Address doInBackground(Location... locations) {
            // With no location the task yields null, and the callback still runs with a null
            // address.
            if (locations.length == 0)
                return null;

            return getAddress(locations[0]);
        }

        @Override
        protected void onPostExecute(Address address) {
            // AsyncTask runs onPostExecute on the main thread, so the callback's broadcast leaves
            // from there.
            callback.run(address);
        }
    }

    /**
     * Listener for Location change observer.
     */
    private static class LocationListenerWrapper implements LocationListener {
        private LocationListener listener;

        public LocationListenerWrapper(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(final Location location) {

            // This is the device clock at the moment the fix arrives, not the fix's own timestamp.
            AppState.lastGpsTime = (new Date()).getTime();

            Intent locationUpdatedIntent;

            // Store the latest location into current archive.
            AppState.lastGpsLocation = location;
            AppState.odometer.pushLocation(location);

            locationUpdatedIntent = new Intent(ActonRApp.BroadcastCode.LOCATION_UPDATED);
            context.sendBroadcast(locationUpdatedIntent);

            listener.onLocationChanged(location);

            // Asynchronously resolve the address
            (new GeocodingAsyncTask(context, new GeocodingAsyncCallback() {
                @Override
                public void run(Address address) {
                    AppState.lastAddress = address;

                    context.sendBroadcast(new Intent(ActonRApp.BroadcastCode.ADDRESS_UPDATED));

                }
            })).execute(location);
        }
    }

    /**
     * The requested update interval in milliseconds, here 10 seconds.
     */
    private static final long UPDATE_INTERVAL = 10000;

    private static Context context;
    private static GoogleApiClient googleApiClient;
    private static LocationRequest locationRequest;
    /**
     * Concurrent collections let the connect callback drain and iterate them while registrations
     * add to them. Iterating the copy-on-write list works on a snapshot.
     */
    private static final Queue<LocationListener> pendingListeners = new ConcurrentLinkedQueue<LocationListener>();
    private static final List<LocationListener> registeredListeners = new CopyOnWriteArrayList<LocationListener>();

    private static LocationManager locationManager;
    private static Geocoder geocoder;
    private static Criteria locationCriteria;

    public static void init(Context context) {
        GpsService.context = context;
        locationRequest = LocationRequest.create().setInterval(UPDATE_INTERVAL);
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GpsConnectionCallbacks())
                .addOnConnectionFailedListener(new GpsConnectionFailedListener())
                .build();
        // A second init drops every earlier listener. Only the weather listener below is added
        // again.
        pendingListeners.clear();
        registeredListeners.clear();
        // The weather follows the user: each location update fetches it.
        registerLocationUpdates(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Remote.getWeather(location);
            }
        });
        googleApiClient.connect();
    }

    /**
     * Sends location updates to the listener once the client is connected; until then it waits
     * in the pending queue, which the connection callbacks drain.
     */
    public static void registerLocationUpdates(LocationListener listener) {
        // When connected, the listener is wrapped and requested at once. Otherwise the raw
        // listener is queued and wrapped when the queue is drained.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest,
                    registerListener(listener));
        } else {
            pendingListeners.add(listener);
        }
    }

    /**
     * Keeps the listener, wrapped so that each fix updates AppState and the odometer first, and
     * returns the wrapper.
     */
    static LocationListener registerListener(LocationListener listener) {
        // Registering the same listener twice makes two wrappers, so it receives each fix twice.
        LocationListener wrapper = new LocationListenerWrapper(listener);
        registeredListeners.add(wrapper);
        return wrapper;
    }

    static Queue<LocationListener> getPendingListeners() {
        return pendingListeners;
    }

    static List<LocationListener> getRegisteredListeners() {
        return registeredListeners;
    }

    static GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    static LocationRequest getLocationRequest() {
        return locationRequest;
    }

    /**
     * Is any location provider enabled?
     */
    public static boolean isGpsEnabled() {
        // getProviders(true) lists only enabled providers, so any enabled provider counts, not
        // just GPS.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> accessibleProviders = locationManager.getProviders(true);
        return accessibleProviders != null && accessibleProviders.size() > 0;
    }

    /**
     * The address of the location, or null when none is known; runs the geocoder, so not on the
     * main thread.
     */
    public static Address getAddress(Location location) {
        // The geocoder is created lazily from the context stored by init.
        if (geocoder == null) {
            geocoder = new Geocoder(context);
        }
        try {
            // At most one result is asked for. An empty or null list, or an IOException from the
            // lookup, yields null.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
