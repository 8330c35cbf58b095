/*
 * Plays a video news item through the shared NewsItemActivity flow and closes itself when the
 * fragment reports that the video finished. Closing lets a caller that used launchForResult
 * receive its onActivityResult call.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.VideoNewsItemFragmentListener;

public class VideoNewsItemActivity extends NewsItemActivity
                                   implements VideoNewsItemFragmentListener {

    public static void launch(Activity fromActivity, NewsItem newsItem) {
        launch(fromActivity, newsItem, VideoNewsItemActivity.class);
    }

    /**
     * Extra params are merged into the intent after the news item.
     */
    public static void launchForResult(Activity fromActivity, NewsItem newsItem, int requestCode, Bundle extraParams) {
        launchForResult(fromActivity, newsItem, VideoNewsItemActivity.class, requestCode, extraParams);
    }

    public static void launchForResult(Activity fromActivity, NewsItem newsItem, int requestCode) {
        launchForResult(fromActivity, newsItem, VideoNewsItemActivity.class, requestCode);
    }

    protected int getLayoutResId() {
        return R.layout.activity_video_news_item;
    }

    protected int getFragmentId() {
        return R.id.videoNewsItemFragment;
    }

    @Override
    public void onVideoFinished() {
        // No result is set before finishing, so the caller receives RESULT_CANCELED together with
        // its request code.
        finish();
    }
}
