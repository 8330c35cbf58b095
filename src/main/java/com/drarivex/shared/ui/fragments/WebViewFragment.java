package com.drarivex.shared.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A support fragment whose whole view is a WebView built in code. The WebView is paused and
 * resumed with the fragment and destroyed with it.
 */
public class WebViewFragment extends Fragment {

    private WebView mWebView;
    /**
     * False between onDestroyView and the next onCreateView, so getWebView hands out no stale view.
     */
    private boolean mIsWebViewAvailable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = new WebView(getActivity());
        mIsWebViewAvailable = true;
        return mWebView;
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        mWebView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * @return the WebView, or null while the fragment has no view
     */
    public WebView getWebView() {
        return mIsWebViewAvailable ? mWebView : null;
    }
}
