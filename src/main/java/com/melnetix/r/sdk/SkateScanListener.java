/*
 * Callbacks SkateScanner uses to report scan start, errors, found skates and scan end.
 */
package com.melnetix.r.sdk;

import java.util.List;

public interface SkateScanListener {
    void onScanStarted();

    void onError();

    void onScanEnded(List<Skate> skateList);

    void onSkateDiscovered(Skate skate);
}
