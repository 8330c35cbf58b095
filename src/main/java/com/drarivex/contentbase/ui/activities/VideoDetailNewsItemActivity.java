/*
 * Shows the detail page of a video news item through the shared NewsItemActivity flow and starts
 * the player for a result. A public static reference to the live instance is set in onCreate and
 * cleared in onDestroy. When the player returns with the latest-video request code, the main
 * activity is told that playback ended.
 */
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
     * Holds the most recently created instance. A second instance overwrites it, and destroying
     * either one sets it back to null.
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

        // The request code used when launching the video player
        if (requestCode == MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE && MainActivityBase.sInstance != null) {
            // This only runs while a main activity instance exists. The result code is ignored, so
            // a cancelled playback also counts as finished.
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
        sInstance = null;

        super.onDestroy();
    }

    public void launchVideoNewsItemActivity(NewsItem newsItem) {
        // The request code must match the check in onActivityResult, or the main activity is never
        // told playback ended.
        VideoNewsItemActivity.launchForResult(this, newsItem, MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE);
    }

}
