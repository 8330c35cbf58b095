package com.drarivex.contentbase.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.ui.activities.MainActivityBase;

public class VideoDetailNewsItemActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener {
    /**
     * Points at the live instance from onCreate until onDestroy, and is null otherwise.
     */
    public static VideoDetailNewsItemActivity sInstance = null;

    public static void launch(Context context, NewsItem newsItem, Bundle extraParams) {
        launch(context, newsItem, VideoDetailNewsItemActivity.class, extraParams);
    }

    public static void launch(Context context, NewsItem newsItem) {
        launch(context, newsItem, VideoDetailNewsItemActivity.class);
    }

    protected int getLayoutResId() {
        return R.layout.activity_video_detail_news_item;
    }

    protected int getFragmentId() {
        return R.id.videoDetailNewsItemFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 42 is the request code used when launching the video player
        if (requestCode == 42 && MainActivityBase.sInstance != null) {
            // Tells the main activity, when one exists, that playback ended; the result code is
            // not checked.
            MainActivityBase.sInstance.videoActivityFinished();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass teardown runs.
        sInstance = null;

        super.onDestroy();
    }

    public void launchVideoNewsItemActivity(NewsItem newsItem) {
        // Request code 42 must match the check in onActivityResult, or the main activity is never
        // told playback ended.
        VideoNewsItemActivity.launchForResult(this, newsItem, 42);
    }

}
