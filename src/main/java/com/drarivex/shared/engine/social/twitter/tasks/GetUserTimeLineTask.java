/*
 * Fetches one page of the authenticated account's home timeline on a background thread and hands
 * the result to an OnReceivedStatuses listener. doInBackground either returns the page or records
 * the failure's HTTP status and retry-after value in fields. onPostExecute then calls
 * onReceivedStatuses when a page came back and onFailed otherwise.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetUserTimeLineTask extends
        ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>>{
    /**
     * Stays -1, as does mResetTime, when the failure is an IllegalStateException, so the listener
     * then receives -1 for both values.
     */
    private int mErrorCode = -1;
    private int mResetTime = -1;
    private final Twitter mTwitter;
    private final Paging mPaging;
    private final OnReceivedStatuses mListener;

	public GetUserTimeLineTask(Twitter twitter, Paging paging, OnReceivedStatuses listener){
		mTwitter = twitter;
		mPaging = paging;
		mListener = listener;
	}
	@Override
	protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        try {
            // Requests the home timeline with the caller's Paging as given, not a timeline chosen
            // by user id.
            return mTwitter.getHomeTimeline(mPaging);
        } catch (IllegalStateException e) {
            Log.error(GetUserTimeLineTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetUserTimeLineTask.class, "TwitterException", e);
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
