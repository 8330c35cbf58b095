/*
 * Starts the OAuth flow by requesting a request token bound to a callback URL read from the app's
 * string resources. It then reports either the token or the error message and HTTP status to an
 * OnReceivedRequestToken listener. Both the resource lookup and the network call run in
 * doInBackground, using the context returned by AppContextProvider.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.content.Context;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class TwitterRequestTokenTask extends ParallelAsyncTask<Void, Void, RequestToken> {
    public interface OnReceivedRequestToken {
        void onReceivedRequestToken(RequestToken requestToken);

        void onFailed(String error, int code);
    }

    /**
     * Stays null, and mCode stays -1, when an IllegalStateException is the cause, so onFailed can
     * receive a null message.
     */
    private String mError = null;
    private int mCode = -1;
    private final Twitter mTwitter;
    private final OnReceivedRequestToken mListener;

    public TwitterRequestTokenTask(Twitter twitter, OnReceivedRequestToken listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected RequestToken doInBackground(Void... params) {
        try {
            final Context ctx = AppContextProvider.getContext();
            // The callback is where the authorization step redirects after approval; the verifier
            // returned there is what the access-token exchange later needs.
            final String twitter_callback = ctx.getResources().getString(R.string.twitter_callback);
            return mTwitter.getOAuthRequestToken(twitter_callback);
        }
        catch (IllegalStateException e) {
            Log.error(TwitterRequestTokenTask.class, "IllegalStateException", e);
        }
        catch (TwitterException e) {
            Log.error(TwitterRequestTokenTask.class, "TwitterException", e);
            mError = e.getMessage();
            mCode = e.getStatusCode();
        }
        return null;
    }

    @Override
    protected void onPostExecute(RequestToken requestToken) {
        if (requestToken != null)
            mListener.onReceivedRequestToken(requestToken);
        else
            mListener.onFailed(mError, mCode);
    }
}
