/*
 * Retrieves the lists associated with a given user id and hands them to an OnReceivedUserLists
 * listener. Either caught exception is logged through android.util.Log and ends in an
 * argument-free onFailed.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;
import android.util.Log;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

class TwitterUserListsTask extends AsyncTask<Void, Void, ResponseList<UserList>> {
    /**
     * The canonical class name serves as the tag for android.util.Log here, while most sibling
     * tasks use the engine's Log wrapper.
     */
    private static final String TAG = TwitterUserListsTask.class.getCanonicalName();

    public interface OnReceivedUserLists {
        void onReceivedUserLists(ResponseList<UserList> userLists);

        void onFailed();
    }

    private final Twitter mTwitter;
    private final long mUserId;
    private final OnReceivedUserLists mListener;

    private TwitterUserListsTask(Twitter twitter, long userId, OnReceivedUserLists listener) {
        mTwitter = twitter;
        mUserId = userId;
        mListener = listener;
    }

    @Override
    protected ResponseList<UserList> doInBackground(Void... params) {
        try {
            return mTwitter.getUserLists(mUserId);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.e(TAG, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<UserList> userLists) {
        // An empty response still counts as success; only null, which comes from a caught
        // exception, goes to onFailed.
        if (userLists != null) {
            mListener.onReceivedUserLists(userLists);
        } else {
            mListener.onFailed();
        }
    }
}
