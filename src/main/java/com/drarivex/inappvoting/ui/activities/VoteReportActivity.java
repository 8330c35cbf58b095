/*
 * Hosts the problem-report form and picks its presentation by device type: tablets get a popup
 * layout locked to landscape, other devices a full-screen layout locked to portrait. On tablets, a
 * press that lands left or right of the form's container closes the activity. On every device, the
 * action bar's home button also closes it.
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
import com.drarivex.inappvoting.ui.fragments.VoteReportFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class VoteReportActivity extends SponsoredAnalyticsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor variants still let the device turn 180 degrees within the chosen orientation.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (Utils.isTablet()) {
            setContentView(R.layout.tablet_popup_vote_report);
        } else {
            setContentView(R.layout.activity_vote_report);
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
            // The fragment is found by id in the tablet layout. Its view's parent is the container
            // whose bounds decide whether a press is outside.
            VoteReportFragment robustListeningFragment = (VoteReportFragment)
                    getSupportFragmentManager().findFragmentById(R.id.voteReportFragment);
            View v = (View) robustListeningFragment.getView().getParent();
            if (v != null) {
                v.getHitRect(dialogBounds);
                // Only the horizontal position is compared. With bounds left 100 and right 700, a
                // press at x 50 or 750 counts as outside, while x 400 does not, at any height.
                boolean touchOutside = ((int) ev.getX() < dialogBounds.left || (int) ev.getX() > dialogBounds.right);
                if (touchOutside && ev.getAction() == ev.ACTION_DOWN) {
                    finish();
                }
            }
        }
        // The event is still passed on after finish(), so normal dispatch carries on for this
        // press.
        return super.dispatchTouchEvent(ev);
    }

    // handle action bar back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, so after finishing, the superclass result is still returned.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
