/*
 * Fetches one page of a user timeline: a specific user's when a positive id is given, otherwise
 * the authenticated account's own. The status code and retry-after value from a TwitterException
 * are kept in fields. When no page comes back, they are passed to the shared OnReceivedStatuses
 * listener.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

class TwitterUserTimeLinePageTask extends
        ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
	private int mErrorCode = -1;
    private int mResetTime = -1;
	private final Twitter mTwitter;
    private final long mUserId;
    private final Paging mPaging;
    private final OnReceivedStatuses mListener;


    private TwitterUserTimeLinePageTask(Twitter twitter,long userId, Paging paging, OnReceivedStatuses listener) {
        // Logs the requested id at construction, before any request runs.
        Log.debug(TwitterUserTimeLinePageTask.class, "userId=" + userId);
    	
    	mTwitter = twitter;
    	mUserId = userId;
        mPaging = paging;
        mListener = listener;
    }
    
    @Override
	protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
    	 try {
    		 // Zero or negative ids select the authenticated account; for example, userId 0 takes
    		 // the else branch and calls getUserTimeline without an id.
    		 if(mUserId > 0L){
    			 // The printed text comes from its own getUserTimeline call, made before the one
    			 // returned below; if that call throws, the catch blocks handle it the same way.
    			 System.out.println("return"+mTwitter.getUserTimeline(mUserId, mPaging));
    			 return mTwitter.getUserTimeline(mUserId, mPaging);
    		 }
    		 else{
    			 System.out.println("return2"+mTwitter.getUserTimeline(mPaging));
    			 return mTwitter.getUserTimeline(mPaging);
    		 }
        } catch (IllegalStateException e) {
            Log.error(TwitterUserTimeLinePageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterUserTimeLinePageTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
            // Like the status code, this stays -1 unless a TwitterException supplied a value.
            mResetTime = e.getRetryAfter();
        }
        return null;
	}
    @Override
    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {

            // A null page here means one of the catch blocks ran, so the recorded error fields are
            // what onFailed receives.
            if (statuses != null) {
                mListener.onReceivedStatuses(statuses);
            } else {
                mListener.onFailed(mErrorCode, mResetTime);
            }
            
    }
}
