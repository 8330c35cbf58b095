package com.drarivex.game.engine.requests;

import com.drarivex.shared.engine.SharedConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains information about pending POST requests, and is used
 * in-app to keep track of needed POST requests pending.
 */
public class EventPostPendingObject
{
	/**
	 * Stays true for the url/id constructor, whose pending votes and value stay 0.
	 */
	private boolean mIsVote 	= true;
	
	// Failed attempts counter, used if some requests fails
	private int mAttempts 		= 0;
	
	// Pending VOTES to send.
	private int mVotesPending;
	
	// The URL to vote for
	private String mVoteURL;
	
	/** Value to send, e.g count */
	private int mValue;
	
	// DB internal ID
	private long mId = -1;
	
	private Map<String, String> mExtraPostData = new HashMap<String, String>();
	
	/**
	 * Copy constructor.
	 * 
	 * @param postObject The post object to copy from.
	 */
	public EventPostPendingObject(EventPostPendingObject postObject)
	{
		// Attempts and DB id are not copied, so a copy starts at 0 attempts with id -1.
		mVotesPending 	= postObject.getPendingVotes();
		mVoteURL 		= postObject.getVoteURL();
		mIsVote 		= postObject.isVote();
		mValue 			= postObject.getValue();
		
		if (postObject.hasExtraPostData())
		{			
			mExtraPostData.putAll(postObject.getExtraPostData());
		}
		
		validateUrl();
	}
	
	/**
	 * Constructor denoting a valued POST.
	 * 
	 * @param url The URL to post to.
	 * @param votesToSend The value to send.
	 */
	public EventPostPendingObject(String url, int votesToSend)
	{
		// A valued POST counts as one pending send and carries its number in mValue, not
		// mVotesPending.
		mVotesPending 	= 1;
		mIsVote			= false;
		mValue 			= votesToSend;
		mVoteURL 		= url;
		
		validateUrl();
	}
	/**
	 * Constructor denoting any request to POST.
	 * 
	 * @param url The URL to post to.
	 * @param id The DB Id.
	 */
	public EventPostPendingObject(String url, long id)
	{
		mVoteURL 		= url;
		mId 			= id;
		
		validateUrl();
	}
	
	/**
	 * Retrieval of failed attempts on object send.
	 * 
	 * @return The attempts amount.
	 */
	public int getAttempts()
	{
		return mAttempts;
	}
	
	/**
	 * Increments the failure counter. Used to avoid retrying too many times.
	 */
	public void incrementFailedAttempts()
	{
		mAttempts++;
	}
	
	/**
	 * Increases the vote counter by 1. To encapsulate second entries of
	 * this EventPostPendingObject to allow a pending 'state' with only the vote URL
	 * as a reference.
	 */
	public void incrementPendingVotes()
	{
		// Requests build their POST data when constructed, so increments after that are not sent
		// by an existing request.
		mVotesPending++;
	}
	
	/**
	 * Retrieves number of pending votes.
	 * 
	 * @return The number of pending votes.
	 */
	public int getPendingVotes()
	{
		return mVotesPending;
	}
	
	/**
	 * Retrieval of a value to send for this particular POST.
	 * Valueless posts will return 0 for this method.
	 * 
	 * @return The value containing info to be sent on POST.
	 */
	public int getValue()
	{
		return mValue;
	}
	
	/**
	 * Resets the number of votes pending to zero.
	 */
	public void reset()
	{
		mVotesPending = 0;
	}
	
	/**
	 * Returns the URL to vote for.
	 * 
	 * @return The voting URL, in string format.
	 */
	public String getVoteURL()
	{
		return mVoteURL;
	}
	
	/**
	 * Retrieves whether this is a vote
	 * POST or valued POST.
	 * 
	 * @return true if this is a vote post.
	 */
	public boolean isVote()
	{
		return mIsVote;
	}
	
	/**
	 * Returns DB Id. Used for DB removal.
	 * 
	 * @return The DB Id.
	 */
	public long getId()
	{
		return mId;
	}
	
	/**
	 * Sets DB Id.
	 * 
	 * @param newId The DB Id.
	 */
	public void setId(long newId)
	{
		mId = newId;
	}
	
	/**
	 * Checks whether this post object holds any extra POST data.
	 * 
	 * @return true if it does.
	 */
	public boolean hasExtraPostData()
	{
		return !mExtraPostData.isEmpty();
	}
	
	/**
	 * Returns container for extra POST data.
	 * 
	 * @return The container holding extra POST data, of type <string><string>.
	 */
	public Map<String, String> getExtraPostData()
	{
		// The live map is returned, so caller changes alter what later requests send.
		return mExtraPostData;
	}
	
	/**
	 * Method adding key/value-pair to extra post data.
	 * 
	 * @param key Key name to store under.
	 * @param value The extra post data itself.
	 */
	public void addUpdateExtraPostData(String key, String value)
	{
		mExtraPostData.put(key, value);
	}
	
	/**
	 * Method adding or updating key/value-pairs to extra post data container.
	 * 
	 * @param value The key/value-pairs to add or update; ignored if null.
	 */
	public void addUpdateExtraPostData(Map<String, String> value)
	{
		if (value != null)
			mExtraPostData.putAll(value);
	}
	
	/**
	 * Validates the url. Adds accesspoint if missing, and http:// if
	 * no http(s) scheme is present.
	 */
	private void validateUrl()
	{
		String accesspoint 			= SharedConfig.getInstance().getSharedConfigJson().serverAccesspoint;
		String accesspointSecure 	= SharedConfig.getInstance().getSharedConfigJson().serverAccesspointSecure;
		
		// Check so POST URL has accesspoint and http(s) attached!
		if (!mVoteURL.contains(accesspoint) && !mVoteURL.contains(accesspointSecure))
			mVoteURL = accesspoint + mVoteURL;
		
		// Any URL containing "http" anywhere is left unchanged here.
		if (!mVoteURL.contains("http"))
			mVoteURL = "http://" + mVoteURL;
	}
}
