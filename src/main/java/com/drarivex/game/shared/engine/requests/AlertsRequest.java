package com.drarivex.game.shared.engine.requests;

import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * A simple interface to the OAuthServerRequest and OAuthServerRequestTask
 * for dealing specifically with alert messages.
 */
public class AlertsRequest
{
	/**
	 * Request a new list of alerts in the form of AlertsJson.
	 */
	public void requestAlerts(String alertsUrl, CommonsHttpOAuthConsumer consumer, AlertsRequestHandler listener)
	{
		// One listener serves both the task and the request, which is why AlertsRequestHandler
		// extends both listener interfaces.
		OAuthServerRequestTask<AlertsJson> getter = new OAuthServerRequestTask<AlertsJson>(listener);
		OAuthServerRequest<AlertsJson> request = new OAuthServerRequest<AlertsJson>(alertsUrl, Http.CacheMode.FORCE_DONT_USE, consumer,
																					new JsonParser<AlertsJson>(AlertsJson.class), listener);
		// The request runs through the task, and results and errors reach the listener passed in.
		getter.execute(request);
	}
	
	/**
	 * This joins the two listener interfaces so that one object can be passed to both the task and
	 * the request.
	 */
	public interface AlertsRequestHandler extends
		OAuthServerRequest.OAuthServerRequestListener<AlertsJson>,
		OAuthServerRequestTask.OAuthServerRequestTaskListener<AlertsJson>
	{
	}
}
