/*
 * Shows an article news item through the shared NewsItemActivity flow. launch puts the item in an
 * intent, and the base onCreate inflates the layout from getLayoutResId and hands the item to the
 * fragment whose id getFragmentId returns.
 */
package com.drarivex.contentbase.ui.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.Utils;

public class ArticleNewsItemActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener {

    public static void launch(Context context, NewsItem newsItem) {
        launch(context, newsItem, ArticleNewsItemActivity.class);
    }

    protected int getLayoutResId() {
        return R.layout.activity_article_news_item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is fixed after the base setup has run. Tablets are held in sensor landscape
        // and other devices in sensor portrait, so each still follows the sensor along that one
        // axis.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    protected int getFragmentId() {
        return R.id.articleNewsItemFragment;
    }
}
