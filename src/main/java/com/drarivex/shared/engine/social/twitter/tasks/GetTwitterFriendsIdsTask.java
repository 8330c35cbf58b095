/*
 * Fetches the ids of the accounts the signed-in user follows on a background thread. It hands the
 * raw id array to the listener on the main thread, or calls onFailed when a caught exception left
 * the result null.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

class GetTwitterFriendsIdsTask extends AsyncTask<Void, Void, IDs> {
    public interface OnReceivedTwitterFriendsIdsListener {
        void onReceivedTwitterFriendsIds(long[] twitterFriendsIds);
        void onFailed();
    }

    private final Twitter mTwitter;
    private final OnReceivedTwitterFriendsIdsListener mListener;

    private GetTwitterFriendsIdsTask(Twitter twitter, OnReceivedTwitterFriendsIdsListener listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected IDs doInBackground(Void... params) {
        try {
            // Cursor -1 asks for the first page only; no later pages are requested.
            return mTwitter.getFriendsIDs(-1);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterFriendsIdsTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterFriendsIdsTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(IDs twitterFriendsIds) {
        if (twitterFriendsIds != null) {
            mListener.onReceivedTwitterFriendsIds(twitterFriendsIds.getIDs());
        } else {
            mListener.onFailed();
        }
    }
}
