/*
 * Shows one category's news feed as a paged grid inside a pager, fetches its pages from the
 * server, and opens the right detail screen when an item is tapped. doServerRefresh clears the
 * adapter, builds the first page URL from the category's feed URL and starts a request. The
 * request callbacks fill the adapter and record the next URL and the item counts, which the scroll
 * listener reads to fetch further pages as the user nears the end. onStart refreshes when nothing
 * is loaded, or when the configured interval has passed since the saved refresh time. In
 * contestant mode the category is switched to the one titled with the configured video type
 * string, and requests are filtered by the selected contestant's video tag.
 */
package com.drarivex.contentbase.ui.material;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.parsers.NewsItemPageParser;
import com.drarivex.contentbase.engine.requests.NewsItemPageRequest;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.engine.types.NewsItemPageJson;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity;
import com.drarivex.contentbase.ui.activities.VideoDetailNewsItemActivity;
import com.drarivex.contentbase.ui.activities.VideoNewsItemActivity;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.contentbase.ui.material.ViewHolders.AdvertCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NewsCardHolder;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.Category;
import com.drarivex.shared.engine.types.CategoryLocal;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.activities.MainActivityBase;

import java.util.Date;
import java.util.List;

/**
 * The fragment is its own item click listener and the listener for both the page request and its
 * task, so every request callback arrives here.
 */
