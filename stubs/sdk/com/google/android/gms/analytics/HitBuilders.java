// Stand-in of Google Play services analytics (not served by any registry). Here it builds the
// field map of a screen-view hit that the app passes to Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hits.
 */
public class HitBuilders {

    /** Builds a screen-view hit. */
    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
