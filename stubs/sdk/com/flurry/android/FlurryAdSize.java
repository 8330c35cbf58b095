// Stand-in of the Flurry ads SDK (not served by any registry). Here it names the ad formats the
// app asks FlurryAds for.
package com.flurry.android;

/**
 * Format of an ad to fetch.
 */
public enum FlurryAdSize {
    BANNER_TOP,
    FULLSCREEN
}
