/*
 * Loads the ids of accounts the authenticated user follows and passes them to the listener as a
 * raw long array. On failure the listener instead gets the status code and retry-after value
 * captured from a TwitterException.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterFriendsIdsTask extends AsyncTask<Void, Void, IDs> {
    public interface OnReceivedTwitterFriendsIdsListener {
        void onReceivedTwitterFriendsIds(long[] ids);

        void onFailed(int errorCode, int resetTime);
    }

    /**
     * Both error fields default to -1 and are overwritten only when a TwitterException is caught.
     */
    private int mErrorCode = -1;
    private int mResetTime = -1;
    private final Twitter mTwitter;
    private final OnReceivedTwitterFriendsIdsListener mListener;

    public TwitterFriendsIdsTask(Twitter twitter, OnReceivedTwitterFriendsIdsListener listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected IDs doInBackground(Void... params) {
        try {
            // Cursor -1 asks for the first page, and no later cursor is followed, so only the ids
            // in that one response reach the listener.
            return mTwitter.getFriendsIDs(-1L);
        } catch (IllegalStateException e) {
            Log.error(TwitterFriendsIdsTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterFriendsIdsTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
            mResetTime = e.getRetryAfter();
        }
        return null;
    }

    @Override
    protected void onPostExecute(IDs twitterFriendsIds) {
        if (twitterFriendsIds != null) {
            // getIDs unwraps the cursored response into the plain array the listener expects.
            mListener.onReceivedTwitterFriendsIds(twitterFriendsIds.getIDs());
        } else {
            mListener.onFailed(mErrorCode, mResetTime);
        }
    }
}
