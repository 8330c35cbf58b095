/*
 * Exchanges an OAuth verifier for an access token on a background thread, using the request token
 * the given client already holds. Either caught exception is logged and turns into a null result.
 * onPostExecute, on the main thread, reports that null as onFailed and otherwise passes the token
 * on.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

class GetTwitterAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
    public interface OnReceivedAccessToken {
        void onReceivedAccessToken(AccessToken accessToken);
        void onFailed();
    }

    private final Twitter mTwitter;
    private final String mOauthVerifier;
    private final OnReceivedAccessToken mListener;

    private GetTwitterAccessTokenTask(Twitter twitter, String oauthVerifier, OnReceivedAccessToken listener) {
        mTwitter = twitter;
        mOauthVerifier = oauthVerifier;
        mListener = listener;
    }

    @Override
    protected AccessToken doInBackground(Void... params) {
        try {
            // Throws IllegalStateException when the client holds no request token, which is logged
            // like a network error.
            return mTwitter.getOAuthAccessToken(mOauthVerifier);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterAccessTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterAccessTokenTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(AccessToken accessToken) {
        if (accessToken != null) {
            mListener.onReceivedAccessToken(accessToken);
        } else {
            mListener.onFailed();
        }
    }
}
