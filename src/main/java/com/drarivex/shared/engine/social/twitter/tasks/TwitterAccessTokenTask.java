/*
 * Exchanges an OAuth verifier for an access token on a background thread and reports the outcome
 * to an OnReceivedAccessToken listener. A null result from doInBackground signals failure, and
 * onFailed then gets the HTTP status captured from a TwitterException.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
    public interface OnReceivedAccessToken {
        void onReceivedAccessToken(AccessToken accessToken);

        void onFailed(int errorCode);
    }

    /**
     * Written only in the TwitterException branch, so it stays -1 when an IllegalStateException
     * caused the failure.
     */
    private int mErrorCode = -1;
    private final Twitter mTwitter;
    private final String mOauthVerifier;
    private final OnReceivedAccessToken mListener;

    public TwitterAccessTokenTask(Twitter twitter, String oauthVerifier, OnReceivedAccessToken listener) {
        mTwitter = twitter;
        mOauthVerifier = oauthVerifier;
        mListener = listener;
    }

    @Override
    protected AccessToken doInBackground(Void... params) {
        try {
            // Relies on request-token state the Twitter instance already holds, so the verifier
            // must belong to that earlier token.
            return mTwitter.getOAuthAccessToken(mOauthVerifier);
        } catch (IllegalStateException e) {
            Log.error(TwitterAccessTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterAccessTokenTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
        }
        return null;
    }

    @Override
    protected void onPostExecute(AccessToken accessToken) {
        if (accessToken != null) {
            mListener.onReceivedAccessToken(accessToken);
        } else {
            mListener.onFailed(mErrorCode);
        }
    }
}
