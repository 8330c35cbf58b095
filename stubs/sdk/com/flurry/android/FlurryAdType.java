// Stand-in of the Flurry ads SDK (not served by any registry). Here it is the kind of ad passed to
// FlurryAdListener.shouldDisplayAd; the stand-in never has an ad to show, so it has no kinds.
package com.flurry.android;

/**
 * Kind of a received ad.
 */
public enum FlurryAdType {
}
