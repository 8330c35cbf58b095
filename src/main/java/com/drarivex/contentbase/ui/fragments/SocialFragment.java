/*
 * Shows a Twitter status list in one of two modes: the general feed held by the TweetStore
 * singleton, or one contestant's timeline fetched from a list URL. onCreate finds or adds a
 * headless TwitterFragment. onViewCreated builds the StatusAdapter with its login, follow and
 * banner-ad callbacks and the swipe refresh. onResume, onPause, onStop and onDestroyView attach
 * and detach the listeners and polling. Store, OAuth and timeline callbacks post Runnables through
 * runOnUiThread before they touch the adapter. Follow and unfollow run as parallel tasks on the
 * TwitterFragment's client and report through a popup. The adapter exists only after
 * onViewCreated, so every method that uses mAdapter must run after it.
 */
package com.drarivex.contentbase.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.SocialItemDetailActivity;
import com.drarivex.contentbase.ui.adapters.StatusAdapter;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.contentbase.ui.utils.SocialViewUtils;
import com.drarivex.contentbase.ui.views.SocialListItem;
import com.drarivex.contentbase.ui.views.SocialUpdatePopUp;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.social.twitter.tasks.GetTwitProxyTimeline;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.List;
import java.util.Random;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.TwitterException;

/**
 * The fragment listens to three sources: sign-in from the headless TwitterFragment, feed results
 * from TweetStore, and server OAuth results from TellyToTwitterOAuth.
 */
public class SocialFragment extends TabFragment implements TwitterFragment.TwitterFragmentListener, TweetStore.TweetStoreListener, TellyToTwitterOAuth.TellyToTwitterListener {

    private ImageView mImageBG = null;
    /**
     * -1 means no background was requested. The id is applied only in onViewCreated.
     */
    private int mImageBGResId = -1;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private StatusAdapter mAdapter;
    private ListView mListView;
    /**
     * Leaves both mode flags at their false defaults, which gives the general feed with no
     * next-show banner row.
     */
    public SocialFragment() {
    }

