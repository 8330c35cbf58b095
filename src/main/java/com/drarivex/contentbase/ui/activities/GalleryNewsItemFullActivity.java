/*
 * Shows a gallery news item full screen, starting at a chosen image. launch checks that the item
 * is a gallery and packs the item and start position into the intent. onCreate reads both back and
 * passes them to the fragment declared in the layout, and the Up button simply closes the
 * activity.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.fragments.GalleryNewsItemFullFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class GalleryNewsItemFullActivity extends SponsoredAnalyticsActivity {
    private static final String EXTRA_NEWS_ITEM = "EXTRA_NEWS_ITEM";
    private static final String EXTRA_INITIAL_POSITION = "EXTRA_INITIAL_POSITION";

    /**
     * Throws IllegalArgumentException before any intent is built when the details are not of the
     * gallery type, so the fragment only ever receives gallery content.
     */
    public static void launch(Activity fromActivity, NewsItemDetails newsItemDetails, int initialPostion) {
        if (newsItemDetails.type != NewsItemBase.TYPE_GALLERY) {
            throw new IllegalArgumentException("NewsItemDetails must be of type GALLERY");
        }
        Intent i = new Intent(fromActivity, GalleryNewsItemFullActivity.class);
        i.putExtra(EXTRA_NEWS_ITEM, newsItemDetails);
        i.putExtra(EXTRA_INITIAL_POSITION, initialPostion);
        fromActivity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // Phones may rotate freely here, while the article, Instagram and social detail
            // screens pin phones to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        setContentView(R.layout.activity_gallery_news_item_full);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Removes any custom action-bar view, so only the standard bar with its Up arrow is
            // shown.
            actionBar.setCustomView(null);
        }

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        NewsItemDetails newsItemDetails = (NewsItemDetails)getIntent().getSerializableExtra(EXTRA_NEWS_ITEM);
        // An intent without a position starts the gallery at index 0.
        int initialPosition = getIntent().getIntExtra(EXTRA_INITIAL_POSITION, 0);

        // The fragment comes from the layout inflated above, so setContentView must run before
        // this lookup.
        GalleryNewsItemFullFragment fragment = (GalleryNewsItemFullFragment)getSupportFragmentManager().findFragmentById(R.id.galleryNewsItemFullFragment);
        fragment.setNewsItemDetails(newsItemDetails, initialPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
