/*
 * Fetches the leaderboard from the URL in the shared config and reports the outcome to one
 * GameScoreboardListener. getScoreboard builds a fresh request and task on each call and signs the
 * request with the shared OAuth consumer. A single handler created with this object serves as
 * listener for both the request and the task. It maps a result to handleGameScoreboardSuccess, and
 * any error or cancellation to handleGameScoreboardFailed.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.parsers.GameScoreboardParser;
import com.drarivex.game.engine.types.GameScoreboardJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class GameScoreboardRequest {
	
	/******************************************* Internals ********************************************/
	private final GameScoreboardRequestHandler mActionHandler = new GameScoreboardRequestHandler();
	
	/******************************************* Implemented requests **********************************/	
	public class GameScoreboardServerRequest extends OAuthServerRequest<GameScoreboardJson>
	{
		public GameScoreboardServerRequest(
				String url, 
				Http.CacheMode cachemode, 
				CommonsHttpOAuthConsumer consumer, 
				GameScoreboardParser parser,
				GameScoreboardRequestHandler listener)
		{
			super(url, cachemode, consumer, parser, listener);		
		}
		
		@Override
		protected GameScoreboardJson handleData(InputStream responseData, String encoding) throws Exception 
		{
			Log.debug(getClass(), "handleData()");
			
			// When the parser is the GameScoreboardParser built in getScoreboard, getParsableArray
			// returns the top-level JSON array unchanged, so the whole response array is parsed.
			GameScoreboardJson result = mParser.parse(responseData, encoding, false);
			
			Log.debug(this.getClass(), "result: " + result);
			
			return result;
		}		
	}
	
	public interface GameScoreboardListener {
		public void handleGameScoreboardSuccess(GameScoreboardJson identity);
		public void handleGameScoreboardFailed();
	}
	
	public class GameScoreboardRequestHandler
	implements OAuthServerRequest.OAuthServerRequestListener<GameScoreboardJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<GameScoreboardJson>
	{
		/**
		 * Null until setListener is called; every callback checks it, so events that arrive before
		 * a listener is set are dropped.
		 */
		GameScoreboardListener mListener = null;
		public GameScoreboardRequestHandler() {
			
		}
		

		/**
		 * Sets the listener to inform on events.
		 * Should be set immediately after creation!
		 * 
		 * @param listener The listener implementation.
		 */
		public void setListener(GameScoreboardListener listener)
		{
			mListener = listener;
		}

			
		@Override
		public void onCancelled(OAuthServerRequest<GameScoreboardJson> request) 
		{
			// Cancellation reports the same failure as an error, so the listener cannot tell the
			// two apart.
			if (mListener != null) {
				mListener.handleGameScoreboardFailed();
			}
		}

		@Override
		public void onError(OAuthServerRequest<GameScoreboardJson> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception ex) 
		{			
			if (mListener != null) {
				mListener.handleGameScoreboardFailed();
			}
		}

		/**
		 * This callback and onRequestStarted do nothing; the listener hears only through onResult,
		 * onError and onCancelled.
		 */
		@Override
		public void onRequestFinished(OAuthServerRequest<GameScoreboardJson> request, GameScoreboardJson reply, boolean wasCached) 
		{	
		}

		@Override
		public void onRequestStarted(OAuthServerRequest<GameScoreboardJson> request) 
		{
		}

		@Override
		public void onResult(OAuthServerRequest<GameScoreboardJson> request, GameScoreboardJson reply) 
		{	
			if (mListener != null) {
				if (mListener != null) {
					mListener.handleGameScoreboardSuccess(reply);
				}
			}
		}	
		
	}

	/****************************************** Implementation methods ******************************************/
	public GameScoreboardRequest(GameScoreboardListener listener)
	{
		// The handler is built when the field is initialised, before this body runs, so it is
		// never null here.
		mActionHandler.setListener(listener);
	}
	
	public void getScoreboard() {
		String url = SharedConfig.getInstance().getSharedConfigJson().getServerLeaderboardUrl();
		
		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		
		// The task and the request share mActionHandler, so calls that overlap report to the same
		// listener with no sign of which call finished.
		OAuthServerRequestTask<GameScoreboardJson> get = new OAuthServerRequestTask<GameScoreboardJson>(mActionHandler);
		// The FORCE_DONT_USE cache mode is used, and a new parser is made for each call.
		GameScoreboardServerRequest eventRequest = new GameScoreboardServerRequest(
				url,
				Http.CacheMode.FORCE_DONT_USE,
				consumer, 
				new GameScoreboardParser(GameScoreboardJson.class), 
				mActionHandler);				
		// Runs the request without blocking; the result comes only through the handler callbacks,
		// never as a return value.
		get.execute(eventRequest);
	}

}
