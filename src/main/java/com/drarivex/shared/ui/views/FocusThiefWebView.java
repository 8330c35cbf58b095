/*
 * A WebView that keeps touch gestures from parent views that would intercept them, such as
 * scrolling containers. Every constructor passes its arguments straight to WebView.
 */
package com.drarivex.shared.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class FocusThiefWebView extends WebView {
    public FocusThiefWebView(Context context) {
        super(context);
    }

    public FocusThiefWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusThiefWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FocusThiefWebView(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FocusThiefWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean
            privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called on every touch event, so a parent cannot take over the gesture partway through,
        // and WebView's normal handling still runs afterwards.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
