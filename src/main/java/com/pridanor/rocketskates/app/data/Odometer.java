/*
 * Tracks how long recording has been active and forwards location fixes into AppState.currentRoute
 * while recording is on. Time is added up lazily. Each start, pause, resume, stop or
 * getElapsedTime call adds the span since lastCheckTime to elapsedTime, but only if recording was
 * on, and then moves the checkpoint. startRecording replaces the shared route with a new one. The
 * flag and both time fields go into a Parcel and come back out in the same order.
 */
package com.pridanor.rocketskates.app.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * Odometer tracks the recording time and feeds locations into the current route.
 */
public class Odometer implements Parcelable {
    private boolean isRecording = false;
    private long elapsedTime = 0;   // in milliseconds
    private long lastCheckTime = 0;

    public void startRecording() {
        AppState.currentRoute = new Route();
        elapsedTime = 0;
        // Resetting the checkpoint here makes the first update count from the start of recording,
        // not from an earlier pause or stop.
        lastCheckTime = SystemClock.elapsedRealtime();

        isRecording = true;
    }

    public void pauseRecording() {
        updateTime();
        isRecording = false;
    }

    public void resumeRecording() {
        updateTime();
        isRecording = true;
    }

    public void stopRecording() {
        updateTime();
        isRecording = false;
    }


    /**
     * Example: recording, lastCheckTime 1000 and now 4000, so elapsedTime grows by 3000. While
     * paused the span is skipped.
     */
    private void updateTime() {
        if (isRecording) {
            elapsedTime += SystemClock.elapsedRealtime() - lastCheckTime;
        }

        // The checkpoint moves even when not recording, so time spent paused is never counted
        // after a resume.
        lastCheckTime = SystemClock.elapsedRealtime();
    }

    /**
     * Measured in milliseconds.
     */
    public long getElapsedTime() {
        updateTime();
        return elapsedTime;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public Odometer() {
    }


    public static final Parcelable.Creator<Odometer> CREATOR
            = new Parcelable.Creator<Odometer>() {
        @Override
        public Odometer[] newArray(int size) {
            return new Odometer[size];
        }

        @Override
        public Odometer createFromParcel(Parcel source) {
            return new Odometer(source);
        }
    };

    /**
     * The read order must match writeToParcel: flag byte, elapsed time, then checkpoint.
     */
    private Odometer(Parcel parcel) {
        isRecording = parcel.readByte() != 0;
        elapsedTime = parcel.readLong();
        lastCheckTime = parcel.readLong();
    }


    /**
     * Fixes are dropped while paused or stopped, and also when no route has been created yet.
     */
    public void pushLocation(Location location) {
        if (isRecording && AppState.currentRoute != null) {
            AppState.currentRoute.addLocation(location);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isRecording ? 1 : 0));
        dest.writeLong(elapsedTime);
        dest.writeLong(lastCheckTime);
    }
}