    /**
     * Field initializers run before a constructor body, even for fields declared further down the
     * class, so these assignments are kept.
     */
    public SocialFragment(boolean isContestantTweetView, boolean showNextShowBanner) {
        mIsContestantTweetView = isContestantTweetView;
        mShowNextShowBanner = showNextShowBanner;
    }
    /**
     * Turns the adapter position of the first tweet into a child index of the visible rows. For
     * example, a first tweet at 5 with the first visible position at 3 gives child 2. The detail
     * opens only when the adapter reports a tweet (position 0 or more).
     */
    private void selectFirstTweet() {
        int firstTweetPosition = mAdapter.getFirstTweetPosition();
        if (firstTweetPosition >= 0) {
            int visiblePosition = firstTweetPosition - mListView.getFirstVisiblePosition();
            if (visiblePosition <= mListView.getChildCount()) {
                selectTweet(firstTweetPosition, mListView.getChildAt(visiblePosition));
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // The contestant mode and the general feed inflate different layouts. Both layouts are
        // searched for the same view ids in onViewCreated.
        return mIsContestantTweetView ? R.layout.tab_contestant_social : R.layout.tab_social;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looking the fragment up by tag reuses an instance that survived activity recreation, so
        // a second copy is not added. commit() is asynchronous, so the new fragment attaches
        // later. If the activity is absent, mTwitterFragment stays null.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            mTwitterFragment = (TwitterFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TwitterFragment");
            if (mTwitterFragment == null) {
                mTwitterFragment = new TwitterFragment();
                getActivity().getSupportFragmentManager().beginTransaction().add(mTwitterFragment, "TwitterFragment").commit();
            }

            setHasOptionsMenu(true);
            getActivity().setTitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with endSocialView in onPause.
        AppAnalytics.getInstance().startSocialView();
        // The listener is set on each resume and cleared in onPause, so sign-in events reach this
        // fragment only while it is resumed.
        mTwitterFragment.setListener(this);
        // Contestant mode neither registers with TweetStore nor starts polling. Its tweets come
        // only from the list timeline request.
        if (!mIsContestantTweetView) {
            TweetStore.getInstance().setListener(this);
            mTwitterFragment.enablePolling();
            if (Config.getInstance().getConfigJson().isBannerAdsEnabled()) {
                // Setting the refresh flag again on resume makes the adapter reload the banner
                // when the tab is shown again.
                mAdapter.setRefreshBannerAd(true);
                mAdapter.notifyDataSetChanged();
            }
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppAnalytics.getInstance().endSocialView();
        SocialConfig.getInstance().setRemoteSocialCategoriesListener(null);
        mTwitterFragment.setListener(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling starts in onResume but stops only here, so it keeps running while the fragment
        // is paused but still visible.
        mTwitterFragment.disablePolling();
    }

    /**
     * The general feed drops its tweets and calls hideLoading(false). Both modes show the login
     * row again afterward.
     */
    public void onSignOut() {
        mTwitterFragment.signOut();
        if (!mIsContestantTweetView) {
            mAdapter.resetTweets();
            mAdapter.hideLoading(false);
        }
        mAdapter.setShouldShowLogin(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only stores the id. Call it before the view is created, or the image is not shown until the
     * view is rebuilt.
     */
    public void setImageBG(int resId) {
        mImageBGResId = resId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is registered with each view and removed in onDestroyView. The host
        // activity must be an AppCompatActivity for this cast to succeed.
        TellyToTwitterOAuth.getInstance().addListener((AppCompatActivity) getActivity(), this );
        if (view != null) {
            mImageBG = (ImageView) view.findViewById(R.id.image_social_bg);
            // The default -1 and a layout without the image view both skip this step.
            if (mImageBGResId >= 0 && mImageBG != null) {
                mImageBG.setImageResource(mImageBGResId);
            }

            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_social_list_view);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pulling down refreshes every store feed. The spinner stops when the
                        // store calls tweetStoreTweetsAdded or tweetStoreTweetsNotModified, whose
                        // Runnables call setRefreshing(false).
                        TweetStore.getInstance().refreshAllTweetFeeds();
                    }
                });
                mSwipeRefreshLayout.setColorSchemeResources(R.color.highlight_text,
                        R.color.highlight_text_inactive);
            }

            if (!mIsContestantTweetView) {
                // The next-show banner is managed only in general mode. Tablets hide it and phones
                // update it.
                if (Utils.isTablet()) {
                    AppUtils.hideNextShowBanner(view);
                } else {
                    AppUtils.updateNextShowBanner(view);
                }
            }

            mListView = (ListView) view.findViewById(R.id.listview);

            // A new adapter is built with each view. The previous one was released in
            // onDestroyView through willBeDestroyed.
            mAdapter = new StatusAdapter(getActivity(), mIsContestantTweetView, mShowNextShowBanner);
            if (Config.getInstance().getConfigJson().isBannerAdsEnabled() && !mIsContestantTweetView) {
                mAdapter.setRefreshBannerAd(true);
            }

            mAdapter.setLoginListener(new SocialViewUtils.TwitterClickListener() {
                @Override
                public void twitterLoginClicked() {
                    AppAnalytics.getInstance().socialViewTappedTwitterLogin();

                    mTwitterFragment.signIn();
                }

                @Override
                public void followContestantClicked() {
                    // Follow runs only when the contestant has a non-empty twitter_follow. That
                    // string is parsed with Long.parseLong, so it must hold a decimal user id.
                    if (mCurrentContestant != null && mCurrentContestant.data != null &&
                            mCurrentContestant.data.twitter_follow != null && !mCurrentContestant.data.twitter_follow.isEmpty()) {
                        new FollowTask().executeInParallel(Long.parseLong(mCurrentContestant.data.twitter_follow));

                        // Analytics records follows only. The unfollow path records nothing.
                        AppAnalytics.getInstance().contestantsTappedTwitterFollow(mCurrentContestant.id, mCurrentContestant.name);
                    }

                }

                @Override
                public void unfollowContestantClicked() {
                    if (mCurrentContestant != null && mCurrentContestant.data != null &&
                            mCurrentContestant.data.twitter_follow != null && !mCurrentContestant.data.twitter_follow.isEmpty()) {
                        new UnfollowTask().executeInParallel(Long.parseLong(mCurrentContestant.data.twitter_follow));
                    }

                }
            });

            Random rand = new Random();
            // The random int fills the %d placeholder in the configured ad URL. It is drawn once
            // per view, so every banner request from this view uses the same URL until the view is
            // rebuilt. nextInt can be negative.
            final String ad_url = Config.getInstance().getConfigJson().bannerAdUrls.bannerAdSocialView.phone.replace("%d", String.valueOf(rand.nextInt()));
            mAdapter.setBannerAdRequestListener(new BannerAdRequestListener() {
                @Override
                public void bannerAdRequested(ImageView container) {
                    // getDimension returns pixels as a float, which the cast truncates; for
                    // example 50.6 becomes 50. The image banner then asks for an ad at these pixel
                    // sizes through the parameterised URL.
                    int height = (int) SocialFragment.this.getResources().getDimension(R.dimen.banner_ad_social_height);
                    int width = (int) SocialFragment.this.getResources().getDimension(R.dimen.banner_ad_social_width);
                    final String param_url = ParamStringUtils.createParamUrl(ad_url, width, height);
                    Picasso.with(AppContextProvider.getContext()).load(param_url).into(container);
                }

                @Override
                public void bannerAdFlurryRequested(FrameLayout container) {
                    // Flurry banners are fetched through the static main-activity instance, using
                    // the ad space name from config.
                    String adSpace = Config.getInstance().getConfigJson().bannerAdFlurrySpaceName;
                    MainActivityBase.sInstance.fetchNewFlurryBannerAd(container, adSpace);
                }

                @Override
                public void bannerAdWebViewRequested(WebView container) {
                    // The web banner loads ad_url without the width and height parameters. With no
                    // connection it loads a blank page, so no previous page stays on screen.
                    Utils.doPrepareWebBannerAd(SocialFragment.this.getActivity(), container, true);
                    if (Utils.hasInternet()) {
                        container.loadUrl(ad_url);
                    } else {
                        container.loadUrl("about:blank");
                    }

                }
            });

            // The advert row follows the config in both modes, but the refresh flag is set only in
            // general mode.
            mAdapter.setShouldShowAdvert(Config.getInstance().getConfigJson().isBannerAdsEnabled());
            // The login row is shown whenever the store's account is not signed in.
            mAdapter.setShouldShowLogin(!TweetStore.getInstance().getAccount().isSignedIn());

            AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    selectTweet(position, view);
                }
            };

            // General mode starts a store refresh, whose results arrive through the TweetStore
            // callbacks. Contestant mode loads a timeline here only if setContestant was called
            // before the view was created.
            if (!mIsContestantTweetView) {
                refreshAllTweetFeeds();
                mAdapter.notifyDataSetChanged();
            } else if (mCurrentContestant != null) {
                updateContestantView(mCurrentContestant);
            }

            // The adapter is attached after its first fill, so the list draws with its initial
            // state.
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(clicklistener);

            // The compose bar, present only in layouts that contain it, hands off to the
            // TwitterFragment to write a tweet.
            mComposeArea = (RelativeLayout) view.findViewById(R.id.layout_compose);
            if (mComposeArea != null) {
                mComposeArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mTwitterFragment != null) {
                            mTwitterFragment.comment();
                        }

                    }
                });
            }

            TextView composeHashtag = (TextView) view.findViewById(R.id.tweet_compose_hashtag);
            if (composeHashtag != null) {
                // The hashtag comes from the shared config and fills the compose bar's label.
                composeHashtag.setText(SharedConfig.getInstance().getSharedConfigJson().twitterHashTag);
            }
        }

    }


    /**
     * onItemClick positions count header views, so the header count is subtracted to get the
     * adapter index. For example, with one header, position 3 is adapter item 2. Only TYPE_STATUS
     * rows open the detail, and only those views are cast to SocialListItem.
     */
    public void selectTweet(int position, View viewToSelect) {
        int headerviews = mListView.getHeaderViewsCount();
        if (mAdapter.getItemViewType(position - headerviews) == StatusAdapter.StatusViewType.TYPE_STATUS.ordinal()) {
            showSocialItemDetail(((SocialListItem) viewToSelect).getStatus());
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with addListener in onViewCreated. Removing it stops OAuth results from arriving
        // for a view that no longer exists. The adapter is released before the superclass tears
        // the view down.
        TellyToTwitterOAuth.getInstance().removeListener(this);

        if (mAdapter != null) {
            mAdapter.willBeDestroyed();
        }
        mDetailFragment = null;
        super.onDestroyView();
    }

    private void refreshAllTweetFeeds() {
        TweetStore.getInstance().refreshAllTweetFeeds();
    }

    /**
     * Replaces the adapter's list with every tweet in the store. Contestant mode keeps its own
     * timeline instead.
     */
    private void refreshTweetList() {
        if (!mIsContestantTweetView) {
            mAdapter.setTweets(TweetStore.getInstance().getAllTweets());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // TwitterFragmentListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void twitterFragmentSignedIn() {

        // Authenticate the signed-in Twitter user to the Drarivex server
        TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
    }


    //-----------------------------------------------------------------------------------------
//  Tweetstore Listener
//-----------------------------------------------------------------------------------------

    private final Runnable mHandleRefreshCompleteNewTweetsTask = new Runnable() {
        // Held as a field, so one instance is reused for every "tweets added" event. The list is
        // reloaded, loading is hidden if the store is still empty, and the pull-to-refresh spinner
        // stops.
        @Override
        public void run() {
            refreshTweetList();

            if (!TweetStore.getInstance().hasTweets()) {
                mAdapter.hideLoading(true);
            }

            mAdapter.notifyDataSetChanged();

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    private final Runnable mHandleRefreshCompleteNoNewTweetsTask = new Runnable() {
        // Touches the adapter only when the store is empty and loading is still shown, which
        // avoids a redraw when nothing changed. The spinner is stopped in either case.
        @Override
        public void run() {
            if (!TweetStore.getInstance().hasTweets() && mAdapter.isShowingLoading()) {
                mAdapter.hideLoading(true);
                mAdapter.notifyDataSetChanged();
            }
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Store callbacks may arrive off the UI thread, so the work is posted. When the fragment has
     * no activity, the event is dropped.
     */
    @Override
    public void tweetStoreTweetsAdded() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(mHandleRefreshCompleteNewTweetsTask);
        }
    }

    @Override
    public void tweetStoreTweetsNotModified() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(mHandleRefreshCompleteNoNewTweetsTask);
        }
    }

    @Override
    public void tweetStoreTweetsModified() {

    }

    /**
     * The detail opens as its own activity rather than a fragment in this tab.
     */
    private void showSocialItemDetail(final twitter4j.Status statusItem) {
        SocialItemDetailActivity.launch(getActivity(), statusItem);
    }

    /**
     * Set by setContestant or updateContestantView. It is read by the follow callbacks and by
     * onViewCreated.
     */
    private ContestantJson mCurrentContestant = null;
    private boolean mIsContestantTweetView = false;
    private boolean mShowNextShowBanner = false;

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setShouldShowLogin(false);
                    if (!mIsContestantTweetView) {
                        refreshAllTweetFeeds();
                    }
                    mAdapter.notifyDataSetChanged();
                    if (!mQuietTwitterSignIn) {
                        Toast.makeText(AppContextProvider.getContext(),
                                StringsConfig.getInstance().getJson().toastSignedInToTwitter, Toast.LENGTH_SHORT).show();
                    } else {
                        mQuietTwitterSignIn = false;
                    }
                }
            });
        }
    }

    /**
     * A boxed flag that is unboxed inside the Runnable. It is kept per fragment instance, so a new
     * instance starts quiet again.
     */
    private Boolean mQuietTwitterSignIn = true;

    @Override
    public void onTBTwitterFail(final OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception e) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.debug(SocialFragment.class, "onTBTwitterFail ErrorType:" + String.valueOf(errorType) + " Exception:" + e.getLocalizedMessage());
                    if (getActivity() != null) {
                        ErrorDialogFragment.show(getActivity().getSupportFragmentManager(),
                                StringsConfig.getInstance().getJson().twitterErrorTitle, e.getLocalizedMessage(), "TWITTER_ERROR");
                    }
                    // Clear all oauth tokens
                    TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
                }
            });
        }
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer mDrarivexOAuthConsumer) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), StringsConfig.getInstance().getJson().stringLoggedOut, Toast.LENGTH_SHORT).show();
                    if (!mIsContestantTweetView) {
                        refreshAllTweetFeeds();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onTBTwitterLogoutFail() {
        // Clear all tokens
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
    }

    @Override
    public void onTBTwitterCancelled() {

    }

    /**
     * Only stores the contestant. Before the view exists, onViewCreated picks it up. After that,
     * use updateContestantView.
     */
    public void setContestant(ContestantJson contestant) {
        mCurrentContestant = contestant;
    }

    /**
     * Needs the adapter, so it must be called after onViewCreated. The old tweets are reset before
     * the request, so the loading state shows until the timeline callback hides it. No request is
     * made when twitter_display is null.
     */
    public void updateContestantView(ContestantJson contestant) {
        mCurrentContestant = contestant;

        mAdapter.resetTweets();
        mAdapter.hideLoading(false);

        mAdapter.setContestant(mCurrentContestant);
        mAdapter.notifyDataSetChanged();
        if (mCurrentContestant != null && mCurrentContestant.data != null && mCurrentContestant.data.twitter_display != null) {
            requestContestantTwitProxyTimeline(mCurrentContestant.data.twitter_display);
        }
    }

    /**
     * Non-null while a request is in flight. It serves as the guard against sending a second
     * request.
     */
    private GetTwitProxyTimeline mContestantTwitProxyTimelineTask = null;

    private void requestContestantTwitProxyTimeline(final String listName) {
        Log.debug(TweetStore.class, "requestContestantTwitProxyTimeline");
        // A call made while a request is in flight is dropped, even for a different list name.
        if (mContestantTwitProxyTimelineTask == null && listName != null) {

            mContestantTwitProxyTimelineTask = new GetTwitProxyTimeline(new OnTwitProxyReceivedStatus() {
                @Override
                public void onReceivedStatuses(final List<twitter4j.Status> statuses) {
                    // The adapter update is posted to the UI thread, but the task field is reset
                    // here on the callback's thread, which lets the next request start.
                    Log.debug(TweetStore.class, "ContestantTwitProxyTimeline:onReceivedStatuses:size=" + statuses.size());

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setTweets(statuses);
                                mAdapter.hideLoading(true);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    mContestantTwitProxyTimelineTask = null;
                }

                @Override
                public void onFailed(int error) {
                    Log.debug(TweetStore.class, "requestTwitProxyTimeline:onFailed:error: " + error);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure only loading is hidden, so the list stays as
                                // updateContestantView reset it.
                                mAdapter.hideLoading(true);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    mContestantTwitProxyTimelineTask = null;
                }
            });

            SharedConfigJson configJson = SharedConfig.getInstance().getSharedConfigJson();
            // The list name is appended directly to the configured base URL, with no separator
            // added. The base must therefore end where a list name can follow.
            mContestantTwitProxyTimelineTask.executeInParallel(configJson.socialTwitproxyListsUrl + listName);
        }
    }

    // --------------------------------------------------------------------------------------------------------

    // Follow / Unfollow
    // --------------------------------------------------------------------------------------------------------

    private class UnfollowTask extends ParallelAsyncTask<Long, Void, Boolean> {

        /**
         * The id is kept so that onPostExecute, which runs on the UI thread, can update the
         * account's friends.
         */
        private long mUnfollowId = 0;

        @Override
        protected Boolean doInBackground(Long... userId) {
            try {
                mUnfollowId = userId[0];
                // Only TwitterException and IllegalStateException are turned into false. Any other
                // exception is not caught here.
                mTwitterFragment.getTwitter().destroyFriendship(userId[0]);
                return true;
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
            } catch (IllegalStateException e) {
                Log.error(StatusAdapter.class, "IllegalStateException", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The account's friend set is changed only after the server call succeeds. The
                // popup then redraws the adapter.
                TweetStore.getInstance().getAccount().removeFriend(mUnfollowId);
                popupUpdate(StringsConfig.getInstance().getJson().socialUnfollowingSuccess, true);
            } else {
                popupUpdate(StringsConfig.getInstance().getJson().socialUnfollowingFailed, false);
            }
        }
    }

    private class FollowTask extends ParallelAsyncTask<Long, Void, Boolean> {

        private long mFollowedId = 0;

        @Override
        protected Boolean doInBackground(Long... userid) {
            try {
                // The analytics event is sent before the call, so it counts failed follows too.
                AppAnalytics.getInstance().socialViewTweetFollow();
                mFollowedId = userid[0];
                mTwitterFragment.getTwitter().createFriendship(mFollowedId);
                return true;
            } catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
            } catch (IllegalStateException e) {
                Log.error(StatusAdapter.class, "IllegalStateException", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Mirrors the unfollow path: the followed id is added locally only on success.
                TweetStore.getInstance().getAccount().addFriend(mFollowedId);
                popupUpdate(StringsConfig.getInstance().getJson().socialFollowingSuccess, true);
            } else {
                popupUpdate(StringsConfig.getInstance().getJson().socialFollowingFailed, false);
            }
        }
    }

    private SocialItemDetailFragment mDetailFragment = null;
    private RelativeLayout mComposeArea = null;
    /**
     * The headless fragment that holds the Twitter session and client. It is shared across
     * recreations through its tag.
     */
    private TwitterFragment mTwitterFragment = null;

    private SocialListItem mPrevSelectedItem = null;


    /**
     * Skipped once detached or without an activity. The popup is anchored on the window's content
     * root, and the adapter is redrawn so that friend-state changes appear.
     */
    private void popupUpdate(final String message, final boolean isSuccess) {
        if (!isDetached() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SocialUpdatePopUp popup = SocialUpdatePopUp.newInstance(getActivity());
                    popup.setText(message);
                    popup.setIcon(isSuccess);
                    popup.popup(getActivity().getWindow().findViewById(android.R.id.content));
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

}
