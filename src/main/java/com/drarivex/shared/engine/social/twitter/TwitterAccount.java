/*
 * Holds one Twitter sign-in: a twitter4j client, the OAuth token kept in string preferences, the
 * screen name, the numeric user id and a set of followed-account ids. refresh first sets the
 * consumer pair from app resources and then reloads the stored token. Only when both the token and
 * the secret are stored is the account marked signed in. In that case the id and friends lookups
 * start as async tasks, and their callbacks fill mId and mFriendsIds later. signIn saves a new
 * token and reruns refresh; signOut clears the token, webview cookies, preferences and cached
 * state.
 */
package com.drarivex.shared.engine.social.twitter;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterFriendsIdsTask;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterIdTask;

import java.util.HashSet;
import java.util.Set;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.AuthorizationFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class TwitterAccount {

    private String mScreenName;

    /**
     * -1 means no id is known: at start, while a lookup is pending, after a failed lookup and
     * after sign-out.
     */
    private long mId = -1;

    private Twitter mTwitter;

    private boolean mSignedIn;

    /**
     * Followed-account ids, merged in from friends lookups and edited locally by addFriend and
     * removeFriend; as a set, a repeated id is kept once.
     */
    private final Set<Long> mFriendsIds;


    /**
     * Builds the client and loads any stored sign-in straight away, so a stored token starts the
     * id and friends lookups during construction.
     */
    TwitterAccount() {
        mFriendsIds = new HashSet<>();
        refresh();
    }

    /**
     * The client is created only when none exists, so later calls reuse it; the consumer pair is
     * applied before the stored access token.
     */
    public void refresh() {
        if(mTwitter == null) {
            createTwitterInstance(false);
        }
        // refresh the signin state
        setUpOAuthConsumer();
        setUpOAuthAccessToken();
    }


    /** load the stored access token and mark the account signed in if there is one */
    void setUpOAuthAccessToken() {
        String theToken = GameUtils.getStringPref(TwitterValues.TWITTER_ACCESS_TOKEN_SHARED_PREF_KEY, null);
        String theTokenSecret = GameUtils.getStringPref(TwitterValues.TWITTER_ACCESS_TOKEN_SECRET_SHARED_PREF_KEY, null);
        mScreenName = GameUtils.getStringPref(TwitterValues.TWITTER_SCREEN_NAME, null);
        // logged in?
        if (theToken != null && theTokenSecret != null) {
            setUpOAuthAccessToken(theToken, theTokenSecret);
            mSignedIn = true;

            // fetch the twitter id and the friends list
            requestTwitterId();
            requestTwitterFriendsIds();
        } else {
            mSignedIn = false;
        }
    }


    /**
     * Replaces any existing client with a new one built from the global twitter4j configuration.
     * With config true it also applies the consumer and the stored token; refresh passes false
     * because it applies them itself right after.
     */
    public void createTwitterInstance(boolean config) {
        final Configuration config2  = ConfigurationContext.getInstance();

        mTwitter= new TwitterFactory().getInstance(AuthorizationFactory.getInstance(config2));

        if(config) {
            setUpOAuthConsumer();
            setUpOAuthAccessToken();
        }
    }

    void requestTwitterId() {
        // Cleared first so getUserId reports -1 until the new result arrives; the empty onFailed
        // leaves it at -1.
        mId = -1;

        final TwitterIdTask getIdTask = new TwitterIdTask(
                mTwitter,
                new TwitterIdTask.OnReceivedTwitterId() {
                    @Override
                    public void onReceivedTwitterId(long twitterId) {
                        mId = twitterId;
                    }

                    @Override
                    public void onFailed() {

                    }
                });
        getIdTask.execute();
    }


    /**
     * Results are added without clearing first, so ids from earlier lookups and from addFriend
     * stay: a set of {1, 2} receiving [2, 3] becomes {1, 2, 3}. A failure empties the whole set.
     */
    void requestTwitterFriendsIds() {
        final TwitterFriendsIdsTask getFriendsIdsTask = new TwitterFriendsIdsTask(
                mTwitter,
                new TwitterFriendsIdsTask.OnReceivedTwitterFriendsIdsListener() {
                    @Override
                    public void onReceivedTwitterFriendsIds(long[] twitterFriendsIds) {
                        Log.debug(TwitterAccount.class, "Received twitter friends list, size=" + twitterFriendsIds.length);
                        for(long friend : twitterFriendsIds) {
                            mFriendsIds.add(friend);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, int resetTime) {
                        Log.debug(TwitterAccount.class, "Failed to fetch twitter friends list: " + errorCode);
                        mFriendsIds.clear();
                    }
                });
        getFriendsIdsTask.execute();
    }

    /** set the details of our consumer setup, e.g. given to us by twitter */
    private void setUpOAuthConsumer() {
        String twitter_key = "";
        String twitter_secret = "";

        // Without an application context the two resource strings are not read.
        final Context ctx = AppContextProvider.getContext();
        if(ctx != null) {
            twitter_key = ctx.getResources().getString(R.string.twitter_consumer_key);
            twitter_secret = ctx.getResources().getString(R.string.twitter_consumer_secret);
        }

        // Any exception from the library is logged rather than thrown, so refresh still goes on to
        // apply the access token.
        try {
            mTwitter.setOAuthConsumer(twitter_key, twitter_secret);
        } catch (Exception e) {
            Log.error(TwitterAccount.class, "setUpOAuthConsumer: " + e.getLocalizedMessage());
        }
    }


    /** set the acces token to be used when making requests */
    private void setUpOAuthAccessToken(String theToken, String theTokenSecret) {
        // A failure here is logged and sent to analytics, but the caller still marks the account
        // signed in.
        try {
            mTwitter.setOAuthAccessToken(new AccessToken(theToken, theTokenSecret));

        } catch (Exception e) {
            Log.error(TwitterAccount.class, "setOAuthAccessToken: " + e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }
    }


    /**
     * The screen name is read from the client before refresh applies the new token. If that read
     * fails, the previous mScreenName is what gets saved. The token and secret are saved either
     * way, and refresh then loads them, marks the account signed in and starts the lookups.
     */
    public void signIn(final AccessToken accessToken)
    {
        String theToken = accessToken.getToken();
        String theTokenSecret = accessToken.getTokenSecret();

        try {
            mScreenName = mTwitter.getScreenName();
        } catch (final Exception e) {
            Log.error(getClass(), "signIn failed: " + e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }

        // Save the access token tokens for later use
        GameUtils.saveStringPref(TwitterValues.TWITTER_ACCESS_TOKEN_SHARED_PREF_KEY, theToken);
        GameUtils.saveStringPref(TwitterValues.TWITTER_ACCESS_TOKEN_SECRET_SHARED_PREF_KEY, theTokenSecret);
        GameUtils.saveStringPref(TwitterValues.TWITTER_SCREEN_NAME, mScreenName);

        refresh();
    }


    public void signOut()
    {
        // Drops the access token from the live client before the stored copy is removed.
        mTwitter.setOAuthAccessToken(null);

        // Remove all webview cookies
        CookieManager cookieManager = CookieManager.getInstance();

        int sdkVer = Build.VERSION.SDK_INT;

        // removeAllCookies exists only from API 21 (Lollipop), so older versions use
        // removeAllCookie; passing null means no completion callback.
        if (sdkVer < Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookie();
        } else {
            cookieManager.removeAllCookies(null);
        }

        clearStoredAuthDetails();
        mSignedIn = false;
        mId = -1;
        mFriendsIds.clear();
    }


    /**
     * Writes null under the three keys that setUpOAuthAccessToken and signIn use.
     */
    private void clearStoredAuthDetails()
    {
        // Clear the stored access token and screen name
        GameUtils.saveStringPref(TwitterValues.TWITTER_ACCESS_TOKEN_SHARED_PREF_KEY, null);
        GameUtils.saveStringPref(TwitterValues.TWITTER_ACCESS_TOKEN_SECRET_SHARED_PREF_KEY, null);
        GameUtils.saveStringPref(TwitterValues.TWITTER_SCREEN_NAME, null);
    }


    public void removeFriend(long id) {
        mFriendsIds.remove(id);
    }

    public void addFriend(long id) {
        mFriendsIds.add(id);
    }

    public boolean isFriend(final User user) {
        // A null user yields false rather than an exception, and so does a signed-out account even
        // when ids are cached.
        return isSignedIn() && user != null && mFriendsIds.contains(user.getId());
    }

    public boolean isFriend(long userId) {
        return isSignedIn() && mFriendsIds.contains(userId);
    }

    public long getUserId() {
        return mId;
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public Twitter getTwitter() {
        return mTwitter;
    }

    public String getScreenName() {
        // Gives an empty string instead of null when no name is stored.
        return (mScreenName == null) ? "" : mScreenName;
    }
}
