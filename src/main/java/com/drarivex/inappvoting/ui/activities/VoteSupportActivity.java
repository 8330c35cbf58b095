/*
 * Hosts the voting support screen. On tablets it is a popup locked to landscape, elsewhere a full
 * screen locked to portrait. Tablets close it on a press beside the support fragment's container.
 * Every device closes it from the action bar's home button.
 */
package com.drarivex.inappvoting.ui.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.ui.fragments.VoteSupportFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class VoteSupportActivity extends SponsoredAnalyticsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // The tablet layout must contain a fragment with id voteSupportFragment, because
        // dispatchTouchEvent looks it up there.
        if (Utils.isTablet()) {
            setContentView(R.layout.tablet_popup_vote_support);
        } else {
            setContentView(R.layout.activity_vote_support);
        }

        // show back-button on actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Manage touch outside of the popup ui so that it can be dismissed
        if (Utils.isTablet()) {
            Rect dialogBounds = new Rect();
            VoteSupportFragment voteSupportFragment = (VoteSupportFragment)
                    getSupportFragmentManager().findFragmentById(R.id.voteSupportFragment);
            // The parent of the fragment's view is the popup container, and its hit rectangle
            // gives the bounds compared below.
            View v = (View) voteSupportFragment.getView().getParent();
            if (v != null) {
                v.getHitRect(dialogBounds);
                // Vertical position is ignored. With bounds 200 to 800, a press at x 150 closes
                // the popup even if it is inside the container's height.
                boolean touchOutside = ((int) ev.getX() < dialogBounds.left || (int) ev.getX() > dialogBounds.right);
                // Only the initial ACTION_DOWN triggers dismissal, so a drag that starts inside
                // and moves out does not close the screen.
                if (touchOutside && ev.getAction() == ev.ACTION_DOWN) {
                    finish();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // handle action bar back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Falls out of the switch, so the superclass still sees every item, including
                // home.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
