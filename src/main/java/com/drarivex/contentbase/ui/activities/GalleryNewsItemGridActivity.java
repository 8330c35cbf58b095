/*
 * Shows a gallery news item as a grid through the shared NewsItemActivity flow and can select one
 * cell at start. The details launch stores a selected index in an extra Bundle that is merged into
 * the intent. onCreate runs after the base class has inflated the layout and passed the item on,
 * and then forwards that index to the grid fragment.
 */
package com.drarivex.contentbase.ui.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.GalleryNewsItemGridFragment;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class GalleryNewsItemGridActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener {

    private static final String EXTRA_SELECTED_ITEM = "EXTRA_SELECTED_ITEM";

    public static void launch(Context context, NewsItem newsItem) {
        launch(context, newsItem, GalleryNewsItemGridActivity.class);
    }

    public static void launch(Context context, NewsItemDetails newsItemDetails) {
        launch(context, newsItemDetails, 0);
    }

    /**
     * Only the public details overload calls this, and it passes 0, so a details launch always
     * sends index 0 to setSelectedIndex.
     */
    private static void launch(Context context, NewsItemDetails newsItemDetails, int selectedIndex) {

        Bundle params = new Bundle(1);
        params.putInt(EXTRA_SELECTED_ITEM, selectedIndex);

        launch(context, newsItemDetails, GalleryNewsItemGridActivity.class, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launch index is applied only on first creation, so a recreated activity does not
        // apply it again.
        if (savedInstanceState == null) {
            GalleryNewsItemGridFragment fragment = (GalleryNewsItemGridFragment)getSupportFragmentManager().findFragmentById(getFragmentId());
            // The summary launch stores no index, so the default of -1 means "leave the fragment's
            // selection alone". For example, launch(context, newsItem) reaches here with -1 and
            // skips setSelectedIndex.
            int selectedIndex = getIntent().getIntExtra(EXTRA_SELECTED_ITEM, -1);
            if (selectedIndex != -1) {
                fragment.setSelectedIndex(selectedIndex);
            }
        }

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    protected int getLayoutResId() {
        return R.layout.activity_gallery_news_item_grid;
    }

    protected int getFragmentId() {
        return R.id.galleryNewsItemGridFragment;
    }

}
