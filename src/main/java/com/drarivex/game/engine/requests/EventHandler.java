package com.drarivex.game.engine.requests;

import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import org.apache.http.client.HttpResponseException;

/**
 * Event handler interface acting as a buffer and manager for server based events.
 */
public class EventHandler implements OAuthServerRequestTask.OAuthServerRequestTaskListener<EventJson>, OAuthServerRequest.OAuthServerRequestListener<EventJson>
{		
	// Internal state
	private EventListener mListener = null;
	
	private EventJson mLastEvent;
	
	/**
	 * mCurrentRequestDelay starts equal to the default and returns to it after every successful
	 * reply.
	 */
	private int mDefaultRequestDelay 	= 3;
	private int mCurrentRequestDelay	= 3;
	/**
	 * GET and 401 failure counters are kept apart, so a run of 401s can force reauthentication
	 * while other failures only slow polling. Both reset on success.
	 */
	private int mCurrentGETFails 		= 0;
	private int mCurrentOAuthFails 		= 0;
	
	private int mRequestFailsAllowed 	= 3;
	
	/**
	 * Default constructor.
	 */
	public EventHandler()
	{
		// Do nothing
	}
	
	/**
	 * Sets the listener to inform on events.
	 * Should be set immediately after creation!
	 * 
	 * @param listener The listener implementation.
	 */
	public void setListener(EventListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Sets the default delay between requests sent to server.
	 * 
	 * @param delay The delay to set.
	 */
	public void setDefaultRequestDelay(int delay)
	{
		mDefaultRequestDelay = delay;
		// Setting the default also resets the current delay, discarding any backoff already built
		// up.
		mCurrentRequestDelay = delay;
	}
	
	/**
	 * Retrieves the current request delay. That may be changing from default
	 * due to request failures.
	 * 
	 * @return The current request delay.
	 */
	public int getCurrentRequestDelay()
	{
		return mCurrentRequestDelay;
	}
	
	/**
	 * Sets the number of times a GET request failure occurs before the request
	 * delay is increased, or before a re-authenticate is forced in case of
	 * error code 401.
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
	 * Getter method obtaining latest GET request EventJson update.
	 * 
	 * @return The latest EventJson update by GET request.
	 */
	public EventJson getLastEvent()
	{
		return mLastEvent;
	}

	@Override
	public void onCancelled(OAuthServerRequest<EventJson> request) 
	{
		
	}

	@Override
	public void onError(OAuthServerRequest<EventJson> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception ex) 
	{
		// With no connectivity the problem is reported on every failure, not only the first.
		if (!Utils.hasInternet() && mListener != null)
			mListener.activateConnectionProblem();
		
		Log.debug(this.getClass(), "onError, mCurrentFails=" + mCurrentGETFails);
		
		// This is an exact class comparison, so subclasses of HttpResponseException skip the
		// status-code handling.
		if (ex.getClass() == HttpResponseException.class)
		{			
			int code = ((HttpResponseException)ex).getStatusCode();
			// A 429 returns before any counter is touched, so rate limiting never lengthens the
			// delay or counts as a failure.
			if (code == 429)
			{
				if (mListener != null)
					mListener.activateOfflineRater(true);
				
				// Only special case handled here
				return;
			}
			else if (code == 401)
			{
				// Always increase. And add check for reauth. Used to avoid
				// reauth if request fails initially.
				mCurrentOAuthFails++;
				// Uses >= rather than ==, so once the limit is hit, every further 401 triggers
				// reauthentication until a success resets the counter.
				if (mCurrentOAuthFails >= mRequestFailsAllowed)
				{
					OAuthController.getInstance().reauthenticateToDrarivex();
				}
			}
		}		
		
		// After X amount of failed requests, mark that there is a problem and increase delay
		mCurrentGETFails++;

		// Only the first failure reports a problem while connected; the no-connection case was
		// already reported above.
		if (mCurrentGETFails == 1 && Utils.hasInternet() && mListener != null)
			mListener.activateConnectionProblem();
		
		// Delay doubles once at the limit, holds, then doubles on every failure from twice the
		// limit. With limit 3 and delay 3, failure 3 gives 6, failures 4–5 stay 6, failure 6 gives
		// 12, failure 7 gives 24.
		if (mCurrentGETFails == mRequestFailsAllowed)
		{
			mCurrentRequestDelay = mCurrentRequestDelay * 2;
			Log.debug(this.getClass(), "increased delay, mCurrentRequestDelay=" + mCurrentRequestDelay);
		}
		else if (mCurrentGETFails >= mRequestFailsAllowed * 2)
		{
			mCurrentRequestDelay = mCurrentRequestDelay * 2;
			Log.debug(this.getClass(), "increased delay, mCurrentRequestDelay=" + mCurrentRequestDelay);
		}
	}

	@Override
	public void onRequestFinished(OAuthServerRequest<EventJson> request, EventJson reply, boolean wasCached) 
	{
	}

	@Override
	public void onRequestStarted(OAuthServerRequest<EventJson> request) 
	{
		
	}

	@Override
	public void onResult(OAuthServerRequest<EventJson> request, EventJson reply) 
	{					
		// Polls are sorted before the reply is stored or passed on, so both the listener and
		// getLastEvent see the sorted order.
		reply.sortPolls();
		
		// No errors
		mCurrentGETFails 				= 0;
		mCurrentOAuthFails 				= 0;
		mCurrentRequestDelay			= mDefaultRequestDelay;
		mLastEvent 						= reply;
					
		if (mListener != null)
			mListener.doServerUpdate(reply);
	}	
}
