/*
 * Shows one Instagram feed item in a detail fragment. launch stores the serialized item in the
 * intent. onCreate sets the orientation and layout, enables Up in the action bar, then reads the
 * item back and hands it to the fragment declared in the layout, closing at once if no item
 * arrived.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.InstagramJson;
import com.drarivex.contentbase.ui.fragments.InstagramDetailFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class InstagramDetailActivity extends SponsoredAnalyticsActivity {

    private static final String EXTRA_INSTAGRAM_ITEM_DETAIL = "EXTRA_INSTAGRAM_ITEM_DETAIL";

    public static void launch(Activity fromActivity, InstagramJson.FeedItem item) {
        launch(fromActivity, item, InstagramDetailActivity.class, null);
    }


    /**
     * Generic launcher that takes the target class and optional extras; the public launch passes
     * this class and no extras. Extras are merged after the item, so a key equal to
     * EXTRA_INSTAGRAM_ITEM_DETAIL would replace it.
     */
    private static void launch(Activity fromActivity, InstagramJson.FeedItem item, Class<? extends InstagramDetailActivity> clazz, Bundle extraParams) {
        Intent i = new Intent(fromActivity, clazz);
        i.putExtra(EXTRA_INSTAGRAM_ITEM_DETAIL, item);
        if (extraParams != null) {
            i.putExtras(extraParams);
        }
        fromActivity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_instagram_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        InstagramDetailFragment fragment = (InstagramDetailFragment)getSupportFragmentManager().findFragmentById(R.id.instagramDetailFragment);

        InstagramJson.FeedItem item = (InstagramJson.FeedItem)getIntent().getSerializableExtra(EXTRA_INSTAGRAM_ITEM_DETAIL);
        // A missing item ends the activity before the fragment is touched, so the fragment is
        // never given null.
        if (item == null) {
            finish();
            return;
        }
        fragment.setFeedItem(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and the event is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
