/*
 * Shows a grid of Instagram images for one feed URL, with optional filter tabs, a follow button
 * for the current contestant and a banner ad slot. The feed URL is set by setContestantJson, a
 * filter tap or setFeedUrl. refreshFeedData then starts a parallel ServerRequestTask, and the
 * request reports back through onRequestStarted, onResult, onError and onCancelled, which show or
 * hide the loading layout. onResult stores the parsed feed in mFeedData on the UI thread and gives
 * the adapter only the standard images, so grid taps must map positions back through that same
 * filter. Ad flags set before the view exists are stored and applied once onCreateView has
 * inflated the banner view.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.parsers.InstagramParser;
import com.drarivex.contentbase.engine.requests.InstagramRequest;
import com.drarivex.contentbase.engine.types.InstagramJson;
import com.drarivex.contentbase.ui.activities.InstagramDetailActivity;
import com.drarivex.contentbase.ui.adapters.InstagramAdapter;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.TabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers as both the request listener and the task listener. Only the request callbacks do any
 * work.
 */
public class InstagramFragment extends TabFragment implements ServerRequest.ServerRequestListener<InstagramJson>, ServerRequestTask.ServerRequestTaskListener<InstagramJson>
{
    private GridView mGridView;
    private LinearLayout mLoadingLayout;
    private InstagramAdapter mAdapter;
    /**
     * Replaced as a whole by each onResult and null until the first result, so the tap handler
     * checks it before use.
     */
    private InstagramJson mFeedData;
    /**
     * Starts empty rather than null, so onCreateView can use isEmpty to decide whether a URL was
     * set before the view existed.
     */
    private String mBaseFeedUrl;
    /**
     * Read by the follow button, openInstagramProfile and checkToHideTopPadding. While it is null,
     * taps on the follow button do nothing.
     */
    private ContestantJson mCurrentContestant;
    private FrameLayout mTopPadding;
    /**
     * Null until onCreateView inflates li_advert. Until then the ad setters only record their
     * flags.
     */
    private View mBannerAdView = null;
    /**
     * Kept true until a banner view exists, so a refresh requested early is replayed in
     * onCreateView.
     */
    private boolean mRefreshBannerAd = false;
    private boolean mShouldShowAdvert = false;
    private BannerAdRequestListener mBannerAdRequestListener = null;

    private HorizontalScrollView mFilterScrollView;
    private LinearLayout mFiltersContainer;
    /**
     * Holds one view per configured filter in config order, so index 0 matches filters[0]. It is
     * only created in the branch of setupFilters that builds the tabs.
     */
    private List<View> mFilterViews;

