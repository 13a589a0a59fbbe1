package com.talvarex.wmie;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

    private Tracker mTracker;

    /**
     * The app's one Tracker, made on first use for the analytics id the splash saved.
     */
    public synchronized Tracker getDefaultTracker() {
        // synchronized, so two first callers can't make two Trackers.
        if (mTracker == null) {
            // Read only once. A later change to the saved id does not affect the Tracker already
            // made.
            String analyticsId = getSharedPreferences("stationConfig", Context.MODE_PRIVATE)
                    .getString("config_googleAnalyticsId", "");
            mTracker = GoogleAnalytics.getInstance(this).newTracker(analyticsId);
        }
        return mTracker;
    }
}
