package com.drarivex.shared.engine.social.twitter;

import android.os.Handler;
import android.os.Looper;

import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.social.twitter.tasks.GetTwitProxyTimeline;
import com.drarivex.shared.engine.social.twitter.tasks.GetUserFavouritesTask;
import com.drarivex.shared.engine.social.twitter.tasks.GetUserTimeLineTask;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.engine.types.SocialConfigJson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.User;

/**
 * Fetches tweets from the user's Twitter timeline and from TwitProxy, filters them and
 * keeps them in a single ordered list of Status objects.
 * <pre>
 * Usage:
 *     TweetStore.getInstance().setListener(this);
 *     TweetStore.getInstance().start();
 *     TweetStore polls the backend sources
 *     Process new tweets as they come in...
 *
 * public void tweetStoreTweetsAdded() {
 *     present new tweets...
 * }
 * </pre>
 */
public class TweetStore {

    //region Nested static classes
    public static enum TweetSource {
        USER_TIMELINE, TWIT_PROXY, USER_COMPOSED_TWEET
    }

    /**
     * Interface for control of tweets.
     */
    public interface TweetStoreListener {
        void tweetStoreTweetsAdded();
        void tweetStoreTweetsNotModified();
        void tweetStoreTweetsModified();
    }
    //endregion

    //region Constants
    private static final int TWITTER_POLL_FREQUENCY = 3;
    //endregion

    //region static members

    /**
     * Status updates this way newest at the top, oldest at the bottom
     */
    static final Comparator<Status> sTweetComparator = new Comparator<Status>() {
        public int compare(Status s1, Status s2) {
            return s2.compareTo(s1);
        }
    };

    /**
     * The singleton instance.
     */
    private static TweetStore sStore = null;

    /**
     * Highest tweet ID received from the user timeline
     */
    private long mMaxUserTimeLineTweetID;

    /**
     * Locale is required to match the language
     */
    private Locale mLocale = Locale.getDefault();