    public InstagramFragment()
    {
        super();

        mGridView = null;
        mLoadingLayout = null;
        mAdapter = null;
        mTopPadding = null;
        mFeedData = null;
        // An empty URL means no feed has been chosen yet.
        mBaseFeedUrl = "";
        mCurrentContestant = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When the base class gives no view, no fields are bound and null is returned.
        if(view == null)
        {
            view = null;
        }
        else
        {
            mLoadingLayout = (LinearLayout)view.findViewById(R.id.loading);
            StringsConfig.setTextViewText(view, R.id.instagram_login_label, StringsConfig.getInstance().getJson().stringFollowOnInstagram);

            // Created before the grid lookup so the grid has an adapter to bind.
            mAdapter = new InstagramAdapter(getActivity());

            mTopPadding = (FrameLayout)view.findViewById(R.id.layout_top_padding);
            // Covers a contestant set before the view existed. setContestantJson handles
            // contestants set later.
            checkToHideTopPadding();

            mFilterScrollView = (HorizontalScrollView)view.findViewById(R.id.filters_scrollview);
            mFiltersContainer = (LinearLayout)view.findViewById(R.id.filters_container);

            mGridView = (GridView)view.findViewById(R.id.instagram_grid);
            if(mGridView != null)
            {
                mGridView.setAdapter(mAdapter);
                // The column count comes from an integer resource, so it can differ between device
                // configurations.
                int columns = view.getResources().getInteger(R.integer.instagram_columns);
                mGridView.setNumColumns(columns);

                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        // Grid position i is the i-th item with a standard image, as the grid
                        // shows only those. The bounds check drops taps outside the current data.
                        if(mFeedData != null && mFeedData.data != null && i > -1 && i < mFeedData.data.length)
                        {
                            int shown = -1;
                            for (InstagramJson.FeedItem item : mFeedData.data)
                            {
                                // The && skips the increment for items without an image. For data
                                // [img, none, img], a tap at i=1 passes item 0 (shown=0), skips
                                // item 1, and launches item 2 (shown=1).
                                if (item.getStandardImage() != null && ++shown == i)
                                {
                                    InstagramDetailActivity.launch(getActivity(), item);
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            LinearLayout instagramFollowButton = (LinearLayout)view.findViewById(R.id.instagram_button);
            if(instagramFollowButton != null)
            {
                instagramFollowButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The tap is ignored unless a contestant with data and a non-empty follow
                        // username is set.
                        if(mCurrentContestant != null && mCurrentContestant.data != null)
                        {
                            if(mCurrentContestant.data.instagram_follow_username != null && !mCurrentContestant.data.instagram_follow_username.isEmpty())
                            {
                                openInstagramProfile(mCurrentContestant.data.instagram_follow_username);
                            }
                        }
                    }
                });
            }

            // Fetches a URL chosen before the view was created.
            if(!mBaseFeedUrl.isEmpty())
            {
                refreshFeedData();
            }

            // When filters exist, setupFilters selects one and fetches that filter's URL,
            // replacing mBaseFeedUrl.
            if(mFiltersContainer != null && mFilterScrollView != null)
            {
                setupFilters();
            }

            FrameLayout banner_ad_container = (FrameLayout) view.findViewById(R.id.layout_banner_ad_container);

            if (banner_ad_container != null)
            {
                mBannerAdView = inflater.inflate(R.layout.li_advert, banner_ad_container, false);
                banner_ad_container.addView(mBannerAdView);

                // Visibility is replayed before refresh because the refresh path only requests an
                // ad while mShouldShowAdvert is true.
                setShouldShowAdvert(mShouldShowAdvert);
                setRefreshBannerAd(mRefreshBannerAd);
            }
        }

        return view;
    }

    public void setBannerAdRequestListener(BannerAdRequestListener listener)
    {
        mBannerAdRequestListener = listener;
    }

    /**
     * An ad is requested only when refresh is true, the advert is shown, and both a banner view
     * and a listener exist. The config type is matched without regard to case against "flurry",
     * "webview" or "image". Any other type requests nothing.
     */
    public void setRefreshBannerAd(boolean refresh)
    {
        mRefreshBannerAd = refresh;

        if(mRefreshBannerAd)
        {
            if (mShouldShowAdvert && mBannerAdView != null) {
                ConfigJson config = Config.getInstance().getConfigJson();
                // Read from Config on every call, so a changed config applies to the next refresh.
                String bannerAdType = config.bannerAdUrls.bannerAdSocialView.type;

                if(mBannerAdView != null && mBannerAdRequestListener != null)
                {
                    if(bannerAdType.equalsIgnoreCase("flurry"))
                    {
                        FrameLayout banner_container = (FrameLayout)mBannerAdView.findViewById(R.id.banner);
                        if(banner_container != null) {
                            mBannerAdRequestListener.bannerAdFlurryRequested(banner_container);
                            // Cleared only after the listener was actually asked for an ad.
                            mRefreshBannerAd = false;
                        }
                    }
                    else if(bannerAdType.equalsIgnoreCase("webview"))
                    {
                        WebView banner_container = (WebView)mBannerAdView.findViewById(R.id.banner_webview);
                        if(banner_container != null) {
                            mBannerAdRequestListener.bannerAdWebViewRequested(banner_container);
                            mRefreshBannerAd = false;

                            if(getActivity() != null)
                            {
                                // Set after the request so the web banner shows no background of
                                // its own.
                                banner_container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                            }
                        }
                    }
                    else if(bannerAdType.equalsIgnoreCase("image"))
                    {
                        ImageView banner_container = (ImageView)mBannerAdView.findViewById(R.id.banner_image);
                        if(banner_container != null) {
                            mBannerAdRequestListener.bannerAdRequested(banner_container);
                            mRefreshBannerAd = false;

                            banner_container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The link is read from Config at tap time, not when the
                                    // listener was attached.
                                    Utils.showPopupLink(getActivity(), Config.getInstance().getConfigJson().bannerAdUrls.bannerAdSocialView.adlink);
                                }
                            });
                        }
                    }
                }

            }

