package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;

/** Abstract class for fragments which show a CMS item.
 *  Subclasses must implement the abstract method getLayoutResId to supply the fragment's layout.
 */
public abstract class NewsItemFragment extends Fragment implements ServerRequest.ServerRequestListener<NewsItemDetails>, ServerRequestTask.ServerRequestTaskListener<NewsItemDetails>
{
    /** Callback interface used to report errors to the host activity. */
    public interface NewsItemFragmentListener
    {
        public void onError(ErrorType type, Exception e);
    }

    private final static String BUNDLE_NEWS_ITEM_SUMMARY = "BUNDLE_NEWS_ITEM_SUMMARY";
    private final static String BUNDLE_NEWS_ITEM_DETAILS = "BUNDLE_NEWS_ITEM_DETAILS";
    private NewsItem mNewsItemSummary;
    private NewsItemDetails mNewsItemDetails;
    private NewsItemFragmentListener mListener;
    String mCmsItemCategory;
    private boolean mDismissable = true;

    /** Whether the fragment may be dismissed. */
    public boolean isDismissable()
    {
        return mDismissable;
    }

    void setDismissable(boolean dismissable)
    {
        this.mDismissable = dismissable;
    }

    /** @return Summary of news item. Call setNewsItemSummary to set. */
    NewsItem getNewsItemSummary()
    {
        return mNewsItemSummary;
    }

    /** Sets the summary of the news item and creates a ServerRequest to download the detailed item in the background. */
    public void setNewsItemSummary(NewsItem newsItem)
    {
        // Only do work if the news item has changed.
        if ( newsItem != null && (this.mNewsItemSummary == null || newsItem.id!=this.mNewsItemSummary.id))
        {
            // A null item, or one with the same id as the current summary, is ignored even if its
            // other fields differ.
            this.mCmsItemCategory = newsItem.category;
            this.mNewsItemSummary = newsItem;
            if (mNewsItemDetails != null && mNewsItemDetails.id != newsItem.id)
                this.mNewsItemDetails = null;

            // Use the news item summary we've passed in to populate the view.
            populateView(getView());

            // Now request the detail for this item if we're not already looking at the details.
            if (mNewsItemDetails==null || mNewsItemDetails.id != newsItem.id)
            {
                ServerRequestTask<NewsItemDetails> task = new ServerRequestTask<>(this);
                // The downloaded details come back through onResult, which calls
                // setNewsItemDetails.
                task.executeInParallel(new ServerRequest<>(newsItem.detail_url, Http.CacheMode.DEFAULT, new JsonParser<>(NewsItemDetails.class), this));
            }
        }
    }


    /** @return Details of a news item. Call setNewsItemDetails to set. */
    NewsItemDetails getNewsItemDetails()
    {
        return mNewsItemDetails;
    }

    /** Sets the details of a news item and refreshes the view. */
    public void setNewsItemDetails(NewsItemDetails newsItem)
    {
        this.mNewsItemDetails = newsItem;

        // Populate the view with this new details.
        populateView(getView());
    }


