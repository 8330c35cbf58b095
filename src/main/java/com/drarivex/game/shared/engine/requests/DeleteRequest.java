/*
 * Sends an HTTP DELETE to the given URL through the OAuth request task, bypassing the cache, and
 * parses the reply into a raw JSONObject. The same JSONObjectHandler gets both the request
 * callbacks and the task callbacks.
 */
package com.drarivex.game.shared.engine.requests;

import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.MyRawJSONObjectParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

public class DeleteRequest
{
	public void requestDelete(String deleteUrl, CommonsHttpOAuthConsumer consumer, JSONObjectHandler listener)
	{
		OAuthServerRequestTask<JSONObject> getter = new OAuthServerRequestTask<JSONObject>(listener);
		OAuthServerRequest<JSONObject> request = new OAuthServerRequest<JSONObject>(deleteUrl, Http.CacheMode.FORCE_DONT_USE, consumer,
				new MyRawJSONObjectParser(), listener);
		// Set before execute hands the request to the task, so that the call goes out with the
		// DELETE method.
		request.setDeleteRequestMethod(true);
		getter.execute(request);
	}
}
