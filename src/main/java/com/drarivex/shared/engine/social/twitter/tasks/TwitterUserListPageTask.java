/*
 * Fetches one page of tweets from a list identified by its numeric id and passes them to the
 * task's own nested OnReceivedStatuses listener. Failures of either kind end in a bare onFailed
 * call with no code or retry time.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

class TwitterUserListPageTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    /**
     * A nested interface, distinct from the shared listeners.OnReceivedStatuses that other tasks
     * use; its onFailed takes no arguments.
     */
    public interface OnReceivedStatuses {
        void onReceivedStatuses(ResponseList<twitter4j.Status> statuses);

        void onFailed();
    }

    private final Twitter mTwitter;
    private final Paging mPaging;
    private final OnReceivedStatuses mListener;
    /**
     * Held as an int and widened to long when passed to getUserListStatuses.
     */
    private final int mUserListId;

    private TwitterUserListPageTask(Twitter twitter, int userListId, Paging paging, OnReceivedStatuses listener) {
        mTwitter = twitter;
        mPaging = paging;
        mListener = listener;
        mUserListId = userListId;
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        try {
            return mTwitter.getUserListStatuses(mUserListId, mPaging);
        } catch (IllegalStateException e) {
            Log.error(TwitterUserListPageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterUserListPageTask.class, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {
        if (statuses != null) {
            mListener.onReceivedStatuses(statuses);
        } else {
            mListener.onFailed();
        }
    }
}