    // -----------------------------------------------------------
    // Fragment class methods
    // -----------------------------------------------------------
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The host activity must implement NewsItemFragmentListener, or attaching fails with a
            // ClassCastException naming the activity.
            mListener = (NewsItemFragmentListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement NewsItemFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        if(savedInstanceState != null)
        {
            // Details are restored before the summary. setNewsItemSummary then finds details with
            // the same id and skips a new download.
            if(savedInstanceState.containsKey(BUNDLE_NEWS_ITEM_DETAILS))
            {
                NewsItemDetails details = (NewsItemDetails)savedInstanceState.getSerializable(BUNDLE_NEWS_ITEM_DETAILS);
                this.setNewsItemDetails(details);
            }
            if(savedInstanceState.containsKey(BUNDLE_NEWS_ITEM_SUMMARY))
            {
                NewsItem summary = (NewsItem)savedInstanceState.getSerializable(BUNDLE_NEWS_ITEM_SUMMARY);
                this.setNewsItemSummary(summary);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.frag_news_item, menu);

        if (mNewsItemSummary != null && mNewsItemSummary.link_url != null && !mNewsItemSummary.link_url.isEmpty())
        {
            if (menu.findItem(R.id.menu_share) != null)
            {
                // menu_share is only ever made visible here, and only for a summary with a
                // non-empty link_url.
                menu.findItem(R.id.menu_share).setVisible(true);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_share)
        {
            share();
        }

        return super.onOptionsItemSelected(item);
    }

    /** Share the article contained in this fragment */
    void share()
    {
        // Details are preferred over the summary. With neither set, nothing is shared.
        if(mNewsItemDetails != null)
            ShareHelper.share(mNewsItemDetails, this.getActivity());
        else if(mNewsItemSummary != null)
            ShareHelper.share(mNewsItemSummary, this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(this.getLayoutResId(), container, false);

        // Setters called before the view exists only store data, and populateView(getView()) is a
        // no-op then. This call shows whatever was stored.
        populateView(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Both items are stored as Serializable and read back in onCreate.
        if(mNewsItemSummary != null)
            outState.putSerializable(BUNDLE_NEWS_ITEM_SUMMARY, mNewsItemSummary);

        if(mNewsItemDetails != null)
            outState.putSerializable(BUNDLE_NEWS_ITEM_DETAILS, mNewsItemDetails);

        super.onSaveInstanceState(outState);
    }

    // -----------------------------------------------------------
    // Callback methods
    // -----------------------------------------------------------

    @Override
    public void onRequestStarted(ServerRequest<NewsItemDetails> serverRequest)
    {}

    @Override
    public void onError(ServerRequest<NewsItemDetails> serverRequest, ErrorType errorType, Exception e)
    {
        this.onError(errorType, e);
    }

    void onError(ErrorType type, Exception e)
    {
        // Notify the listener of the error.
        mListener.onError(type, e);
    }

    @Override
    public void onCancelled(ServerRequest<NewsItemDetails> serverRequest)
    {}

    @Override
    public void onRequestFinished(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails param, boolean success)
    {

    }

    @Override
    public void onResult(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails result)
    {
        if (result != null && mNewsItemSummary != null && result.id != mNewsItemSummary.id)
            return;
        this.setNewsItemDetails(result);
    }


    // -----------------------------------------------------------
    // Abstract methods
    // -----------------------------------------------------------

    /** Override in subclasses so we know what R.layout ID to use. */
    protected abstract int getLayoutResId();


    // -----------------------------------------------------------
    // Utility methods
    // -----------------------------------------------------------


    /** Populate the view with all the data fields OR if there is no details data, just the summary data.
     *  View will not be passed in if it's not yet ready / inflated, so check for null. */
    private void populateView(View view)
    {
        // With details present they always win. The summary is only drawn while no details exist.
        if (view!=null)
        {
            // Populate the view with the details if we have them
            if (mNewsItemDetails != null)
            {
                // Make sure we use any cached image data we may have.
                if(mNewsItemSummary != null && mNewsItemSummary.cached_image_url != null)
                    mNewsItemDetails.cached_image_url = mNewsItemSummary.cached_image_url;

                this.populateViewDetails(view, mNewsItemDetails);
            }
            else if (mNewsItemSummary != null)
            {
                this.populateViewSummary(view, mNewsItemSummary);
            }
        }
    }

    /** Override in subclasses to populate the view's data fields with the detailed data from NewsItemDetails */
    void populateViewDetails(View view, NewsItemDetails newsItem)
    {
        this.populateViewCommon(view, newsItem);
    }

    /** Override in subclasses to populate the view's data fields with the summary data from NewsItem */
    void populateViewSummary(View view, NewsItem newsItem)
    {
        this.populateViewCommon(view, newsItem);
    }

    /** Override in subclasses to populate the view's data fields with common data from NewsItem or NewsItemDetails */
    void populateViewCommon(View view, NewsItemBase newsItem) {}

    /** Sets the date TextView */
    void setDateText(View view, String date, boolean newItem)
    {
        TextView dateTextView = (TextView) view.findViewById(R.id.card_date);
        Resources resources = this.getResources();

        if (resources != null)
        {
            dateTextView.setBackgroundResource(newItem ? R.drawable.datestamp_new : R.drawable.datestamp_read);
            dateTextView.setTextColor(newItem ? resources.getColor(R.color.card_news_date_text_new) : resources.getColor(R.color.card_news_date_text_read));
        }

        if(dateTextView != null && date != null)
        {
            // Double-line mode turns every space into a newline, e.g. "5 mins" becomes "5\nmins".
            if(date.contains(" ") && Config.getInstance().getConfigJson().latestItemDateDoubleline)
                date = date.replace(" ", "\n");

            dateTextView.setText(date);
        }
    }

    void setDateTextAppendingAgo(View view, String date, boolean newItem)
    {
        // The "ago" string is appended only to a single-word date, e.g. "5m" becomes "5m " plus
        // stringAgo. "5 mins" is left unchanged.
        if (NewsItemFragment.getIndexOfSpacer(date)==-1)
        {
            date += " " + StringsConfig.getInstance().getJson().stringAgo;
        }

        // Done before setDateText as well. The second replace there finds no spaces left, so the
        // result is the same.
        if(date.contains(" ") && Config.getInstance().getConfigJson().latestItemDateDoubleline)
            date = date.replace(" ", "\n");

        this.setDateText(view, date, newItem);
    }

    /** If the text contains a space or a newline, return the index for that at that point (whichever comes first). */
    public static int getIndexOfSpacer(String txt)
    {
        int idx = txt.indexOf(" ");
        int idxnl = txt.indexOf("\n");
        boolean hasSpace = (idx > -1);
        boolean hasNewLine = (idxnl > -1);
        if (hasSpace && hasNewLine)
        {
            idx = idx < idxnl ? idx : idxnl;
        }
        else if (hasSpace && !hasNewLine)
        {
            // idx already points at the space
        }
        else if (!hasSpace && hasNewLine)
        {
            idx = idxnl;
        }
        else // !hasSpace && !hasNewLine
        {
            idx = -1;
        }
        return idx;
    }
}