            // Cleared once a banner view exists, including when no ad was requested, so each
            // true call causes at most one ad request. Before that it is kept for the replay in
            // onCreateView.
            if(mBannerAdView != null)
            {
                mRefreshBannerAd = false;
            }
        }
    }

    public void setShouldShowAdvert(boolean shouldShowAdvert)
    {
        // Logs every call, even when no banner view exists yet.
        Log.debug(InstagramFragment.class, shouldShowAdvert ? "Advert banner visible" : "Advert banner hidden");

        mShouldShowAdvert = shouldShowAdvert;
        if(mBannerAdView != null)
        {
            if (mShouldShowAdvert)
            {
                mBannerAdView.setVisibility(View.VISIBLE);
            }
            else
            {
                mBannerAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one tab per configured filter and restores the tag saved under PREFS_LATEST_FILTER.
     * For tags [a, b, c] with "b" saved, b is selected and fetched. With "z" saved, nothing
     * matches in the loop, so the first filter is selected, fetched and saved.
     */
    private void setupFilters()
    {
        final ConfigJson.InstagramFilter[] filters = Config.getInstance().getConfigJson().getInstagramFilters();

        if (filters !=null && filters.length > 0 && getActivity()!=null && !getActivity().isFinishing())
        {
            mFilterViews = new ArrayList<View>();

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Activity-private preferences, so the saved filter is kept per activity.
            final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

            boolean tabSelected = false;

            for (int i = 0; i < filters.length; i++)
            {
                // Inflated with attachToRoot false and then added explicitly, so each view can
                // also be kept in mFilterViews.
                View inflatedLayout = inflater.inflate(R.layout.category_tab_custom, mFiltersContainer, false);
                mFilterViews.add(inflatedLayout);
                TextView tv = (TextView) inflatedLayout.findViewById(R.id.customCategoryTabLabel);
                if (tv != null)
                {
                    tv.setText(filters[i].name);
                }

                mFiltersContainer.addView(inflatedLayout);

                final ConfigJson.InstagramFilter filter = filters[i];

                inflatedLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onFilterClicked(filter);
                        // Runs after onFilterClicked, whose deselectFilters would otherwise clear
                        // this selection.
                        view.setSelected(true);
                        prefs.edit().putString("PREFS_LATEST_FILTER", filter.tag).apply();
                    }
                });

                if (!tabSelected)
                {
                    //Check if this is the favourite, if so activate it here.
                    String fav = prefs.getString("PREFS_LATEST_FILTER", null);
                    // Only the first match is applied because tabSelected stops further checks.
                    // deselectFilters at this point only clears the tabs added so far, and later
                    // tabs start unselected.
                    if (fav!=null && fav.equals(filter.tag))
                    {
                        onFilterClicked(filter);
                        inflatedLayout.setSelected(true);
                        tabSelected = true;
                    }

                }

            }

            // Fallback when no saved tag matched, which includes the first run with nothing saved.
            if (!tabSelected && filters[0]!=null)
            {
                onFilterClicked(filters[0]);
                View v = mFilterViews.get(0);
                if (v!=null)
                {
                    v.setSelected(true);
                }
                prefs.edit().putString("PREFS_LATEST_FILTER", filters[0].tag).apply();
            }
        }
        else
        {
            // The filter bar is hidden when there are no filters or the activity is gone or
            // finishing.
            if (mFiltersContainer!=null)
            {
                mFiltersContainer.setVisibility(View.GONE);
            }
            if (mFilterScrollView!=null)
            {
                mFilterScrollView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Order matters: deselect every tab, switch the feed URL, then fetch. The caller marks its own
     * tab selected afterwards.
     */
    private void onFilterClicked(ConfigJson.InstagramFilter filter)
    {
        deselectFilters();
        setFeedUrl(filter.url);
        refreshFeedData();
    }

    private void deselectFilters()
    {
        for (View view: mFilterViews)
        {
            view.setSelected(false);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.tab_instagram;
    }

    private void openInstagramProfile(String userId)
    {
        // The "_u/" form with the package set targets the Instagram app. If no activity can handle
        // it, the plain profile URL is opened without a package.
        Uri uri = Uri.parse("http://instagram.com/_u/" + userId);
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        likeIng.setPackage("com.instagram.android");

        // Logged before any launch attempt. If instagram_follow does not parse as a long, the
        // tap is not logged.
        try
        {
            // The caller has already checked that mCurrentContestant and its data are non-null.
            AppAnalytics.getInstance().contestantsTappedInstagramFollow(mCurrentContestant.id,
                    Long.parseLong(mCurrentContestant.data.instagram_follow),
                    mCurrentContestant.name);
        }
        catch (NumberFormatException nfe)
        {
            Log.debug(InstagramFragment.class, "Instagram follow id is not a number");
        }

        try
        {
            startActivity(likeIng);
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + userId)));
        }
    }

    /**
     * Only ever hides the padding and never makes it visible again, even if the contestant is
     * later cleared.
     */
    private void checkToHideTopPadding()
    {
        if(mCurrentContestant != null && mCurrentContestant.data != null && mTopPadding != null)
        {
            mTopPadding.setVisibility(View.GONE);
        }
    }

    public void setFeedUrl(String url)
    {
        mBaseFeedUrl = url;
    }

    /**
     * Fetches whatever mBaseFeedUrl holds at the time of the call, even an empty string. Each call
     * starts a new task.
     */
    private void refreshFeedData()
    {
        ServerRequestTask<InstagramJson> task = new ServerRequestTask<>(this);
        task.executeInParallel(new InstagramRequest(mBaseFeedUrl, Http.CacheMode.DEFAULT, new InstagramParser(InstagramJson.class), this));
    }

    /**
     * Builds the feed URL by passing the contestant's instagram_display through the config's
     * instagramPhotoFeed format. Without an instagram_display the previous URL is kept, and the
     * refresh runs in both cases.
     */
    public void setContestantJson(ContestantJson selectedContestant)
    {
        mCurrentContestant = selectedContestant;
        checkToHideTopPadding();

        if(mCurrentContestant != null && mCurrentContestant.data != null && mCurrentContestant.data.instagram_display != null &&!mCurrentContestant.data.instagram_display.isEmpty())
            setFeedUrl(String.format(Config.getInstance().getConfigJson().instagramPhotoFeed, mCurrentContestant.data.instagram_display));

        refreshFeedData();
    }

    @Override
    public void onRequestStarted(ServerRequest<InstagramJson> serverRequest)
    {
        if(mLoadingLayout != null)
        {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResult(ServerRequest<InstagramJson> serverRequest, final InstagramJson result)
    {
        // A result that arrives after the fragment has detached is dropped.
        if (getActivity()!=null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mFeedData = result;
                    // Passes only the standard images, which is why the grid tap handler skips
                    // items without one when mapping positions.
                    mAdapter.setImages(mFeedData.getAllStandardImages());

                    if(mLoadingLayout != null)
                    {
                        mLoadingLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestFinished(ServerRequest<InstagramJson> serverRequest, InstagramJson result, boolean success)
    {
        // result of ServerRequestTask. Not interested in this.
    }

    @Override
    public void onError(ServerRequest<InstagramJson> serverRequest, ErrorType type, Exception e)
    {
        // On error only the loading layout is hidden, so the grid keeps showing the previous feed.
        if(mLoadingLayout != null)
        {
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancelled(ServerRequest<InstagramJson> serverRequest)
    {
        if(mLoadingLayout != null)
        {
            mLoadingLayout.setVisibility(View.GONE);
        }
    }
}
