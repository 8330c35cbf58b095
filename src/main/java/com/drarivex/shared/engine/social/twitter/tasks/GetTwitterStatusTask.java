/*
 * Fetches one tweet by its id on a background thread and passes it to the listener on the main
 * thread. A logged exception leaves the result null, which is reported as onFailed with no detail.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;

class GetTwitterStatusTask extends AsyncTask<Void, Void, twitter4j.Status> {
    public interface OnReceivedStatus {
        void onReceivedStatus(twitter4j.Status status);
        void onFailed();
    }

    private final Twitter mTwitter;
    /**
     * Id of the tweet to fetch, fixed at construction.
     */
    private final long mStatusId;
    private final OnReceivedStatus mListener;

    private GetTwitterStatusTask(Twitter twitter, long statusId, OnReceivedStatus listener) {
        mTwitter = twitter;
        mListener = listener;
        mStatusId = statusId;
    }

    @Override
    protected twitter4j.Status doInBackground(Void... params) {
        try {
            return mTwitter.showStatus(mStatusId);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterStatusTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterStatusTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(twitter4j.Status status) {
        if (status != null) {
            mListener.onReceivedStatus(status);
        } else {
            mListener.onFailed();
        }
    }
}
