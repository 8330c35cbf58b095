/*
 * Shows a URL passed as an intent extra inside a web view fragment, as a popup on tablets and full
 * screen on phones. onCreate picks the layout and orientation and reads the URL, and onStart loads
 * it into the fragment. On tablets a touch outside the popup closes it.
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
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.fragments.SharedWebviewFragment;

public class SharedWebviewActivity extends SponsoredAnalyticsActivity {
    public static final String EXTRA_URL = "URL";

    private SharedWebviewFragment mFragment;
    private String mUrl;

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to the activity reloads the URL; a missing or empty
        // extra leaves the fragment untouched.
        if ( mFragment != null && mUrl != null && !mUrl.isEmpty() ){
            mFragment.loadUrl(mUrl);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.shared_tablet_popup_webview);
        }
        else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setContentView(R.layout.activity_shared_webview);
        }


        FragmentManager fm = getSupportFragmentManager();
        mFragment = (SharedWebviewFragment) fm.findFragmentById( R.id.sharedWebviewFragment );

        ActionBar actionBar = getSupportActionBar();
        // The base class installs its toolbar as the action bar only in onStart, so this can still
        // be null here unless an action bar already exists.
        if( actionBar != null ){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if( getIntent() != null ){
            mUrl = getIntent().getStringExtra( EXTRA_URL );
        }

    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // On tablets the fragment sits in a popup, and the hit rectangle of its parent view marks
        // the popup bounds; a press that starts outside them closes the activity. Only ACTION_DOWN
        // is checked, so a drag that starts inside and moves out does not close it.
        if (Utils.isTablet()) {
            Rect dialogBounds = new Rect();
            SharedWebviewFragment sharedWebviewFragment = ((SharedWebviewFragment) getSupportFragmentManager().findFragmentById(R.id.sharedWebviewFragment));
            View v = null;
            if (sharedWebviewFragment != null) {
                if (sharedWebviewFragment.getView() != null) {
                    if (sharedWebviewFragment.getView().getParent() != null) {
                        v = (View) sharedWebviewFragment.getView().getParent();
                    }
                }
            }
            if (v != null) {
                v.getHitRect(dialogBounds);
                if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                }
            }
        }

        // calling super to make sure the event goes down the hierarchy
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the activity, but the item is still passed to super, whose result is
        // returned.
        switch( item.getItemId() ){
            //clicks on the action bar home button
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
