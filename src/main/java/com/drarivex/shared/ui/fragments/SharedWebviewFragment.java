/*
 * Hosts a WebView with JavaScript enabled that opens every link inside itself, under a gesture
 * overlay. onCreateView builds both views and loads a gesture library from a raw resource.
 * onGesturePerformed matches each drawn gesture against that library and opens
 * ServerSettingsActivity for a confident "x". loadUrl is how content gets in; a null URL falls
 * back to the configured terms link. Calls made before onCreateView has created the WebView are
 * dropped.
 */
package com.drarivex.shared.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;

import java.util.ArrayList;

/**
 * Webview fragment that loads the terms html contents.
 */
public class SharedWebviewFragment extends Fragment implements GestureOverlayView.OnGesturePerformedListener {
    private GestureLibrary mLibrary;

    private WebView mWebView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_gesture_webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.terms_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this same view and returns true, so the system does not pass
                // it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        mLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
        // A failed load is only logged, so the fragment still shows and gesture matching simply
        // finds nothing useful.
        if (!mLibrary.load()) {
            Log.debug(SharedWebviewFragment.class, "Unable to load gesture library");
        }
        GestureOverlayView gestureOverlayView = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        gestureOverlayView.addOnGesturePerformedListener(this);

        return view;
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // The first prediction in the list is taken as the best match.
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        Log.debug(SharedWebviewFragment.class, "onGesturePerformed");
        if (!predictions.isEmpty()) {
            Prediction prediction = predictions.get(0);

            Log.debug(SharedWebviewFragment.class, "gesture prediction: " + prediction.name + ", " + prediction.score);
            // Both conditions must hold: a score of 2.5 for "x" is ignored, as is a score of 5.0
            // for any other name; "X" matches because the name comparison ignores case.
            if (prediction.score > 3.0 && prediction.name.equalsIgnoreCase("x")) {
                showDebugSettings();
            }
        }
    }

    /**
     * Loads the url in the webview.
     * @param url url to load, if null will load the terms url set in config
     */
    public void loadUrl(String url) {
        // A null URL falls back to the terms link from the shared configuration.
        if (url == null) {
            url = Config.getInstance().getConfigJson().termsLink;
        }
        // The WebView exists only after onCreateView, so an earlier call loads nothing and is not
        // queued.
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    private void showDebugSettings() {
        Intent settingsIntent = new Intent(getActivity(), ServerSettingsActivity.class);
        startActivity(settingsIntent);
    }
}
