/*
 * Fetches the signed-in user's favourited tweets as a ParallelAsyncTask and delivers them through
 * OnReceivedStatuses in onPostExecute. When a TwitterException occurs, its HTTP status and
 * retry-after value are kept for onFailed; otherwise both stay -1.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetUserFavouritesTask extends ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private final Twitter mTwitter;
    private final OnReceivedStatuses mListener;

    private int mErrorCode = -1;
    private int mResetTime = -1;

    public GetUserFavouritesTask(Twitter twitter, OnReceivedStatuses listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        try {
            // With no paging argument, only the library's default first page is returned.
            return mTwitter.getFavorites();
        } catch (IllegalStateException e) {
            Log.error(GetUserFavouritesTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetUserFavouritesTask.class, "TwitterException", e);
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
