/*
 * Fetches the current vote state for a device through a signed OAuth request and hands the parsed
 * TBVoteStateJson to a TBVoteStateListener. getVoteState lets only one request run at a time
 * through mRequestInProgress. It sets the flag just before executing, and the handler's result,
 * error and cancel callbacks each clear it. VoteStateServerRequest overrides only handleData, to
 * log before and after the inherited parser call.
 */
package com.drarivex.inappvoting.engine.requests;

import com.drarivex.inappvoting.engine.types.TBVoteStateJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.HttpResponseException;

public class TBVoteStateRequest
{

	public class VoteStateServerRequest extends OAuthServerRequest<TBVoteStateJson>
	{
		public VoteStateServerRequest(String url, Http.CacheMode cachemode, CommonsHttpOAuthConsumer consumer, Parser<TBVoteStateJson> p, VoteStateRequestHandler listener)
		{
			super(url, cachemode, consumer, p, listener);
		}

		@Override
		protected TBVoteStateJson handleData(InputStream responseStream, String identifier) throws Exception
		{
			Log.debug(getClass(), "handleData()");

			// Parses with the mParser passed to the constructor, which getVoteState sets to a
			// JsonParser for TBVoteStateJson.
			TBVoteStateJson result = mParser.parse(responseStream, identifier, false);

			Log.debug(getClass(), "result: " + result);

			return result;
		}
	}

	public interface TBVoteStateListener
	{
		public void handleVoteStateUpdateFailed(int responseCode, String error);

		public void handleVoteStateUpdated(TBVoteStateJson votestatejson);
	}

	private final VoteStateRequestHandler mRegisterHandler = new VoteStateRequestHandler();
	/**
	 * Gates duplicate fetches. It is true from execute until the handler reports a result, an
	 * error or a cancel.
	 */
	private boolean mRequestInProgress = false;

	public TBVoteStateRequest(TBVoteStateListener l)
	{
		mRegisterHandler.setListener(l);
	}

	/**
	 * With forcefetch true, the in-progress flag is dropped, so a second request can start while
	 * the first is still running.
	 */
	public void getVoteState(String device_id, boolean forcefetch)
	{
		if (forcefetch)
		{
			mRequestInProgress = false;
		}

		if ((mRequestInProgress) || (device_id == null) || (device_id.length() == 0))
		{
			return;
		}

		String url = SharedConfig.getInstance().getSharedConfigJson().getTBVoteStateUrl(device_id);

		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();

		// Unlike the vote and report requests, a missing consumer returns silently. It sets no
		// flag and fires no callback.
		if (consumer == null)
		{
			return;
		}

		// The flag is set only after every early return, so a skipped call never leaves it stuck
		// at true.
		mRequestInProgress = true;

		OAuthServerRequestTask<TBVoteStateJson> get = new OAuthServerRequestTask<TBVoteStateJson>(mRegisterHandler);

		VoteStateServerRequest eventRequest = new VoteStateServerRequest(url, Http.CacheMode.FORCE_DONT_USE, consumer, new JsonParser<TBVoteStateJson>(TBVoteStateJson.class), mRegisterHandler);

		get.execute(eventRequest);
	}

	public class VoteStateRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<TBVoteStateJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<TBVoteStateJson>
	{
		TBVoteStateListener mListener = null;

		public void setListener(TBVoteStateListener l)
		{
			mListener = l;
		}

		@Override
		public void onResult(OAuthServerRequest<TBVoteStateJson> serverRequest, TBVoteStateJson result)
		{
			// The flag is cleared before the listener runs, so the listener can call getVoteState
			// again from inside the callback.
			mRequestInProgress = false;
			if (mListener != null)
			{
				mListener.handleVoteStateUpdated(result);
			}
		}

		@Override
		public void onRequestStarted(OAuthServerRequest<TBVoteStateJson> serverRequest)
		{
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<TBVoteStateJson> serverRequest, TBVoteStateJson result, boolean aborted)
		{
		}

		@Override
		public void onError(OAuthServerRequest<TBVoteStateJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e)
		{
			mRequestInProgress = false;
			if (mListener != null)
			{
				if (e instanceof HttpResponseException)
				{
					mListener.handleVoteStateUpdateFailed(((HttpResponseException) e).getStatusCode(), ((HttpResponseException) e).getMessage());
				} else
				{
					mListener.handleVoteStateUpdateFailed(-1, "unknown");
				}
			}
		}

		@Override
		public void onCancelled(OAuthServerRequest<TBVoteStateJson> serverRequest)
		{
			mRequestInProgress = false;
			if (mListener != null)
			{
				mListener.handleVoteStateUpdateFailed(-1, "cancelled");
			}
		}
	}

}
