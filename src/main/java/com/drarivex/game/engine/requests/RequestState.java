package com.drarivex.game.engine.requests;

import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * The listener is fixed at construction. Each getState call uses the consumer and URL passed to it
 * and never reads the cache.
 */
public class RequestState {
	
	/******************************************* Internals ********************************************/
	private final RequestStateHandler mStateHandler = new RequestStateHandler();
	
	/****************************************** Implementation classes ********************************/
	public interface RequestStateListener
	{
		/**
		 * Triggered when state update from server.
		 * 
		 * @param state The update object.
		 */
		public void doStateUpdate(EventJson state);
		
		/**
		 * Triggered when state fail update.
		 */
		public void doStateError();
	}
	
	/**
	 * Cancellation and error both become doStateError, so the listener cannot tell them apart.
	 * With no listener, updates are dropped.
	 */
	public class RequestStateHandler
	implements OAuthServerRequest.OAuthServerRequestListener<EventJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<EventJson>
	{
		RequestStateListener mListener = null;
		public RequestStateHandler() {
			
		}
		/**
		 * Sets the listener to inform on events.
		 * Should be set immediately after creation!
		 * 
		 * @param listener The listener implementation.
		 */
		public void setListener(RequestStateListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onCancelled(OAuthServerRequest<EventJson> request) 
		{
			if (mListener != null) {
				mListener.doStateError();
			}
		}

		@Override
		public void onError(OAuthServerRequest<EventJson> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception ex) 
		{			
			if (mListener != null) {
				mListener.doStateError();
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
			if (mListener != null) {
				mListener.doStateUpdate(reply);
			}
		}	
		
	}
	
	/**
	 * Constructor setting the listener on the internal request handler.
	 * 
	 * @param listener The listener class (game event listener).
	 */
	public RequestState(RequestStateListener listener)
	{
		mStateHandler.setListener(listener);
	}
	
	/****************************************** Implementation methods ******************************************/

	public void getState(CommonsHttpOAuthConsumer consumer, String stateurl)
	{
		// A new task is built for every call, and all tasks share one handler.
		OAuthServerRequestTask<EventJson> get = new OAuthServerRequestTask<EventJson>(mStateHandler);
		
		// Unlike EventHandler, this path does not sort polls in the reply.
		OAuthServerRequest<EventJson> eventRequest = new OAuthServerRequest<EventJson>(
				stateurl,
				Http.CacheMode.FORCE_DONT_USE,
				consumer, 
				new JsonParser<EventJson>(EventJson.class), 
				mStateHandler);
		
		get.execute(eventRequest);	
	}
}
