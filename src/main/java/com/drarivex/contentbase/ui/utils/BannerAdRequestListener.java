/*
 * Callbacks through which a banner host passes the view an ad should be loaded into: an image, a
 * web view or a frame layout.
 */
package com.drarivex.contentbase.ui.utils;

import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public interface BannerAdRequestListener {
    void bannerAdRequested(ImageView imageView);
    void bannerAdWebViewRequested(WebView webView);
    void bannerAdFlurryRequested(FrameLayout flurryLayout);
}
