/*
 * Package-private helper that fetches scoreboard data. requestScoreboard wraps the given URL and
 * OAuth consumer in a request, with a JsonParser that targets ScoreboardJson and the
 * FORCE_DONT_USE cache mode, and runs it on a new task.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.ScoreboardJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

class ScoreboardRequest 
{
	public ScoreboardRequest() {
		
	}
	
	public void requestScoreboard(String url, CommonsHttpOAuthConsumer consumer, ScoreboardRequestHandler listener)
	{		
		OAuthServerRequestTask<ScoreboardJson> get = 
				new OAuthServerRequestTask<ScoreboardJson>(listener);
		
		OAuthServerRequest<ScoreboardJson> request = new OAuthServerRequest<ScoreboardJson>(
				url,
				Http.CacheMode.FORCE_DONT_USE,
				consumer, 
				new JsonParser<ScoreboardJson>(ScoreboardJson.class), 
				listener);
				
		get.execute(request);	
	}
	
	/**
	 * A single object implementing both listener interfaces serves the task and the request, so it
	 * receives every callback.
	 */
	public interface ScoreboardRequestHandler 
	extends OAuthServerRequest.OAuthServerRequestListener<ScoreboardJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<ScoreboardJson>
	{
	}
}
