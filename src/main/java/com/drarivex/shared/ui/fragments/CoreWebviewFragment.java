package com.drarivex.shared.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.shared.R;

/**
 * Webview fragment of WebviewActivity: SharedWebviewFragment, whose "x" gesture opens the server
 * settings, except that the activity's "no_gesture" extra turns the gesture overlay off.
 */
public class CoreWebviewFragment extends SharedWebviewFragment {
    private static final String EXTRA_NO_GESTURE = "no_gesture";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getBooleanExtra(EXTRA_NO_GESTURE, false)) {
            // A disabled overlay records no strokes and passes every touch to the WebView.
            view.findViewById(R.id.gestureOverlayView).setEnabled(false);
        }
        return view;
    }
}
