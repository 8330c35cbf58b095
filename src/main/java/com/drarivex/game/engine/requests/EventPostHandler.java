package com.drarivex.game.engine.requests;

import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.Vector;

/**
 * Event POST handler interface acting as a buffer for Event-based server VOTE requests.
 */
public class EventPostHandler implements OAuthServerRequest.OAuthServerRequestListener<VoteResponseJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<VoteResponseJson>
{		
	// Internal state	
	private final Vector<EventPostPendingObject> mFailedPOSTS = new Vector<EventPostPendingObject>();
	/**
	 * mFailedPOSTS holds only objects that have failed at least once and are still within the
	 * allowed attempts. Every access locks on the vector itself.
	 */
	private EventPostListener mListener = null;
	
	private int mRequestFailsAllowed = 3;
	
	/**
	 * Default constructor initializing internal objects.
	 */
	public EventPostHandler()
	{
		// Do nothing
	}
	
	/**
	 * Sets the listener to inform on events.
	 * Should be set immediately after creation!
	 * 
	 * @param listener The listener implementation.
	 */
	public void setListener(EventPostListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Sets the number of failed attempts a POST may have before it is
	 * dropped from the failed POST list.
	 * 
	 * Default value is 3 times.
	 * 
	 * @param number The number of times the failure limit should be.
	 */
	public void setRequestFailsAllowed(int number)
	{
		mRequestFailsAllowed = number;
	}
	
	/**
	 * Returns the oldest failed post without removing it, or null when none are pending.
	 */
	public EventPostPendingObject firstFailedPost()
	{
		EventPostPendingObject f = null;
		synchronized (mFailedPOSTS)
		{
			if (!mFailedPOSTS.isEmpty())
				f = mFailedPOSTS.firstElement();
		}
		return f;
	}

	@Override
	public void onCancelled(OAuthServerRequest<VoteResponseJson> request) 
	{
		
	}

	@Override
	public void onError(OAuthServerRequest<VoteResponseJson> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception ex) 
	{		
		// The cast requires every request reporting here to be an EventPostRequest.
		EventPostPendingObject epo = ((EventPostRequest)request).getPostPendingObject();
		
		// The count rises before the check, so with a limit of 3 an object stays queued after
		// failures 1–3 and is dropped on the 4th.
		epo.incrementFailedAttempts();
		
		synchronized (mFailedPOSTS)
		{
			if (epo.getAttempts() > mRequestFailsAllowed)
			{
				if (mFailedPOSTS.contains(epo))
					mFailedPOSTS.remove(epo);
			}			
			else if (!mFailedPOSTS.contains(epo))
				mFailedPOSTS.add(epo);
		}		
	}

	@Override
	public void onRequestFinished(OAuthServerRequest<VoteResponseJson> request, VoteResponseJson reply, boolean wasCached) 
	{		
		
	}

	@Override
	public void onRequestStarted(OAuthServerRequest<VoteResponseJson> request) 
	{
		
	}

	@Override
	public void onResult(OAuthServerRequest<VoteResponseJson> request, VoteResponseJson reply) 
	{	
		EventPostPendingObject epo = ((EventPostRequest)request).getPostPendingObject();
		
		// Only objects that failed were ever added, so a first-try success skips the lock.
		if (epo.getAttempts() > 0)
		{
			synchronized (mFailedPOSTS)
			{
				mFailedPOSTS.remove(epo);
			}
		}
		
		if (mListener != null)
			mListener.doServerUpdate(reply);
	}
}
