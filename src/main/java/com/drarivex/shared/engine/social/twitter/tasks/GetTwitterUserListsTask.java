/*
 * Fetches the user lists belonging to the given user id on a background thread and returns them to
 * the listener on the main thread. Either caught exception is logged under the class's canonical
 * name and reported as onFailed.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

class GetTwitterUserListsTask extends AsyncTask<Void, Void, List<UserList>>{
    public interface OnReceivedUserLists {
        void onReceivedUserLists(List<UserList> userLists);
        void onFailed();
    }

    private static final String TAG = GetTwitterUserListsTask.class.getCanonicalName();

    private final Twitter mTwitter;
    private final long mUserId;
    private final OnReceivedUserLists mListener;

    private GetTwitterUserListsTask(Twitter twitter, long userId, OnReceivedUserLists listener) {
        mTwitter = twitter;
        mUserId = userId;
        mListener = listener;
    }

    @Override
    protected List<UserList> doInBackground(Void... params) {
        try {
            // The user is chosen by numeric id, so a -1 from TwitterAccount.getUserId would not
            // identify anyone.
            return mTwitter.getUserLists(mUserId);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.e(TAG, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<UserList> userLists) {
        if (userLists != null) {
            mListener.onReceivedUserLists(userLists);
        } else {
            mListener.onFailed();
        }
    }
}
