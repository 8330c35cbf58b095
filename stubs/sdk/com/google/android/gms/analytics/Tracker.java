// Stand-in of Google Play services analytics (not served by any registry). Here it is the tracker
// of one tracking id: it records, in this process only, each hit the app sends together with the
// tracking id and current screen name, so a test can read them with getSentHits(). Nothing is sent
// anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends hits for one tracking id.
 */
public class Tracker {

    private static final List<Map<String, String>> sSent = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** The screen later hits are reported for. */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>();
        sent.put("trackingId", mTrackingId);
        if (mScreenName != null) {
            sent.put("screenName", mScreenName);
        }
        sent.putAll(hit);
        sSent.add(sent);
    }

    /** The hits sent so far by every tracker, oldest first. */
    public static List<Map<String, String>> getSentHits() {
        synchronized (sSent) {
            return new ArrayList<Map<String, String>>(sSent);
        }
    }
}
