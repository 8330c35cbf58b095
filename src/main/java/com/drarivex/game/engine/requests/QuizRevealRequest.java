/*
 * Fetches a quiz reveal from a URL the caller supplies and reports it to one
 * RequestQuizRevealListener. getQuizReveal builds a request with a JsonParser for QuizRevealJson
 * and the FORCE_DONT_USE cache mode, then runs it on a new task.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.QuizRevealJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class QuizRevealRequest {
	
	/******************************************* Internals ********************************************/
	private final RequestQuizRevealHandler mRegisterHandler = new RequestQuizRevealHandler();
	
	/****************************************** Implementation classes ********************************/
	public interface RequestQuizRevealListener
	{
		/**
		 * Triggered when quizreveal update from server.
		 * 
		 * @param quizReveal The update object.
		 */
		public void doQuizRevealUpdate(QuizRevealJson quizReveal);
		
		/**
		 * Triggered when quizreveal fail update.
		 */
		public void doQuizRevealError();
	}
	
	public class RequestQuizRevealHandler
	implements OAuthServerRequest.OAuthServerRequestListener<QuizRevealJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<QuizRevealJson>
	{
		/**
		 * Null until setListener is called; every callback checks it first, so events are dropped
		 * when no listener is set.
		 */
		RequestQuizRevealListener mListener = null;
		public RequestQuizRevealHandler() {
			
		}
		/**
		 * Sets the listener to inform on events.
		 * Should be set immediately after creation!
		 * 
		 * @param listener The listener implementation.
		 */
		public void setListener(RequestQuizRevealListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onCancelled(OAuthServerRequest<QuizRevealJson> request) 
		{
			// Cancellation and errors both end in doQuizRevealError, so the listener cannot tell
			// them apart.
			if (mListener != null) {
				mListener.doQuizRevealError();
			}
		}

		@Override
		public void onError(OAuthServerRequest<QuizRevealJson> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception ex) 
		{			
			if (mListener != null) {
				mListener.doQuizRevealError();
			}
		}

		/**
		 * This callback and onRequestStarted do nothing; the outcome arrives only through
		 * onResult, onError or onCancelled.
		 */
		@Override
		public void onRequestFinished(OAuthServerRequest<QuizRevealJson> request, QuizRevealJson reply, boolean wasCached) 
		{	
		}

		@Override
		public void onRequestStarted(OAuthServerRequest<QuizRevealJson> request) 
		{
		}

		@Override
		public void onResult(OAuthServerRequest<QuizRevealJson> request, QuizRevealJson reply) 
		{	
			if (mListener != null) {
				mListener.doQuizRevealUpdate(reply);
			}
		}	
		
	}
	
	/**
	 * Constructor setting the listener on the internal request handler.
	 * 
	 * @param listener The listener class (game event listener).
	 */
	public QuizRevealRequest(RequestQuizRevealListener listener)
	{
		// The handler exists from field initialisation, so setting the listener here is enough
		// before getQuizReveal is called.
		mRegisterHandler.setListener(listener);
	}
	
	/****************************************** Implementation methods ******************************************/

	public void getQuizReveal(CommonsHttpOAuthConsumer consumer, String quizrevealurl)
	{
		// A new task is created on each call but mRegisterHandler is shared, so calls that overlap
		// report to the same listener.
		OAuthServerRequestTask<QuizRevealJson> get = new OAuthServerRequestTask<QuizRevealJson>(mRegisterHandler);
		
		// The same handler is given to the request and to the task, so it receives both sets of
		// callbacks.
		OAuthServerRequest<QuizRevealJson> eventRequest = new OAuthServerRequest<QuizRevealJson>(
				quizrevealurl,
				Http.CacheMode.FORCE_DONT_USE,
				consumer, 
				new JsonParser<QuizRevealJson>(QuizRevealJson.class), 
				mRegisterHandler);
		
		// Returns at once; the reveal or the error reaches the listener later through the handler.
		get.execute(eventRequest);	
	}
}
