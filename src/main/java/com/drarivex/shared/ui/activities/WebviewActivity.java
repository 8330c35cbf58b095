/*
 * Shows a URL passed as an intent extra inside a CoreWebviewFragment, as a popup on tablets and
 * full screen on phones. onCreate chooses the layout and orientation, installs the toolbar and
 * reads the URL, and onStart loads the URL. On tablets a press outside the popup is only logged
 * with its coordinates.
 */
package com.drarivex.shared.ui.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.fragments.CoreWebviewFragment;

public class WebviewActivity extends SponsoredAnalyticsActivity {
    public static final String EXTRA_URL = "URL";

    private CoreWebviewFragment mFragment;
    private String mUrl;

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads on every start; a null or empty URL extra leaves the fragment as it is.
        if ( mFragment != null && mUrl != null && !mUrl.isEmpty() ){
            mFragment.loadUrl(mUrl);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.tablet_popup_webview);
        }
        else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setContentView(R.layout.activity_webview);
        }


        FragmentManager fm = getSupportFragmentManager();
        mFragment = (CoreWebviewFragment) fm.findFragmentById( R.id.webviewFragment );

        // Called before getSupportActionBar so the toolbar is already installed as the action bar
        // and the home button can be enabled.
        getActionBarToolbar();
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if( getIntent() != null ){
            // A missing extra leaves mUrl null, which onStart then skips.
            mUrl = getIntent().getStringExtra( EXTRA_URL );
        }

    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // The popup bounds come from the hit rectangle of the fragment view's parent. A press that
        // starts outside them writes a debug log line, and the event still continues down the
        // hierarchy.
        if (Utils.isTablet()) {
            Rect dialogBounds = new Rect();
            CoreWebviewFragment coreWebviewFragment = ((CoreWebviewFragment) getSupportFragmentManager().findFragmentById(R.id.webviewFragment));
            View v = null;
            if (coreWebviewFragment != null) {
                if (coreWebviewFragment.getView() != null) {
                    if (coreWebviewFragment.getView().getParent() != null) {
                        v = (View) coreWebviewFragment.getView().getParent();
                    }
                }
            }
            if (v != null) {
                v.getHitRect(dialogBounds);
                if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.debug(getClass(), "#$# " + ev.getX() + ", " + ev.getY() + "WANT TO FINISH");
                }
            }
        }

        // calling super to make sure the event goes down the hierarchy
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the activity, then the item still goes to super and its result is
        // returned.
        switch( item.getItemId() ){
            //clicks on the action bar home button
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