public class CategoryMaterialFragment extends Fragment implements NewsCardHolder.OnNewsItemClickListener,
        ServerRequest.ServerRequestListener<NewsItemPageJson>,
        ServerRequestTask.ServerRequestTaskListener<NewsItemPageJson> {

    /**
     * Argument key for the contestant flag. onCreate reads it with a default of false when the
     * arguments or the key are absent.
     */
    public static final String EXTRA_ENABLE_CONTESTANT_MODE = "EXTRA_CONTESTANT_MODE";

    private Category mCategory;

    /**
     * Scroll distance in pixels beyond which a scroll stop collapses the host toolbar. onCreate
     * computes it as header padding minus tab bar height minus action bar height; for example 200
     * - 48 - 56 gives 96.
     */
    private int mMinScrollY;

    /**
     * Set true in onRequestStarted and false in onRequestFinished; the swipe handler ignores pulls
     * while it is true.
     */
    private Boolean mRefreshing = false;
    /**
     * Starts true until onResume. It decides whether errors touch the host activity and whether a
     * result resets the store's new-item count.
     */
    private Boolean mPaused = true;

    private NewsAdapter mNewsAdapter = null;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mNewsGrid = null;

    private GridLayoutManager mLayoutManager = null;

    /**
     * Stops the scroll listener from starting a second page request while one is running;
     * onRequestFinished clears it.
     */
    private boolean mPageRequestInFlight = false;
    private ProgressBar mNewPageProgress;

    /**
     * Total reported by the server's count field, which the scroll listener compares against.
     */
    private int mTotalNewsItemsInFeed;
    /**
     * Running sum of result lengths since the last refresh. doServerRefresh zeroes it together
     * with the feed total.
     */
    private int mTotalNewsItemsRead;
    /**
     * URL of the next page to fetch; it becomes null when the server reports no next page.
     */
    private String mNextUrl;
    private OnFragmentInteractionListener mListener;
    /**
     * Mirrors the pager's visibility hint, which can arrive before the view exists, so
     * onViewCreated passes it on to the adapter.
     */
    private boolean mIsVisibleToUser;

    private boolean mContestantVideoMode = false;
    private ContestantJson mSelectedContestant = null;

    public CategoryMaterialFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param isContestantView Whether or not this fragment is in "Contestant Video Mode".
     * @return A new instance of fragment CategoryMaterialFragment.
     */
    public static CategoryMaterialFragment newInstance(Boolean isContestantView) {
        CategoryMaterialFragment fragment = new CategoryMaterialFragment();
        // The flag goes into the arguments rather than a field, so the framework keeps it when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_ENABLE_CONTESTANT_MODE, isContestantView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mContestantVideoMode = getArguments().getBoolean(EXTRA_ENABLE_CONTESTANT_MODE, false);
        }

        final Resources res = AppContextProvider.getContext().getResources();
        // The action bar height is read from the application context's theme and defaults to 0
        // when the attribute is unset. The TypedArray must be recycled after reading.
        TypedArray styledAttributes = AppContextProvider.getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        mMinScrollY = res.getDimensionPixelSize(R.dimen.padding_header_height)
                - res.getDimensionPixelSize(R.dimen.tab_bar_height)
                - actionBarSize;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNewPageProgress = (ProgressBar) view.findViewById(R.id.new_page_progress);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh_category_view);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pulls are ignored while a request runs, so repeated pulls don't stack
                    // requests.
                    if (!isRefreshing()) {
                        doServerRefresh();
                        refreshAdvert();
                    }
                }
            });
            mSwipeRefreshLayout.setColorSchemeResources(
                    R.color.highlight_text,
                    R.color.highlight_text_inactive);
            // Outside contestant mode the spinner starts at swipe_start_offset and travels to that
            // offset plus swipe_end_offset.
            if (!mContestantVideoMode) {
                mSwipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(
                        R.dimen.swipe_start_offset), getResources().getDimensionPixelSize(
                        R.dimen.swipe_start_offset) + getResources().getDimensionPixelSize(
                        R.dimen.swipe_end_offset));
            }

        }

        mNewsGrid = (RecyclerView) view.findViewById(R.id.category_recycler_view);
        if (mNewsGrid != null) {
            // Only tablets outside contestant mode get the configured column count; every other
            // case uses a single column.
            if (Utils.isTablet() && !mContestantVideoMode)
                mLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(
                        R.integer.latest_grid_number_of_columns));
            else
                mLayoutManager = new GridLayoutManager(getActivity(), 1);

            mNewsGrid.setLayoutManager(mLayoutManager);
            mNewsAdapter = new NewsAdapter(this, this, mContestantVideoMode);
            // Passes on any visibility hint received before the view was created.
            mNewsAdapter.setIsVisible(mIsVisibleToUser);
            mNewsGrid.setAdapter(mNewsAdapter);
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Regular news cards always take one column. The listed row types fill the row
                    // only when the grid has more than one column.
                    int spanCount = 1;
                    NewsAdapter.NewsViewType newsViewType = mNewsAdapter.getNewsViewType(position);
                    switch (newsViewType) {
                        case LOADING:
                        case NO_ITEMS:
                        case PADDING_HEADER:
                        case NEXT_SHOW:
                        case ADVERT:
                            // Full-width rows span every column on tablets
                            if (Utils.isTablet() && !mContestantVideoMode)
                                spanCount = getResources().getInteger(R.integer.latest_grid_number_of_columns);
                            break;
                        default:
                            break;
                    }
                    return spanCount;
                }
            });
            mNewsGrid.setOnScrollListener(new RecyclerView.OnScrollListener() {

                // Accumulates vertical scroll for the listener's lifetime and is never reset, so
                // once it passes mMinScrollY it stays past it.
                private int totalYScroll = 0;
                boolean expanded = true;//The Activity starts with the toolbar expanded.

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalYScroll += dy;
                    if (!mPageRequestInFlight) {
                        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                        // A page is requested once the last visible position reaches the number of
                        // items read, provided the feed has more. With 20 read of 50, reaching
                        // position 20 fetches the next page. Right after a refresh both counts are
                        // 0, so nothing is requested until the first result arrives.
                        if (lastVisibleItem >= mTotalNewsItemsRead && mTotalNewsItemsRead < mTotalNewsItemsInFeed) {
                            mPageRequestInFlight = true;
                            if (mNewPageProgress != null)
                                mNewPageProgress.setVisibility(View.VISIBLE);
                            getNextNewsItemPage();
                        }

                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    // A first fully visible position of 0 or 1 counts as being at the top, which
                    // expands the toolbar if it is collapsed. NO_POSITION is excluded because an
                    // empty grid reports it.
                    if (firstVisiblePosition < 2 && firstVisiblePosition != RecyclerView.NO_POSITION) {
                        // not a scroll (moving several rows)
                        // but a jump to the beginning of the RecyclerView
                        if (!expanded && !mContestantVideoMode) {
                            Log.debug(CategoryMaterialFragment.class, "Expanding toolbar due to first visible position ="
                                    + firstVisiblePosition);
                            MainActivityBase.sInstance.expandToolbar();
                            expanded = true;
                        }
                    } else if (totalYScroll > mMinScrollY && expanded && !mContestantVideoMode) {
                        Log.debug(CategoryMaterialFragment.class, "Collapsing toolbar due to totalYScroll =" + totalYScroll);
                        MainActivityBase.sInstance.collapseToolbar();
                        expanded = false;
                    }
                }
            });
        }
    }

    public RecyclerView getNewsGrid() {
        return mNewsGrid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Public and non-final, so a subclass can supply a different layout for onCreateView.
     */
    public int getLayoutId() {
        return R.layout.frag_category_material;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interaction interface; otherwise attaching
            // fails with a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(NewsItem newsItem) {

        // Picks the screen by item type; types not listed here do nothing.
        switch (newsItem.type) {
            case NewsItemBase.TYPE_ARTICLE: {
                ArticleNewsItemActivity.launch(getActivity(), newsItem);
            }
            break;
            case NewsItemBase.TYPE_GALLERY:
                GalleryNewsItemGridActivity.launch(getActivity(), newsItem);
                break;
            case NewsItemBase.TYPE_VIDEO:

                // Tablets open the video detail screen. Phones start the player for a result
                // unless interstitial ads are enabled and set as preroll, in which case nothing is
                // launched from here.
                if (Utils.isTablet()) {
                    VideoDetailNewsItemActivity.launch(getActivity(), newsItem);
                } else {
                    if (Config.getInstance().getConfigJson().interstitialAdAndroidEnabled
                            && Config.getInstance().getConfigJson().interstitialAdPreroll) {
                        // If ad enabled and set to be played before video then don't launch video
                    } else {
                        // The request code lets the host activity react when playback ends.
                        VideoNewsItemActivity.launchForResult(getActivity(), newsItem, MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE);
                    }
                }

                break;

            case NewsItemBase.TYPE_WEBVIEW:
                WebviewNewsItemActivity.launch(getActivity(), newsItem);
                break;
        }
    }

    public boolean isFragmentVisibleInPager() {
        return mIsVisibleToUser;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts an analytics view that onPause ends with the same kind of call. An empty title is
        // sent when the category or its title is missing.
        if (mContestantVideoMode)
            AppAnalytics.getInstance().startContestantsVideoView();
        else {
            String title = "";
            if (mCategory != null && mCategory.getTitle() != null && !mCategory.getTitle().isEmpty())
                title = mCategory.getTitle();
            AppAnalytics.getInstance().startLatestCategory(title);
        }
        mPaused = false;
    }

    @Override
    public void onPause() {
        if (mContestantVideoMode)
            AppAnalytics.getInstance().endContestantsVideoView();
        else {
            String title = "";
            if (mCategory != null && mCategory.getTitle() != null && !mCategory.getTitle().isEmpty())
                title = mCategory.getTitle();
            AppAnalytics.getInstance().endLatestCategory(title);
            mPaused = true;
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // With an adapter that holds no items, the fragment always refreshes. Otherwise it
        // refreshes only when more time than the configured interval has passed since the saved
        // refresh time; for example, 5 minutes is 300000 ms. The fallback of -9999999 makes the
        // first check pass. The preference key is shared by every instance, so a refresh in one
        // category restarts the interval for all of them.
        if (mNewsAdapter != null && mNewsAdapter.getNewsItemCount() == 0) {
            // Nothing loaded yet.
            doServerRefresh();
        } else {
            long ms_of_last_refresh = GameUtils.getLongPref("ms_of_last_latest_refresh", -9999999L);
            Date dateNow = new Date();
            long ms_of_now = dateNow.getTime();
            long ms_interval = ms_of_now - ms_of_last_refresh;
            long timeBetweenInMS = SharedConfig.getInstance().getSharedConfigJson().minutesBetweenLatestRefresh * 60 * 1000;
            if (ms_interval > timeBetweenInMS) {
                doServerRefresh();
            }
        }
        // The advert is reloaded only while this page is visible in the pager.
        if (mIsVisibleToUser)
            refreshAdvert();

    }


    private void doServerRefresh() {
        // Before doing any work make sure we are in the correct mode.
        String content_type_video = StringsConfig.getInstance().getJson().stringTypeVideo;
        // In contestant mode, when the current category is missing or is not the video category,
        // the method searches the configured categories for a title matching the video type
        // string. The local fallback category, built from that string and the cmsListAll URL, is
        // used only when no category was set before.
        if (mContestantVideoMode && (mCategory == null || !mCategory.getTitle().contentEquals(content_type_video))) {
        /*
        If in Contestant video mode then we need to make sure that the correct Category is set.
         */
            List<Category> mCategoriesList = Config.getInstance().getAllCategories();
            for (Category cat : mCategoriesList) {
                if (cat.getTitle().contentEquals(content_type_video)) {
                    setCategory(cat);
                    break;
                }
            }
            if (mCategory == null) {
                // couldn't find the video category in list
                CategoryLocal category = new CategoryLocal(StringsConfig.getInstance().getJson().stringTypeVideo,
                        Config.getInstance().getConfigJson().cmsListAll);
                setCategory(category);
            }
        }
        if (mCategory != null) {
            if (mNewsAdapter != null)
                mNewsAdapter.emptyAllNewsItems();
            mTotalNewsItemsInFeed = 0;
            mTotalNewsItemsRead = 0;
            // The category's feed URL is used as a format pattern whose argument is the
            // per-request item count from NewsItemStateStore.
            mNextUrl = String.format(mCategory.getDataFeedUrl(),
                    NewsItemStateStore.getItemRequestCount());

            if (mContestantVideoMode) {
                // The tag under data takes precedence over the top-level tag. The tag is
                // URL-encoded and appended as an extra query parameter. With no tag, loading stops
                // and no request is sent.
                if (mSelectedContestant != null && mSelectedContestant.data != null && mSelectedContestant.data.video_tag != null && !mSelectedContestant.data.video_tag.isEmpty()) {
                    mNextUrl += String.format("&tags=%s", Uri.encode(mSelectedContestant.data.video_tag));
                } else if (mSelectedContestant != null && mSelectedContestant.video_tag != null && !mSelectedContestant.video_tag.isEmpty()) {
                    mNextUrl += String.format("&tags=%s", Uri.encode(mSelectedContestant.video_tag));
                } else {
                    // Error no tags for this contestant.
                    if (mNewsAdapter != null)
                        mNewsAdapter.displayLoading(false);
                    if (mSwipeRefreshLayout != null)
                        mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
            }

            // The timestamp is saved when the request starts, not when it succeeds, so a failed
            // request also restarts the refresh interval.
            getNextNewsItemPage();
            Date dateNow = new Date();
            long ms_of_now = dateNow.getTime();
            GameUtils.saveLongPref("ms_of_last_latest_refresh", ms_of_now);
        } else {
            // Error No category exists
            if (mNewsAdapter != null)
                mNewsAdapter.displayLoading(false);
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches whatever mNextUrl holds, so callers set it first. The request runs in parallel with
     * the default cache mode and reports back to this fragment.
     */
    private void getNextNewsItemPage() {
        new ServerRequestTask<>(this)
                .executeInParallel(new NewsItemPageRequest(mNextUrl, Http.CacheMode.DEFAULT, new NewsItemPageParser(), this));
    }

    /**
     * Null is ignored. A non-null contestant replaces the current one and reloads the feed,
     * whereas setContestant only stores the contestant.
     */
    public void updateContestantView(ContestantJson selectedContestant) {
        if (selectedContestant != null) {
            mSelectedContestant = selectedContestant;
            doServerRefresh();
        }
    }

    private Boolean isPaused() {
        return mPaused;
    }

    private Boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * True when the server has reported no further page.
     */
    private boolean allPagesRetrieved() {
        return mNextUrl == null;
    }

    @Override
    public void onRequestStarted(ServerRequest<NewsItemPageJson> serverRequest) {
        mRefreshing = true;
        // The loading row is shown for every request, next pages included.
        mNewsAdapter.displayLoading(true);
    }

    @Override
    public void onError(ServerRequest<NewsItemPageJson> serverRequest, ErrorType type, Exception e) {
        // While paused, errors are ignored. A missing connection shows the host's dialog and hides
        // the loading row; any other error only stops the swipe spinner.
        if (!isPaused()) {// Best to not mess with the MainActivityBase when paused.
            if (!Utils.hasInternet()) {
                MainActivityBase.sInstance.showNoNetworkConnectionDialog();
                if (mNewsAdapter != null)
                    mNewsAdapter.displayLoading(false);
            }
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCancelled(ServerRequest<NewsItemPageJson> serverRequest) {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFinished(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson result, boolean success) {
        // Runs whether or not the request succeeded. It clears the in-flight guard and hides the
        // page spinner so scrolling can fetch again. On success the swipe spinner is stopped in
        // onResult instead.
        mRefreshing = false;
        if (!success && mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);

        mPageRequestInFlight = false;
        if (mNewPageProgress != null)
            mNewPageProgress.setVisibility(View.GONE);
    }

    @Override
    public void onResult(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson result) {
        // Only do the following if the fragment is still attached to its host activity.
        if (getActivity() != null) {
            NewsItemStateStore newsItemStateStore = NewsItemStateStore.getInstance();
            newsItemStateStore.categoryUpdated(mCategory, result.results);
            if (!mPaused)
                newsItemStateStore.resetNewItemCount(mCategory);
            mNewsAdapter.displayLoading(false);
            mNewsAdapter.updateNewsItems(result.results);

            // A null next URL ends paging. The read count grows by this page's length and the feed
            // total is replaced by the server count; for example, a first page of 20 with a count
            // of 50 leaves 30 still to fetch.
            mNextUrl = result.next;
            mTotalNewsItemsRead += result.results.length;
            mTotalNewsItemsInFeed = result.count;

            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        // This can run before the view exists, so every step tolerates a null grid, adapter or
        // advert. Becoming visible reloads a visible advert; becoming hidden scrolls back to the
        // top only when an advert is on screen.
        AdvertCardHolder advert = findAdvert();
        if (advert != null && mIsVisibleToUser) {
            advert.requestNewAdvert();
        }
        if (!mIsVisibleToUser) {
            // Only scroll to top if an advert is shown.
            if (mNewsGrid != null && advert != null) {
                mNewsGrid.scrollToPosition(0);
            }
        }

        if (mNewsAdapter != null)
            mNewsAdapter.setIsVisible(isVisibleToUser);
    }

    private void refreshAdvert() {
        AdvertCardHolder advert = findAdvert();
        if (advert != null) {
            advert.requestNewAdvert();
        }
    }

    /**
     * Returns the first advert holder among the visible positions. It returns null when adverts
     * are off, the view is not built, or no advert is on screen.
     */
    private AdvertCardHolder findAdvert() {
        // Figure out if there is an advert that needs to updated.
        if (mNewsAdapter != null && mNewsAdapter.isAdvertEnabled() && mLayoutManager != null
                && mNewsGrid != null) {
            int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
            int lastVisible = mLayoutManager.findLastVisibleItemPosition();

            // Check all visible views
            for (int i = firstVisible; i <= lastVisible; i++) {
                View cardView = mLayoutManager.findViewByPosition(i);
                if (cardView != null) {
                    RecyclerView.ViewHolder holder = mNewsGrid.getChildViewHolder(cardView);
                    if (holder instanceof AdvertCardHolder) {
                        return (AdvertCardHolder) holder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the contestant without reloading; the next doServerRefresh uses it.
     */
    public void setContestant(ContestantJson contestant) {
        mSelectedContestant = contestant;
    }

}
