/*
 * Fetches one page of the authenticated user's home timeline with the caller's Paging. It reports
 * either the statuses or the failure's status code and retry-after value to an OnReceivedStatuses
 * listener. It extends plain AsyncTask, while some sibling tasks extend ParallelAsyncTask.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

class TwitterHomeTimeLinePageTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    /**
     * -1 in either error field means no TwitterException supplied a value, as on the
     * IllegalStateException path.
     */
    private int mErrorCode = -1;
    private int mResetTime = -1;
    private final Twitter mTwitter;
    private final Paging mPaging;
    private final OnReceivedStatuses mListener;

    private TwitterHomeTimeLinePageTask(Twitter twitter, Paging paging, OnReceivedStatuses listener) {
        mTwitter = twitter;
        mPaging = paging;
        mListener = listener;
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        try {
            return mTwitter.getHomeTimeline(mPaging);
        } catch (IllegalStateException e) {
            Log.error(TwitterHomeTimeLinePageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterHomeTimeLinePageTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
            mResetTime = e.getRetryAfter();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {
        // Any null result goes to onFailed, whether it came from a caught exception or straight
        // from the call.
        if (statuses != null) {
            mListener.onReceivedStatuses(statuses);
        } else {
            mListener.onFailed(mErrorCode, mResetTime);
        }
    }
}
