/*
 * Fetches a page of tweets from one of a user's lists, chosen by slug. On the first run it
 * searches the user's lists for a matching slug and caches that list's id in a static field. Later
 * runs of any instance skip the search and read the cached list directly. Statuses and failures go
 * to an OnReceivedStatuses listener in the same way as the other timeline tasks.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.util.Log;

import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

class TwitterGetUsersListSlugTask extends ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private static final String TAG = TwitterGetUsersListSlugTask.class.getCanonicalName();
    /**
     * Shared by every instance and never reset, so once it is set, later tasks ignore their own
     * userId and slug and reuse this list id; -1 means no list found yet.
     */
    private static long sListId = -1L;

    private int mErrorCode = -1;
    private int mResetTime = -1;
    private final Twitter mTwitter;
    private final long mUserId;
    private final Paging mPaging;
    private final String mSlug;
    private final OnReceivedStatuses mListener;

    private TwitterGetUsersListSlugTask(Twitter twitter, long userId, Paging paging, String slug, OnReceivedStatuses listener) {
        mTwitter = twitter;
        mUserId = userId;
        mPaging = paging;
        mSlug = slug;
        mListener = listener;
    }
    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        try {
            if (sListId < 0L) {
                ResponseList<UserList> userLists = mTwitter.getUserLists(mUserId);
                // Only the first list whose slug equals mSlug is used, and the comparison is
                // case-sensitive.
                for (UserList userList : userLists) {
                    if (userList.getSlug().equals(mSlug)) {
                        sListId = userList.getId();
                        Log.d(Long.toString(sListId), "List id for twiiter from where we are getting tweet id = "
                                + Long.toString(sListId) + mUserId);

                        return mTwitter.getUserListStatuses(userList.getId(), mPaging);
                    }
                }
            } else {
                return mTwitter.getUserListStatuses(sListId, mPaging);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.e(TAG, "TwitterException", e);
            mErrorCode = e.getStatusCode();
            mResetTime = e.getRetryAfter();
        }
        // Reached when an exception was caught or when no slug matched; a missed slug leaves both
        // error fields at -1, so the listener gets onFailed(-1, -1).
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
