/*
 * Looks up the signed-in user's numeric id on a background thread. The result is boxed so that
 * null can stand for failure; onPostExecute on the main thread unboxes it for onReceivedTwitterId
 * or calls onFailed.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;

class GetTwitterIdTask extends AsyncTask<Void, Void, Long> {
    public interface OnReceivedTwitterId {
        void onReceivedTwitterId(long id);
        void onFailed();
    }

    private final Twitter mTwitter;
    private final OnReceivedTwitterId mListener;

    private GetTwitterIdTask(Twitter twitter, OnReceivedTwitterId listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected Long doInBackground(Void... params) {
        try {
            return mTwitter.getId();
        } catch (IllegalStateException e) {
            Log.error(GetTwitterIdTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterIdTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Long twitterId) {
        if (twitterId != null) {
            mListener.onReceivedTwitterId(twitterId);
        } else {
            mListener.onFailed();
        }
    }
}
