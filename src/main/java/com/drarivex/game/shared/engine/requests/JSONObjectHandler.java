/*
 * Receives results of raw JSONObject server requests, keeps the latest one and forwards it to an
 * optional ResponseListener along with the request's UUID. Errors are turned into an HTTP-style
 * status code before they are forwarded. Start, cancel and finish events are ignored, so a
 * cancelled call produces no callback.
 */
package com.drarivex.game.shared.engine.requests;

import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

public class JSONObjectHandler implements
		OAuthServerRequestTask.OAuthServerRequestTaskListener<JSONObject>, OAuthServerRequest.OAuthServerRequestListener<JSONObject>
{
	/**
	 * Replaced by each result and never cleared by an error, so after a failure it may still hold
	 * an earlier call's reply.
	 */
	private JSONObject mLastResponse;
	
	private ResponseListener mListener = null;
	public void setListener(ResponseListener l)
	{
		this.mListener = l;
	}
	
	public JSONObject getLastResponse()
	{
		return mLastResponse;
	}
	
	@Override
	public void onResult(OAuthServerRequest<JSONObject> serverRequest, JSONObject result)
	{
		this.mLastResponse = result;

		// With no listener set, the result is still stored for getLastResponse but is not
		// forwarded.
		if (mListener != null)
		{
			this.mListener.doResponseReceived(result, serverRequest.getUUID());
		}
	}
	
	@Override
	public void onRequestStarted(OAuthServerRequest<JSONObject> serverRequest)
	{
		
	}
	
	@Override
	public void onError(OAuthServerRequest<JSONObject> serverRequest,
			OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e)
	{

		// PARSE becomes 422, HTTP becomes the server's status code, COMMS becomes 0, and any other
		// type becomes 500.
		int httpcode;
		switch (type)
		{
		case PARSE:
			httpcode = 422;
			break;
		case HTTP:
			// HTTP errors are expected to carry an HttpResponseException, since the cast needs
			// that type to read the status code.
			HttpResponseException httpResponseException = (HttpResponseException) e;
			httpcode = httpResponseException.getStatusCode();
			break;
		case COMMS:
			httpcode = 0;
			break;
		default:
			httpcode = 500;
		}

		if (mListener != null)
		{
			this.mListener.doError(serverRequest.getUUID(), httpcode);
		}
	}
	
	@Override
	public void onCancelled(OAuthServerRequest<JSONObject> serverRequest)
	{
		
	}
	
	@Override
	public void onRequestFinished(OAuthServerRequest<JSONObject> serverRequest, JSONObject result, boolean success)
	{
	}
	
	
}
