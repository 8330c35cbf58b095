// Stand-in of Google Play services analytics (not served by any registry). Here it is the
// per-process analytics object the app gets its Tracker from. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Makes trackers for tracking ids.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
