// Stand-in of the Flurry ads SDK (not served by any registry). Here it is the listener MainActivity
// implements to hear about ad spaces it asked FlurryAds for.
package com.flurry.android;

/**
 * Told what happens to the ads of each ad space.
 */
public interface FlurryAdListener {

    void spaceDidReceiveAd(String adSpace);

    void spaceDidFailToReceiveAd(String adSpace);

    boolean shouldDisplayAd(String adSpace, FlurryAdType type);

    void onAdClicked(String adSpace);

    void onAdOpened(String adSpace);

    void onAdClosed(String adSpace);

    void onApplicationExit(String adSpace);

    void onRenderFailed(String adSpace);

    void onRendered(String adSpace);

    void onVideoCompleted(String adSpace);
}
