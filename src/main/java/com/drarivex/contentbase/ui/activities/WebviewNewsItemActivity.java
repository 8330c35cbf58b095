/*
 * Shows a news item in a web-view fragment through the shared NewsItemActivity flow, using a popup
 * layout on tablets. Back presses, including the Up button, go first to the visible fragment
 * through OnBackPressedListener. They fall through to normal activity handling only when no
 * visible fragment is found.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;

public class WebviewNewsItemActivity extends NewsItemActivity
        implements NewsItemFragment.NewsItemFragmentListener {

    /**
     * The fragment in the webviewFragment container must implement this, because onBackPressed
     * casts it without checking.
     */
    public interface OnBackPressedListener {
        void onBackPressedInFrag();
    }

    public static void launch(Activity fromActivity, NewsItem newsItem) {
        launch(fromActivity, newsItem, WebviewNewsItemActivity.class);
    }

    protected int getLayoutResId() {
        // This runs before setContentView in the base onCreate, so tablets inflate the popup
        // layout. Both layouts must hold a fragment with the id webviewFragment.
        int ret = R.layout.activity_news_item_webview;
        if (Utils.isTablet()) {
            ret = R.layout.tablet_popup_news_item_webview;
        }
        return ret;
    }

    protected int getFragmentId() {
        return R.id.webviewFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        //
        // Pass the back press to the visible fragment instead of the activity
        //
        Fragment frag = getSupportFragmentManager().findFragmentById(getFragmentId());
        // In this branch the activity is not finished; only the fragment reacts to the press.
        if (frag != null && frag.isVisible()) {
            Log.debug(this.getClass(), "WebViewNewsItemActivity calling fragment onBackPressed");
            ((OnBackPressedListener)frag).onBackPressedInFrag();
        } else {
            Log.debug(this.getClass(), "WebViewNewsItemActivity calling ACTIVITY onBackPressed");
            super.onBackPressed();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed, so it behaves exactly like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
