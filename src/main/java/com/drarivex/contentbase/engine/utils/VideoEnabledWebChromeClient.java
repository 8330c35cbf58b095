package com.drarivex.contentbase.engine.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient that plays a page's video full screen. The platform hands over the video as a
 * custom view: it is put into the video layout while the non-video layout is hidden, and taken
 * out again when the video leaves full screen or back is pressed.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Told each time the video enters (true) or leaves (false) full screen.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View mNonVideoLayout;
    private final ViewGroup mVideoLayout;
    private final View mLoadingView;
    private final VideoEnabledWebView mWebView;

    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    /**
     * @param nonVideoLayout  the layout holding the web view; hidden while a video is full screen
     * @param videoLayout     the empty layout the full screen video is put into
     * @param loadingView     shown while a video loads; may be null
     * @param webView         the web view this client is set on; it gets the focus back when the
     *                        video leaves full screen
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mLoadingView = loadingView;
        mWebView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mVideoView != null) {
            // Only one video can be full screen; the platform is told this one was not shown.
            callback.onCustomViewHidden();
            return;
        }
        if (mVideoLayout == null) {
            callback.onCustomViewHidden();
            return;
        }

        mVideoView = view;
        mVideoViewCallback = callback;

        if (mNonVideoLayout != null) {
            mNonVideoLayout.setVisibility(View.INVISIBLE);
        }
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    /**
     * Leaves full screen; does nothing when no video is full screen.
     */
    @Override
    public void onHideCustomView() {
        if (mVideoView == null) {
            return;
        }

        mVideoLayout.removeView(mVideoView);
        mVideoLayout.setVisibility(View.INVISIBLE);
        if (mNonVideoLayout != null) {
            mNonVideoLayout.setVisibility(View.VISIBLE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }

        CustomViewCallback callback = mVideoViewCallback;
        mVideoView = null;
        mVideoViewCallback = null;
        // Tells the page the video has left full screen.
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (mWebView != null) {
            mWebView.requestFocus();
        }

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            return mLoadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * Leaves full screen if a video is in it.
     * @return true if back was used for that, false if the caller should handle it
     */
    public boolean onBackPressed() {
        if (mVideoView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
