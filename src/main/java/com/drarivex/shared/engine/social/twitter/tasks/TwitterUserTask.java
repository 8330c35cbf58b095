/*
 * Loads a user profile by numeric id in the background and hands the User to an
 * OnReceivedTwitterUser listener. Any caught exception ends in an onFailed call that carries no
 * error details.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

class TwitterUserTask extends AsyncTask<Void, Void, User> {
    public interface OnReceivedTwitterUser {
        void onReceivedTwitterUser(User user);

        void onFailed();
    }

    private final Twitter mTwitter;
    private final long mUserId;
    private final OnReceivedTwitterUser mListener;

    private TwitterUserTask(Twitter twitter, long userId, OnReceivedTwitterUser listener) {
        mTwitter = twitter;
        mUserId = userId;
        mListener = listener;
    }

    @Override
    protected User doInBackground(Void... params) {
        try {
            // Only the id is sent, and whatever User the API returns for it is passed through
            // unchanged.
            return mTwitter.showUser(mUserId);
        } catch (IllegalStateException e) {
            Log.error(TwitterUserTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterUserTask.class, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(User user) {
        // Both exception paths return null, so this single check separates success from every
        // failure.
        if (user != null) {
            mListener.onReceivedTwitterUser(user);
        } else {
            mListener.onFailed();
        }
    }
}
