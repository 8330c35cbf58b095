/*
 * Looks up the numeric id of the authenticated account off the main thread and passes it to an
 * OnReceivedTwitterId listener. If either caught exception occurs, onFailed is called with no
 * details.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterIdTask extends AsyncTask<Void, Void, Long> {
    public interface OnReceivedTwitterId {
        void onReceivedTwitterId(long twitterId);

        void onFailed();
    }

    private final Twitter mTwitter;
    private final OnReceivedTwitterId mListener;

    public TwitterIdTask(Twitter twitter, OnReceivedTwitterId listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected Long doInBackground(Void... params) {
        try {
            // The primitive long from getId is boxed into Long so that null can mark failure in
            // onPostExecute.
            return mTwitter.getId();
        } catch (IllegalStateException e) {
            Log.error(TwitterIdTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterIdTask.class, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long twitterId) {
        // Unboxing happens only after the null check, so a failed lookup never reaches
        // onReceivedTwitterId.
        if (twitterId != null) {
            mListener.onReceivedTwitterId(twitterId);
        } else {
            mListener.onFailed();
        }
    }
}
