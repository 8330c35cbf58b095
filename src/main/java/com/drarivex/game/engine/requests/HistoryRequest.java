/*
 * Package-private helper that fetches history data. requestHistory wraps the given URL and OAuth
 * consumer in a request, with a JsonParser that targets HistoryJson, and runs it on a new task.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.HistoryJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

class HistoryRequest 
{
	public HistoryRequest() {
		
	}
	
	public void requestHistory(String url, CommonsHttpOAuthConsumer consumer, HistoryRequestHandler listener)
	{		
		OAuthServerRequestTask<HistoryJson> get = 
				new OAuthServerRequestTask<HistoryJson>(listener);
		
		OAuthServerRequest<HistoryJson> request = new OAuthServerRequest<HistoryJson>(
				url,
				Http.CacheMode.FORCE_DONT_USE,
				consumer, 
				new JsonParser<HistoryJson>(HistoryJson.class), 
				listener);
				
		get.execute(request);	
	}
	
	/**
	 * The caller's handler serves as both task and request listener, so one object receives all
	 * callbacks.
	 */
	public interface HistoryRequestHandler 
	extends OAuthServerRequest.OAuthServerRequestListener<HistoryJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<HistoryJson>
	{
	}
	
	
}
