/*
 * Turns a sponsorship event into an analytics log entry and, if a tracking URL is configured, a
 * background HTTP ping. The phone or tablet URL for the event comes from the shared config, a %d
 * placeholder is filled with a random value, and the URL is handed to SendTrackingTask.
 */
package com.drarivex.shared.ui.utils;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class SponsorshipTracking {
    /**
     * These are the sponsorship events that can be tracked, and each one has its own analytics
     * event name.
     */
    public enum Tracking {
        SPONSOR_LOGO,
        SPLASH,
        CLICK_THRU,
        TOOLTIP_CLICK,
    }

    /**
     * Returns without logging anything when the config is missing or tracking is turned off.
     * Impressions and clicks are still logged to analytics even when no URL is configured for
     * them.
     */
    public static void sendTrackingEvent(Tracking event_type) {
        String tracking_url = "";
        SharedConfigJson configJson = SharedConfig.getInstance().getSharedConfigJson();
        if (configJson == null || configJson.sponsorTrackingEnabled == false) {
            return;
        }
        if (event_type == Tracking.SPONSOR_LOGO) {
            AppAnalytics.getInstance().onLogEvent("Sponsor Logo Impression");

            if (Utils.isTablet()) {
                tracking_url = configJson.sponsorLogoTrackingTablet;
            } else {
                tracking_url = configJson.sponsorLogoTracking;
            }

        } else if (event_type == Tracking.SPLASH) {
            AppAnalytics.getInstance().onLogEvent("Sponsor Splash Impression");

            if (Utils.isTablet()) {
                tracking_url = configJson.sponsorSplashTrackingTablet;
            } else {
                tracking_url = configJson.sponsorSplashTracking;
            }
        } else if (event_type == Tracking.CLICK_THRU) {
            AppAnalytics.getInstance().onLogEvent("Sponsor Logo Click");

            if (Utils.isTablet()) {
                tracking_url = configJson.sponsorClickthruTrackingTablet;
            } else {
                tracking_url = configJson.sponsorClickthruTracking;
            }
        } else if (event_type == Tracking.TOOLTIP_CLICK) {
            AppAnalytics.getInstance().onLogEvent("Sponsor Tooltip Click");

            if (Utils.isTablet()) {
                tracking_url = configJson.sponsorClickthruTrackingTablet;
            } else {
                tracking_url = configJson.sponsorClickthruTracking;
            }
        } else {
            // A null event_type fails every comparison above and ends here.
            return; // not valid
        }

        // A null or empty URL means this event has no ping, and only the analytics entry is sent.
        if (tracking_url != null && !tracking_url.isEmpty()) {
            Random rand = new Random();
            // A %d in the URL receives a random long. For example, "...?r=%d" becomes "...?r=-4213..."
            // and a URL without a placeholder stays the same.
            tracking_url = tracking_url.replace("%d", String.valueOf(rand.nextLong()));
            URL url = null;
            try {
                url = new URL(tracking_url);
            } catch (MalformedURLException e) {
                AppAnalytics.getInstance().onHandledException(e);
                // A malformed URL is reported and dropped, and no request is sent.
                return;
            }

            new SendTrackingTask().execute(url);
        }
    }
}
