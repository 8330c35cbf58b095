/*
 * Base for news item screens that each host one NewsItemFragment. The static launchers put either
 * a summary NewsItem or a full NewsItemDetails into the intent, optionally with extra keys, and
 * start the chosen subclass, either plainly or for a result. On first creation, onCreate inflates
 * the subclass layout, finds the fragment by the subclass id and gives it whichever of the two
 * objects the intent holds. Up, and any server error reported through the fragment listener, close
 * the activity.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public abstract class NewsItemActivity extends SponsoredAnalyticsActivity
                                       implements NewsItemFragment.NewsItemFragmentListener {

    /**
     * Two separate keys let onCreate tell a summary from full details. An intent may carry either
     * one, and if both are present both are forwarded.
     */
    private static final String EXTRA_NEWS_ITEM_SUMMARY = "EXTRA_NEWS_ITEM_SUMMARY";
    private static final String EXTRA_NEWS_ITEM_DETAILS = "EXTRA_NEWS_ITEM_DETAILS";

    static void launch(Context context, NewsItem newsItem, Class<? extends NewsItemActivity> clazz) {
        launch(context, newsItem, clazz, null);
    }

    /**
     * Extra params are merged after the item, so their keys must differ from the two item keys or
     * they overwrite the item.
     */
    static void launch(Context context, NewsItem newsItem, Class<? extends NewsItemActivity> clazz, Bundle extraParams) {
        Intent i = new Intent(context, clazz);
        i.putExtra(EXTRA_NEWS_ITEM_SUMMARY, newsItem);
        if (extraParams != null) {
            i.putExtras(extraParams);
        }
        context.startActivity(i);
    }

    /**
     * Result variant: the caller's onActivityResult receives requestCode once the launched screen
     * finishes.
     */
    static void launchForResult(Activity fromActivity, NewsItem newsItem, Class<? extends NewsItemActivity> clazz, int requestCode, Bundle extraParams) {
        Intent i = new Intent(fromActivity, clazz);
        i.putExtra(EXTRA_NEWS_ITEM_SUMMARY, newsItem);
        if (extraParams != null) {
            i.putExtras(extraParams);
        }
        fromActivity.startActivityForResult(i, requestCode);
    }

    static void launchForResult(Activity fromActivity, NewsItem newsItem, Class<? extends NewsItemActivity> clazz, int requestCode) {
        launchForResult(fromActivity, newsItem, clazz, requestCode, null);
    }

    protected static void launch(Context context, NewsItemDetails newsItemDetails, Class<? extends NewsItemActivity> clazz) {
        launch(context, newsItemDetails, clazz, null);
    }

    static void launch(Context context, NewsItemDetails newsItemDetails, Class<? extends NewsItemActivity> clazz, Bundle extraParams) {
        Intent i = new Intent(context, clazz);
        i.putExtra(EXTRA_NEWS_ITEM_DETAILS, newsItemDetails);
        if (extraParams != null) {
            i.putExtras(extraParams);
        }
        context.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass layout must contain a fragment with the id from getFragmentId, and that
        // fragment must be a NewsItemFragment because onCreate casts it.
        setContentView(getLayoutResId());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // Extras are handed over only on first creation; after a recreation the fragment is not
        // given the item again.
        if (savedInstanceState == null) {
            NewsItemFragment fragment = (NewsItemFragment)getSupportFragmentManager().findFragmentById(getFragmentId());
            NewsItem newsItemSummary = (NewsItem)getIntent().getSerializableExtra(EXTRA_NEWS_ITEM_SUMMARY);
            if (newsItemSummary != null) {
                fragment.setNewsItemSummary(newsItemSummary);
            }
            NewsItemDetails newsItemDetails = (NewsItemDetails)getIntent().getSerializableExtra(EXTRA_NEWS_ITEM_DETAILS);
            if (newsItemDetails != null) {
                fragment.setNewsItemDetails(newsItemDetails);
            }
        }
    }

    protected abstract int getLayoutResId();

    protected abstract int getFragmentId();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any server error type ends the screen, and the exception is not inspected.
     */
    @Override
    public void onError(ServerRequest.ServerRequestListener.ErrorType type, Exception e) {
        finish();
    }
}
