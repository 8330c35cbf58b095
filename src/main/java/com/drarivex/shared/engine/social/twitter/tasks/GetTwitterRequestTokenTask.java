/*
 * Starts the OAuth sign-in by asking for a request token on a background thread. The callback URL
 * comes from the app's string resources, so the provider redirects there after approval. A logged
 * exception gives a null token, which onPostExecute on the main thread reports as onFailed;
 * otherwise the token goes to onReceivedRequestToken.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

class GetTwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
    public interface OnReceivedRequestToken {
        void onReceivedRequestToken(RequestToken requestToken);
        void onFailed();
    }

    private final Twitter mTwitter;
    private final OnReceivedRequestToken mListener;

    private GetTwitterRequestTokenTask(Twitter twitter, OnReceivedRequestToken listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected RequestToken doInBackground(Void... params) {
        try {
            final Context ctx = AppContextProvider.getContext();
            String twitter_callback = ctx.getResources().getString(R.string.twitter_callback);

            // The client keeps this request token, and a later access-token exchange on the same
            // client depends on it.
            return mTwitter.getOAuthRequestToken(twitter_callback);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterRequestTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterRequestTokenTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(RequestToken requestToken) {
        if (requestToken != null) {
            mListener.onReceivedRequestToken(requestToken);
        } else {
            mListener.onFailed();
        }
    }
}