    /**
     * The main thread polling handler
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    //endregion

    //region Member Variables
    private final List<Status> mOrderedTweets = new ArrayList<>();
    private final HashMap<Long, User> mUsers = new HashMap<>();
    private int mPollCount = 0;
    /**
     * Event to make polls
     */
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // With TWITTER_POLL_FREQUENCY at 3, only polls 3, 6, 9 and so on pass true. The flag
            // gates both the user timeline and the favourites, so the other polls fetch only
            // TwitProxy.
            boolean pollUserFavourites = (++mPollCount % TWITTER_POLL_FREQUENCY) == 0;
            refreshAllTweetFeeds(pollUserFavourites);
        }
    };
    /**
     * ArrayList of terms used to filter out tweets
     */
    private final ArrayList<String> mFilterTerms = new ArrayList<>();
    private final ArrayList<Long> mDoNotFilterUserIds = new ArrayList<>();
    private final ArrayList<Long> mApplyFilterUserIds = new ArrayList<>();
    /**
     * Hash Map of tweets that have been retweeted
     */
    private final HashMap<Long, Long> mUserRetweets = new HashMap<>();
    private final Set<Long> mUserFavourites = new HashSet<>();
    /**
     * Listener, held weakly
     */
    private WeakReference<TweetStoreListener> mListener = null;
    private boolean mStarted = false;
    /**
     * Task to get the TwitProxy tweets info
     */
    private GetTwitProxyTimeline mTwitProxyTimelineTask = null;
    /**
     * Task to get the user's Timeline info
     */
    private GetUserTimeLineTask mGetUserTimeLineTask = null;
    /**
     * Task to get the user's Favourite Tweets
     */
    private GetUserFavouritesTask mGetUserFavouritesTask = null;

    private final TwitterAccount mTwitterAccount;
    //endregion

    //region Constructor and init methods
    public TweetStore() {
        Log.debug(TweetStore.class, "Creating TwitterAccount");
        mTwitterAccount = new TwitterAccount();
    }

    //endregion

    //region Singleton methods

    /**
     * Get the Singleton App Instance
     *
     * @return TweetStore
     */
    public static TweetStore getInstance() {
        // The store is created on first use; all later calls return the same instance.
        if (sStore == null) {
            sStore = new TweetStore();
        }

        return sStore;
    }

    void setFilterTerms(String[] filterTerms) {
        Log.debug(TweetStore.class, "setFilterTerms="+ Arrays.toString(filterTerms));
        // A null array keeps the previous terms; an empty array clears them.
        if (filterTerms != null) {
            mFilterTerms.clear();
            for(String term : filterTerms) {
                // Terms are lowercased with the locale current at this call. start() may later
                // change mLocale, which is then used for the tweet text.
                mFilterTerms.add(term.toLowerCase(mLocale));
            }
        }
    }

    /**
     * Apply the config to this
     */
    public void updateFromSocialConfig() {
        Log.debug(TweetStore.class, "updateFromSocialConfig");
        // This runs before the ID lists are refilled; otherwise the lists would keep accounts from
        // the previous config. Filter terms are not cleared here but are replaced in
        // setFilterTerms.
        cleanUp();
        SocialConfigJson config = SocialConfig.getInstance().getSocialConfigJson();
        setFilterTerms(config.filterTerms);
        for(SocialConfigJson.AccountsCollection collection : config.accountsCollection) {
            boolean filtered = collection.applyTermsFilter;
            // Each account goes into exactly one of the two lists, depending on its collection's
            // applyTermsFilter flag.
            for(SocialConfigJson.Account account : collection.accounts) {
                if (filtered) {
                    mApplyFilterUserIds.add(Long.valueOf(account.userID));
                }
                else {
                    mDoNotFilterUserIds.add(Long.valueOf(account.userID));
                }
            }
        }

        restart();
    }

    /**
     * Clean all the previous
     */
    private synchronized void cleanUp() {
        Log.debug(TweetStore.class, "cleanUp");
        mUsers.clear();
        mOrderedTweets.clear();
        mDoNotFilterUserIds.clear();
        mApplyFilterUserIds.clear();
        mUserRetweets.clear();
        mUserFavourites.clear();
        // Resetting to zero makes the next timeline request drop the since ID.
        mMaxUserTimeLineTweetID = 0;
    }

    public void start() {
        Log.debug(TweetStore.class, "start");
        // get the locale for the text to match
        mLocale = AppContextProvider.getContext().getResources().getConfiguration().locale;

        // networking
        if (!mStarted) {
            mStarted = true;
            startNetworking();
        }
    }

    public void stop() {
        Log.debug(TweetStore.class, "stop");
        mStarted = false;
        stopNetworking();
    }

    public void restart() {
        Log.debug(TweetStore.class, "restart");
        stopNetworking();
        startNetworking();
    }

    public void reset() {
        Log.debug(TweetStore.class, "reset");
        updateFromSocialConfig();
    }

    private void startNetworking() {
        // Without an internet connection no poll is registered, and nothing runs again until start
        // or restart is called.
        if (mStarted) {
            Log.debug(TweetStore.class, "startNetworking");
            if (Utils.hasInternet()) {
                startPolling();
            }
        }
    }

    private void refreshTwitProxyTimeline() {
        Log.debug(TweetStore.class, "refreshTwitProxyTimeline");
        requestTwitProxyTimeline();
    }

    private void refreshUserTimeline() {
        Log.debug(TweetStore.class, "refreshUserTimeline");
        requestUserTimelineTweetsFromTwitterRESTApi();
    }

    private void refreshUserFavourites() {
        Log.debug(TweetStore.class, "refreshUserFavourites");
        requestUserFavourites();
    }
    //endregion

    //region Polling methods
    private void cancelPollEvent() {
        Log.debug(TweetStore.class, "cancelPollEvent");
        mMainThreadHandler.removeCallbacks(mPollRunnable);
    }

    private void registerPollEvent() {
        mMainThreadHandler.removeCallbacks(mPollRunnable);
        // Any pending poll is removed first, so at most one poll is queued. The interval is in
        // seconds; for example, 60 becomes a 60000 ms delay.
        mMainThreadHandler.postDelayed(mPollRunnable,
                SharedConfig.getInstance().getSharedConfigJson().socialTwitterPollInterval * 1000L);
        Log.debug(TweetStore.class, "RegisterPollEvent interval: " +
                SharedConfig.getInstance().getSharedConfigJson().socialTwitterPollInterval + "sec");
    }
    //endregion

    //region Networking methods

    /**
     * Make a request to the Twitter backend
     */

    private void requestUserTimelineTweetsFromTwitterRESTApi() {
        Log.debug(TweetStore.class, "requestUserTimelineTweetsFromTwitterRESTApi");
        // A non-null task means a request is in flight or a rate-limit retry is pending, so this
        // poll skips the source. Each callback sets the field back to null to allow the next
        // request.
        if (mGetUserTimeLineTask == null && getAccount().isSignedIn()) {
            Paging paging = new Paging();
            paging.setCount(200);

            // Zero means nothing has been received since the last cleanUp, so the request asks for
            // the latest 200 without a lower bound.
            if (mMaxUserTimeLineTweetID > 0) {
                paging.setSinceId(mMaxUserTimeLineTweetID);
            }
            mGetUserTimeLineTask = new GetUserTimeLineTask(getAccount().getTwitter(), paging, new OnReceivedStatuses() {
                @Override
                public void onReceivedStatuses(ResponseList<Status> statuses) {
                    Log.debug(TweetStore.class, "GetUserTimeLineTask:onReceivedStatuses: size=" + statuses.size());
                    // The task field is cleared only after the tweets are handled, so a request
                    // started from within handling is skipped.
                    handleTweets(statuses, TweetSource.USER_TIMELINE);
                    mGetUserTimeLineTask = null;
                }

                @Override
                public void onFailed(int errorCode, int twitterResetTime) {
                    AppAnalytics.getInstance().twitterError(errorCode);
                    Log.debug(TweetStore.class, "GetUserTimeLineTask:onFailed:error: " + errorCode + " resetAfter: " + twitterResetTime);

                    // A positive reset time schedules a single retry. Until that retry runs, the
                    // task field stays set, so regular polls do not request this source.
                    if (twitterResetTime > 0) {

                        // try again after twitterResetTime expires
                        mMainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mGetUserTimeLineTask = null;
                                requestUserTimelineTweetsFromTwitterRESTApi();
                            }
                        }, twitterResetTime * 1000);

                    } else {
                        mGetUserTimeLineTask = null;
                        notifyListenerOfNoTweets();
                    }
                }
            });
            mGetUserTimeLineTask.executeInParallel();
        }
    }

    /**
     * Make a request to the Twitter backend
     */

    private void requestUserFavourites() {
        if (mGetUserFavouritesTask == null && getAccount().isSignedIn()) {
            mGetUserFavouritesTask = new GetUserFavouritesTask(getAccount().getTwitter(), new OnReceivedStatuses() {
                @Override
                public void onReceivedStatuses(ResponseList<Status> statuses) {
                    Log.debug(TweetStore.class, "GetUserFavouritesTask: size=" + statuses.size());
                    handleFavourites(statuses);
                    mGetUserFavouritesTask = null;
                }

                @Override
                public void onFailed(int errorCode, int twitterResetTime) {

                    AppAnalytics.getInstance().twitterError(errorCode);
                    Log.debug(TweetStore.class, "GetUserFavouritesTask:onFailed:error: " + errorCode + " resetAfter: " + twitterResetTime);

                    if (twitterResetTime > 0) {

                        // try again after twitterResetTime expires
                        mMainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mGetUserFavouritesTask = null;
                                requestUserFavourites();
                            }
                        }, twitterResetTime * 1000);
                    } else {
                        mGetUserFavouritesTask = null;
                    }
                }
            });
            mGetUserFavouritesTask.executeInParallel();
        }
    }

    /**
     * Make a request to the TwitProxy backend
     */
    private void requestTwitProxyTimeline() {
        Log.debug(TweetStore.class, "requestTwitProxyTimeline");
        if (mTwitProxyTimelineTask == null) {
            mTwitProxyTimelineTask = new GetTwitProxyTimeline(new OnTwitProxyReceivedStatus() {
                @Override
                public void onReceivedStatuses(List<Status> statuses) {
                    Log.debug(TweetStore.class, "TwitProxyTimelineTask:onReceivedStatuses:size=" + statuses.size());
                    handleTweets(statuses, TweetSource.TWIT_PROXY);
                    mTwitProxyTimelineTask = null;
                }

                @Override
                public void onFailed(int errorCode) {
                    Log.debug(TweetStore.class, "requestTwitProxyTimeline:onFailed:error: " + errorCode);
                    // A TwitProxy failure is never retried here; the next poll tries again.
                    notifyListenerOfNoTweets();
                    mTwitProxyTimelineTask = null;
                }
            });
            SharedConfigJson configJson = SharedConfig.getInstance().getSharedConfigJson();
            mTwitProxyTimelineTask.executeInParallel(configJson.socialTwitproxyUrl);
        }
    }

    /**
     * Cancels any events for the networking sources
     */
    private void stopNetworking() {
        Log.debug(TweetStore.class, "stopNetworking");
        cancelPollEvent();
    }

    /**
     * Requests the user timeline, the user favourites and the TwitProxy timeline, the user
     * timeline since the last max id.
     */
    private void startPolling() {
        Log.debug(TweetStore.class, "startPolling");
        // The counter restarts, so the next third poll after this call is the first to fetch the
        // user timeline and favourites.
        mPollCount = 0;
        cancelPollEvent(); // cancels the poll if running and prepares for a new one
        // This calls the no-argument overload, so the first fetch after starting always includes
        // the user timeline and favourites.
        refreshAllTweetFeeds();
    }
    //endregion

    //region Tweet filtering methods

    /**
     * Gets a tweet with the ID, or one retweeting it, or null
     */
    Status tweetWithID(long id) {
        // This is a linear scan over the stored list. It matches a status by its own ID or by the
        // ID of the status it retweets, so a stored retweet also stands for its original.
        for (Status status : mOrderedTweets) {
            if (status.getId() == id) {
                return status;
            } else if (status.isRetweet()) {
                if (status.getRetweetedStatus().getId() == id) {
                    return status;
                }
            }
        }

        return null;
    }
    //endregion

    //region getters and setters

    /**
     * Checks if there are any tweets
     */
    public boolean hasTweets() {
        return !mOrderedTweets.isEmpty();
    }

    /**
     * Returns a deep copy of the ordered list of tweets.
     *
     * @return List of Status
     */
    @SuppressWarnings("unchecked")
    public List<Status> getAllTweets() {
        // The copy round-trips through Java serialization, so callers can change the result
        // without touching the stored list. This relies on every stored Status being Serializable.
        long t = System.currentTimeMillis();
        Object r = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(mOrderedTweets);
            out.flush();
            out.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream in = new ObjectInputStream(bis);

            r = in.readObject();
        } catch (Exception e) {
            Log.error(getClass(), "getAllTweets() failed:" + e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }
        long delta = System.currentTimeMillis() - t;
        Log.debug(TweetStore.class, "getAllTweets (deep copy) took: " + delta + "ms");

        // make sure it is the correct type and not corrupt
        ArrayList<Status> place = new ArrayList<>();
        // On any failure r stays null and an empty list is returned, never null. Entries that are
        // null or not a Status are dropped.
        if (r != null && r instanceof List) {
            List<Object> inList = (List) r;
            for (Object o : inList) {
                if (o != null && o instanceof Status) {
                    place.add((Status) o);
                }
            }
        }

        return place;
    }


    //endregion

    //region Tweet add method

    /**
     * Get the account
     */
    public TwitterAccount getAccount() {
        return mTwitterAccount;
    }

    /**
     * Filters the tweet and, if accepted, adds it to the ordered list.
     *
     * @return the tweet if it was added, otherwise null
     */
    private synchronized Status filterTweet(Status tweet, TweetSource source) {
        boolean shouldAddTweet = false;
        if (source == TweetSource.USER_TIMELINE || source == TweetSource.USER_COMPOSED_TWEET) {
            shouldAddTweet = filterTimelineTweet(tweet);
        } else {
            shouldAddTweet = filterTwitProxy(tweet);
        }
        if (shouldAddTweet) {
            // A tweet already stored, or already present as the original of a stored retweet, is
            // dropped so it never appears twice.
            if (tweetWithID(tweet.getId()) != null) {
                tweet = null;
            }

            // Do not add a retweet whose original is already stored
            else if (tweet.isRetweet() && tweetWithID(tweet.getRetweetedStatus().getId()) != null) {
                tweet = null;
            }
            else {

                // add and process the tweet
                mOrderedTweets.add(tweet);
                // The list is re-sorted after every insert, so it always stays newest first for
                // tweetWithID and getAllTweets.
                Collections.sort(mOrderedTweets, sTweetComparator);

                // The first User object seen for an ID is kept; later tweets by the same user do
                // not replace it.
                if (!mUsers.containsKey(tweet.getUser().getId())) {
                    mUsers.put(tweet.getUser().getId(), tweet.getUser());
                }
            }
        } else {
            tweet = null;
        }
        return tweet;
    }

    //region Custom Twitter Filter Algorithm
    private boolean filterTwitProxy(Status tweet) {
        // Terms were lowercased with the same locale in setFilterTerms, so the contains check
        // below is case-insensitive.
        final String txt = tweet.getText().toLowerCase(mLocale);
        boolean shouldAddTweet = false;
        // Should we add this tweet?
        if (tweetWithID(tweet.getId()) == null) {
            // Users in mDoNotFilterUserIds bypass the terms filter
            if (tweet.getUser() != null) {
                if (mDoNotFilterUserIds.contains(tweet.getUser().getId())) {
                    shouldAddTweet = true;
                } else if (mApplyFilterUserIds.contains(tweet.getUser().getId())) {
                    for (String filterTerm : mFilterTerms) {
                        if (txt.contains(filterTerm)) {
                            shouldAddTweet = true;
                            break;
                        }
                    }
                }
            }
        }
        return shouldAddTweet;
    }

    private boolean filterTimelineTweet(Status tweet) {

        boolean shouldAddTweet = false;

        // Record the user's own retweets
        if (tweet.isRetweetedByMe()) {
            addRetweet(tweet.getId(), tweet.getCurrentUserRetweetId());
        }

        final String txt = tweet.getText().toLowerCase(mLocale);

        // Should we add this tweet?
        if (tweetWithID(tweet.getId()) == null) {
            shouldAddTweet = true;
            if (getAccount().isSignedIn()) {

                // Tweets retweeted by the user are added unless already stored, without the terms filter
                if (tweet.isRetweetedByMe()) {
                    if (tweet.isRetweet() && tweetWithID(tweet.getRetweetedStatus().getId()) != null) {
                        shouldAddTweet = false;
                    }
                    else if (tweetWithID(tweet.getId()) != null) {
                        shouldAddTweet = false;
                    }
                    return shouldAddTweet;
                }

                //If already a retweet, we've shown the original, don't show their retweet...
                if (tweet.isRetweet() && tweet.getUser().getId() == getAccount().getUserId()
                        && tweetWithID(tweet.getRetweetedStatus().getId()) != null) {
                    return false;
                }

                // The user's own tweets, retweets of them and mentions skip the terms filter
                if (tweet.getUser().getId() == getAccount().getUserId()
                        || tweet.isRetweet() && tweet.getRetweetedStatus().getUser().getId() == getAccount().getUserId()
                        || txt.contains(getAccount().getScreenName().toLowerCase(mLocale))) {
                    return shouldAddTweet;
                }
            }

            // Do not add a retweet whose original is already stored
            if (tweet.isRetweet() && tweetWithID(tweet.getRetweetedStatus().getId()) != null) {
                shouldAddTweet = false;
            } else if (!mFilterTerms.isEmpty()) {
                shouldAddTweet = false;
                for (String filterTerms : mFilterTerms) {
                    if (txt.contains(filterTerms)) {
                        shouldAddTweet = true;
                        break;
                    }
                }
            }
        }
        return shouldAddTweet;
    }
    //endregion

    @SuppressWarnings("UnusedDeclaration")
    public void addUserTweet(Status tweet) {
        processTweets(Arrays.asList(tweet), TweetSource.USER_COMPOSED_TWEET);
    }

    /**
     * Filters the tweets, stores the accepted ones and notifies the listener
     */
    private void processTweets(List<Status> tweetArray, TweetSource source) {
        Log.debug(TweetStore.class, "processTweets size="+tweetArray.size() + " source=" + source.toString());
        long t = System.currentTimeMillis();
        boolean tweetsHaveChanged = false;
        for (Status tweet : tweetArray) {
            if (filterTweet(tweet, source) != null) {
                tweetsHaveChanged = true;
            }
        }

        // remember the newest user timeline tweet ID for the next request
        if (!tweetArray.isEmpty()) {
            // The first status is taken as the newest of the batch. The ID is kept even when every
            // tweet was filtered out, so rejected tweets are not fetched again. For example, a
            // batch headed by 1050 while the stored maximum is 1000 makes the next request use
            // sinceId 1050.
            long id = tweetArray.get(0).getId();
            // Only the user timeline feeds the since ID; TwitProxy and composed tweets never move
            // it.
            if (source == TweetSource.USER_TIMELINE && id > mMaxUserTimeLineTweetID) {
                mMaxUserTimeLineTweetID = id;
            }
        }
        long delta = System.currentTimeMillis() - t;
        Log.debug(TweetStore.class,"processTweets took "+delta+ "ms");

        if (tweetsHaveChanged) {
            notifyListenerOfNewTweets();
        } else {
            notifyListenerOfNoTweets();
        }
    }

    private void notifyListenerOfNoTweets() {
        // This runs on the calling thread, unlike the added and modified notifications, which are
        // posted to the main thread.
        Log.debug(TweetStore.class,"notifyListenerOfNoTweets");
        if (mListener != null && mListener.get() != null) {
            mListener.get().tweetStoreTweetsNotModified();
        }
    }

    /**
     * Notify the listener on the main thread
     */
    private void notifyListenerOfNewTweets() {
        Log.debug(TweetStore.class,"notifyListenerOfNewTweets");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null && mListener.get() != null) {
                    mListener.get().tweetStoreTweetsAdded();
                }
            }
        });
    }

    /**
     * Notify the listener on the main thread that stored tweets changed, such as a retweet
     * or favourite of the user.
     */
    private void notifyListenerOfModifiedTweets() {
        Log.debug(TweetStore.class,"notifyListenerOfModifiedTweets");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null && mListener.get() != null) {
                    mListener.get().tweetStoreTweetsModified();
                }
            }
        });
    }

    /**
     * Sets the listener, held by a weak reference
     *
     * @param listener the listener, or null to clear it
     */
    public void setListener(final TweetStoreListener listener) {
        Log.debug(TweetStore.class,"setListener");
        if (listener == null) {
            mListener = null;
        } else {
            mListener = new WeakReference<>(listener);
        }
    }

    /**
     * Process the tweets
     */
    private void handleTweets(List<Status> statuses, TweetSource source) {
        Log.debug(TweetStore.class, "handleTweets size="+statuses.size() + " source=" + source.toString());
        processTweets(statuses, source);
    }

    /**
     * Record the user's favourites
     */
    private void handleFavourites(ResponseList<Status> statuses) {
        Log.debug(TweetStore.class, "handleFavourites size="+statuses.size());
        int favourites = 0;
        for(Status status : statuses) {
            if (addFavourite(status.getId())) {
                favourites++;
            }
        }
        // The listener is notified only for IDs not already in the set, and only when there are
        // tweets to redraw.
        if (favourites > 0 && hasTweets()) {
            notifyListenerOfModifiedTweets();
        }
    }
    //endregion

    //region Refreshing methods

    /**
     * Refresh the feeds immediately.
     */
    public void refreshAllTweetFeeds() {
        refreshAllTweetFeeds(true);
    }

    void refreshAllTweetFeeds(boolean includeUserTimelines) {
        // Both user sources also require a signed-in account; TwitProxy is fetched every time.
        if (mTwitterAccount.isSignedIn() && includeUserTimelines) {
            refreshUserTimeline();
            refreshUserFavourites();
        }
        refreshTwitProxyTimeline();
        // Each call reschedules the poll, so a manual refresh pushes the next automatic poll back
        // by a full interval.
        registerPollEvent();
    }
    //endregion

    //region Retweet management methods

    public void addRetweet(long retweetedStatus, long userRetweet) {
        Log.debug(TweetStore.class, "addRetweet RetweetedStatus=" + retweetedStatus + " UserRetweet=" + userRetweet);
        mUserRetweets.put(retweetedStatus, userRetweet);
        notifyListenerOfModifiedTweets();
    }

    @SuppressWarnings("UnusedDeclaration")
    public long getUserRetweet(long retweetedStatus) {
        Long userRetweet = mUserRetweets.get(retweetedStatus);
        // -1 when the user has not retweeted the status, as twitter4j's getCurrentUserRetweetId does
        return userRetweet != null ? userRetweet : -1L;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeRetweet(long retweetedStatus) {
        Log.debug(TweetStore.class, "removeRetweet of RetweetedStatus=" + retweetedStatus);
        mUserRetweets.remove(retweetedStatus);
        notifyListenerOfModifiedTweets();
    }

    public Boolean hasUserRetweeted(long retweetedStatus) {
        // True if the status has a recorded retweet by the user, whether it came from the timeline
        // or from addRetweet.
        return mUserRetweets.containsKey(retweetedStatus);
    }

    public boolean addFavourite(long status) {
        Log.debug(TweetStore.class, "addFavourite Status="+status);
        // Returns false for an ID already recorded. Unlike removeFavourite, this does not notify
        // the listener.
        return mUserFavourites.add(status);
    }

    public void removeFavourite(long status) {
        Log.debug(TweetStore.class, "removeFavourite Status="+status);
        mUserFavourites.remove(status);
        notifyListenerOfModifiedTweets();
    }

    public Boolean isUserFavourite(long status) {
        return mUserFavourites.contains(status);
    }

    //endregion
}
