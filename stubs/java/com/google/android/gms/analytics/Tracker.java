// Stand-in for the analytics tracker of Google Play services (not served by any registry).
// It logs each hit it is sent instead of reporting it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Securenet Systems G6", "Tracker " + trackingId + " screen " + screenName + ": " + hit);
    }
}
