/*
 * Fetches one page of tweets from a user list on a background thread. On success the statuses go
 * to OnReceivedStatuses on the main thread. On failure the listener gets the HTTP status and
 * retry-after value taken from a TwitterException.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

class GetTwitterUserListPageTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private final Twitter mTwitter;
    private final Paging mPaging;
    private final OnReceivedStatuses mListener;
    private final int mUserListId;

    /**
     * Both stay -1 unless a TwitterException fills them, so an IllegalStateException reaches
     * onFailed as (-1, -1). They are written on the worker thread and read in onPostExecute, which
     * AsyncTask runs after doInBackground.
     */
    private int mErrorCode = -1;
    private int mResetTime = -1;

    private GetTwitterUserListPageTask(Twitter twitter, int userListId, Paging paging, OnReceivedStatuses listener) {
        mTwitter = twitter;
        mPaging = paging;
        mListener = listener;
        mUserListId = userListId;
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        try {
            // mPaging selects which page of the list, and how many tweets, the call returns.
            return mTwitter.getUserListStatuses(mUserListId, mPaging);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterUserListPageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterUserListPageTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
            mResetTime = e.getRetryAfter();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {
        if (statuses != null) {
            mListener.onReceivedStatuses(statuses);
        } else {
            mListener.onFailed(mErrorCode, mResetTime);
        }
    }
}
