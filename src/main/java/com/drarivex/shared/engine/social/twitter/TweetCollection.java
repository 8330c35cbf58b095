package com.drarivex.shared.engine.social.twitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Status;

class TweetCollection {
	
	
	private final ArrayList<Status> mTweets = new ArrayList<Status>();	
	private final String            mName;

	private long[] mUserIds = null;
	
	private boolean mShouldFilterTweets = false;
	
	
	/**
	 * Create a collection, which is a category of tweets by user id.
	 * @param shouldFilterTweets whether tweets in this collection should be filtered
	 */
	public TweetCollection(String name, long[] userIds, boolean shouldFilterTweets) {
		
		// An empty array is accepted; then tweetMatchesUserList never matches.
		if(userIds == null) {
			throw new NullPointerException("User Ids cannot be null");
		}
		
		mName = name;
		mUserIds = userIds;
		
		mShouldFilterTweets = shouldFilterTweets;
	}
	
	
	public boolean tweetMatchesUserList(Status status) {
		
		// Linear scan over the configured ids; the status must carry a user.
		long userId = status.getUser().getId();
		boolean isUserCollectionMatched = false;
		
		for(long userIdInCollection : mUserIds) {
			if(userId == userIdInCollection) {
				isUserCollectionMatched = true;
				break;
			}
		}
		
		return isUserCollectionMatched;
	}
	
	
	/**
	 * Adds a tweet, or swaps it for one with the same id while keeping its list position.
	 */
	public void addTweet(Status newTweet) {
		
		boolean found = false;
		
		for(Status tweet : mTweets) {
			if(tweet.getId() == newTweet.getId()) {
				found = true;
				
				int oldIndex = mTweets.indexOf(tweet);
				mTweets.remove(oldIndex);
				mTweets.add(oldIndex, newTweet);
				
				// Leaving the loop right after changing the list avoids a
				// ConcurrentModificationException from the iterator.
				break;
			}
		}
		
		if(found == false) {
			mTweets.add(newTweet);
		}
	}
	
	
	/**
	 * Replace in the collection the existing tweet with same id as status as that parameter
	 */
	public void replaceTweet(Status status) {

		// Does nothing if no tweet has this id.
		for(Status tweet : mTweets) {
			if(tweet.getId() == status.getId()) {
				int oldIndex = mTweets.indexOf(tweet);
				mTweets.remove(oldIndex);
				mTweets.add(oldIndex, status);
				break;
			}
		}
	}


	/**
	 * Replace an existing tweet in the collection, first finds 'old status' based on its id, and replaces it with the new status
	 * @param oldStatusId id of the tweet to replace
	 * @param newStatus tweet to put in its place
	 */
	public void replaceTweet(long oldStatusId, Status newStatus) {

		for(Status tweet : mTweets) {
			if(tweet.getId() == oldStatusId) {
				int oldIndex = mTweets.indexOf(tweet);
				mTweets.remove(oldIndex);
				mTweets.add(oldIndex, newStatus);
				break;
			}
		}
	}

	
	/**
	 * Get the name of this collection instance
	 */
	public String getName() {
		return mName;
	}
	

	/**
	 * Get whether this collection should filter tweets
	 */
	public boolean getShouldFilterTweets() {
		return mShouldFilterTweets;
	}
	

	/**
	 * Get an array of all user ids in this collection group
	 */
	public long[] getUserIds() {
		return mUserIds;
	}
	
	
	/**
	 * Get a list of all tweets in this collection, sorted
	 */
	public List<Status> getTweets() {
		// Sorts the stored list in place and returns it, so callers get the live list, not a copy.
		Collections.sort(mTweets, TweetStore.sTweetComparator);
		return mTweets;
	};
	

	
}
