/*
 * Shows a single Twitter status in a detail fragment. launch serializes the twitter4j Status into
 * the intent. onCreate pins the orientation, inflates the layout and enables Up, then reads the
 * status back and gives it to the fragment declared in the layout, finishing immediately if none
 * was passed.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.fragments.SocialItemDetailFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

import twitter4j.Status;

public class SocialItemDetailActivity extends SponsoredAnalyticsActivity {
    private static final String EXTRA_SOCIAL_ITEM_DETAIL = "EXTRA_SOCIAL_ITEM_DETAIL";

    public static void launch(Activity fromActivity, Status statusItem) {
        launch(fromActivity, statusItem, SocialItemDetailActivity.class, null);
    }

    /**
     * Accepts any SocialItemDetailActivity subclass and optional extras; the public launch passes
     * this class and null. Extras are merged after the status, so an extra that reuses its key
     * would replace it.
     */
    private static void launch(Activity fromActivity, Status statusItem, Class<? extends SocialItemDetailActivity> clazz, Bundle extraParams) {
        Intent i = new Intent(fromActivity, clazz);
        i.putExtra(EXTRA_SOCIAL_ITEM_DETAIL, statusItem);
        if (extraParams != null) {
            i.putExtras(extraParams);
        }
        fromActivity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are held in sensor landscape and phones in sensor portrait.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_social_status_item_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SocialItemDetailFragment fragment = (SocialItemDetailFragment)getSupportFragmentManager().findFragmentById(R.id.socialDetailFragment);
        Status item = (Status)getIntent().getSerializableExtra(EXTRA_SOCIAL_ITEM_DETAIL);
        // Without a status there is nothing to show, so the screen closes before the fragment is
        // called.
        if (item == null) {
            finish();
            return;
        }
        fragment.setStatus(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity and still lets the superclass handle the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
