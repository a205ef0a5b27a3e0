/*
 * Callbacks for skate status changes, with old and new status, and for data traffic.
 */
package com.melnetix.r.sdk;

public interface SkateStateListener {
    void onSkateStatusChanged(int previousStatus, int status);

    void onSkateDataSent();

    void onSkateDataReceived();
}
