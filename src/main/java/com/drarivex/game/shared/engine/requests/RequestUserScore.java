/*
 * Fetches one user's score from the score URL in the shared config and reports it to a
 * RequestUserScoreListener. The constructor hands the listener to a single handler that lives as
 * long as this object. Each getUserScore call builds a new task and request, bypasses the cache,
 * parses the reply into UserScoreJson and uses that handler for both request and task callbacks.
 * Success calls doUserScoreUpdate, while errors and cancellations both call doUserScoreError.
 */
package com.drarivex.game.shared.engine.requests;

import com.drarivex.game.shared.engine.types.UserScoreJson;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.types.SharedConfigJson;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class RequestUserScore
{
	/**
	 * Shared by every call on this object, so overlapping calls report to the same listener with
	 * nothing to tell their results apart.
	 */
	private final RequestUserScoreHandler mRegisterHandler = new RequestUserScoreHandler();

	public RequestUserScore(RequestUserScoreListener l)
	{
		mRegisterHandler.setListener(l);
	}
	
	public void getUserScore(String userid, CommonsHttpOAuthConsumer consumer)
	{
		SharedConfigJson configJson = SharedConfig.getInstance().getSharedConfigJson();
		// The URL is looked up in the current SharedConfig on each call and depends on the user id
		// passed in.
		String url = configJson.getServerScoreUrl(userid);

		OAuthServerRequestTask<UserScoreJson> getter = new OAuthServerRequestTask<UserScoreJson>(mRegisterHandler);
		OAuthServerRequest<UserScoreJson> eventRequest = new OAuthServerRequest<UserScoreJson>(url, Http.CacheMode.FORCE_DONT_USE, consumer,
				new JsonParser<UserScoreJson>(UserScoreJson.class), mRegisterHandler);
		getter.execute(eventRequest);
	}

	public class RequestUserScoreHandler implements OAuthServerRequest.OAuthServerRequestListener<UserScoreJson>,
			OAuthServerRequestTask.OAuthServerRequestTaskListener<UserScoreJson>
	{
		RequestUserScoreListener mListener = null;
		public void setListener(RequestUserScoreListener l)
		{
			this.mListener = l;
		}

		@Override
		public void onResult(OAuthServerRequest<UserScoreJson> serverRequest, UserScoreJson result)
		{
			if (mListener != null)
			{
				this.mListener.doUserScoreUpdate(result);
			}
		}

		@Override
		public void onRequestStarted(OAuthServerRequest<UserScoreJson> serverRequest)
		{

		}
		
		@Override
		public void onError(OAuthServerRequest<UserScoreJson> serverRequest,
				OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e)
		{
			if (mListener != null)
			{
				this.mListener.doUserScoreError();
			}
		}

		/**
		 * A cancellation is reported exactly like an error, so the listener cannot tell the two
		 * apart.
		 */
		@Override
		public void onCancelled(OAuthServerRequest<UserScoreJson> serverRequest)
		{
			if (mListener != null)
			{
				this.mListener.doUserScoreError();
			}
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<UserScoreJson> serverRequest, UserScoreJson result, boolean success)
		{
		}
	}
}
