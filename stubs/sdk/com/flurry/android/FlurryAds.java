// Stand-in of the Flurry ads SDK (not served by any registry). There is no ad network here: a
// fetch is answered on the main looper with spaceDidFailToReceiveAd, so no ad is ever displayed
// and the app's frames stay as the app left them.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Static entry point for fetching and showing ads.
 */
public final class FlurryAds {

    private static FlurryAdListener sListener;

    private FlurryAds() {
    }

    public static void setAdListener(FlurryAdListener listener) {
        sListener = listener;
    }

    /** Asks for an ad for the space; the listener is told that none came. */
    public static void fetchAd(Context context, final String adSpace, ViewGroup frame, FlurryAdSize size) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.spaceDidFailToReceiveAd(adSpace);
                }
            }
        });
    }

    /** Shows the space's received ad in the frame; no ad is ever received here, so nothing shows. */
    public static void displayAd(Context context, String adSpace, ViewGroup frame) {
    }

    /** Removes the space's ad from the frame; there is none to remove here. */
    public static void removeAd(Context context, String adSpace, ViewGroup frame) {
    }
}
