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
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;

import java.util.ArrayList;

/**
 * Webview fragment of WebviewActivity. Links stay inside the WebView, and an "x" gesture opens the
 * server settings unless the activity was started with the "no_gesture" extra.
 */
public class CoreWebviewFragment extends Fragment implements GestureOverlayView.OnGesturePerformedListener {
    private static final String EXTRA_NO_GESTURE = "no_gesture";

    private GestureLibrary mLibrary;

    private WebView mWebView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_gesture_webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.terms_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Returning true marks the URL as handled here, so links load in this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        GestureOverlayView gestureOverlayView = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getBooleanExtra(EXTRA_NO_GESTURE, false)) {
            // A disabled overlay records no strokes and passes every touch to the WebView.
            gestureOverlayView.setEnabled(false);
        } else {
            mLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
            // A failed load is only logged. The overlay listener is still registered.
            if (!mLibrary.load()) {
                Log.debug(CoreWebviewFragment.class, "Unable to load gesture library");
            }
            gestureOverlayView.addOnGesturePerformedListener(this);
        }

        return view;
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        if (!predictions.isEmpty()) {
            // Predictions come sorted best first, so only the top match is checked.
            Prediction prediction = predictions.get(0);

            Log.debug(CoreWebviewFragment.class, "gesture prediction: " + prediction.name + ", " + prediction.score);
            if (prediction.score > 3.0 && prediction.name.equalsIgnoreCase("x")) {
                showDebugSettings();
            }
        }
    }

    /**
     * Loads the url in the webview. Before onCreateView has run the url is dropped.
     * @param url url to load
     */
    public void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    private void showDebugSettings() {
        Intent settingsIntent = new Intent(getActivity(), ServerSettingsActivity.class);
        startActivity(settingsIntent);
    }
}
