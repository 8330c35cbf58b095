/*
 * Posts a new tweet described by a StatusUpdate and returns the created status to the listener. On
 * failure it returns a readable error message instead. Unlike most sibling tasks, it reports a
 * message string rather than a numeric code.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterStatusUpdateTask extends AsyncTask<Void, Void, twitter4j.Status> {
    public interface OnReceivedStatus {
        void onReceivedStatus(twitter4j.Status status);

        void onFailed(String errorMessage);
    }

    private final Twitter mTwitter;
    private final OnReceivedStatus mListener;
    private final StatusUpdate mUpdateStatus;

    /**
     * Set only in the catch blocks and read in onPostExecute after doInBackground has returned
     * null.
     */
    private String mErrorMessage = null;

    public TwitterStatusUpdateTask(Twitter twitter, StatusUpdate updateStatus, OnReceivedStatus listener) {
        mTwitter = twitter;
        mListener = listener;
        mUpdateStatus = updateStatus;
    }

    @Override
    protected twitter4j.Status doInBackground(Void... params) {
        try {
            return mTwitter.updateStatus(mUpdateStatus);
        } catch (IllegalStateException e) {
            Log.error(TwitterStatusUpdateTask.class, "IllegalStateException", e);
            // An IllegalStateException carries no API message, so a fixed text is passed to the
            // listener.
            mErrorMessage = "Unknown error occurred.";
        } catch (TwitterException e) {
            Log.error(TwitterStatusUpdateTask.class, "TwitterException", e);
            // Takes the error text parsed from the API response rather than the exception's full
            // getMessage text.
            mErrorMessage = e.getErrorMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(twitter4j.Status status) {
        if (status != null) {
            mListener.onReceivedStatus(status);
        } else {
            mListener.onFailed(mErrorMessage);
        }
    }
}
