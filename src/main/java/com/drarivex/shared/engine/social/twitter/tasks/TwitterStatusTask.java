/*
 * Fetches a single tweet by id in the background and delivers it to an OnReceivedStatus listener.
 * On failure it delivers the HTTP status code from a TwitterException, or -1 for an
 * IllegalStateException.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatus;

import twitter4j.Twitter;
import twitter4j.TwitterException;

class TwitterStatusTask extends AsyncTask<Void, Void, twitter4j.Status> {
    private int mErrorCode = -1;
    private final Twitter mTwitter;
    private final OnReceivedStatus mListener;
    private final long mStatusId;

    private TwitterStatusTask(Twitter twitter, long statusId, OnReceivedStatus listener) {
        mTwitter = twitter;
        mListener = listener;
        mStatusId = statusId;
    }

    @Override
    protected twitter4j.Status doInBackground(Void... params) {
        try {
            // An API-side failure for this id arrives as a TwitterException, and its status code
            // is kept for onFailed.
            return mTwitter.showStatus(mStatusId);
        } catch (IllegalStateException e) {
            Log.error(TwitterStatusTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterStatusTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
        }
        return null;
    }

    @Override
    protected void onPostExecute(twitter4j.Status status) {
        if (status != null) {
            mListener.onReceivedStatus(status);
        } else {
            mListener.onFailed(mErrorCode);
        }
    }
}
