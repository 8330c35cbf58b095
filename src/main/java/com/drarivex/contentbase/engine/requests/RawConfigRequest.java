/*
 * Loads the remote app configuration and hands it out. doLoadRawConfig takes the URL from the
 * config_url resource and runs a RawConfigServerRequest in parallel, with this object as both task
 * and request listener. The body is consumed inside RawConfigParser.parse, which buffers it and
 * feeds a copy to each config singleton and then to the listener set by setListener. On error,
 * onError reports it, schedules the config failure handlers and still starts the social config and
 * category requests.
 */
package com.drarivex.contentbase.engine.requests;

import android.os.Handler;

import com.drarivex.contentbase.R;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RawConfigRequest implements ServerRequest.ServerRequestListener<JSONObject>,ServerRequestTask.ServerRequestTaskListener<JSONObject> 
{

	public RawConfigRequest()
	{

	}
	
	
	/**
	 * onRawConfigLoaded receives its own fresh stream over the buffered body.
	 */
	public interface RawConfigLoadedListener
	{
		/**
		 * Raw config loaded from the network
		 * @param inputStream
		 * @param encoding
		 * @param json_array
		 */
		public void onRawConfigLoaded(InputStream inputStream, String encoding, boolean json_array);

		public void onRawConfigFailed();
	}
	
	/**
	 * Read by onError and by the inner parser, and null means nobody is notified.
	 */
	private RawConfigLoadedListener             mListener = null;
	
	
	
	public void setListener(final RawConfigLoadedListener l)
	{
		mListener = l;
	}
	
	
	
	
	/**
	 * Asynchronously load the RawConfig document
	 */
	public void doLoadRawConfig() 
	{
		final String url = AppContextProvider.getContext().getResources().getString(R.string.config_url);
			
        final ServerRequestTask<JSONObject> post = new ServerRequestTask<JSONObject>(this);
        // The request parses with a new RawConfigParser bound to this instance and uses cache mode
        // FORCE_DONT_USE.
        post.executeInParallel(new RawConfigServerRequest(url, Http.CacheMode.FORCE_DONT_USE, new RawConfigParser(), this));

	}

	@Override
	public void onRequestStarted(ServerRequest<JSONObject> serverRequest) 
	{


	}

	@Override
	public void onRequestFinished(	ServerRequest<JSONObject> serverRequest, JSONObject result, boolean success) 
	{


	}

	@Override
	public void onResult(	ServerRequest<JSONObject> serverRequest, JSONObject result) 
	{

	}

	@Override
	public void onError(	ServerRequest<JSONObject> serverRequest,ErrorType type, Exception e)
	{
		// Folds the URL, error type and cause message into one exception, so the log line and the
		// analytics report carry the same text.
		final Exception ex = new Exception("Config Load failed: " + serverRequest.getUrl() + 
				                            " ErrorType: " + type.toString() + 
				                            " Exception: " + e.getLocalizedMessage());
		Log.error(getClass(), ex.getLocalizedMessage());
		
		AppAnalytics.getInstance().onHandledException(ex);
		
		// new Handler() binds to the Looper of the thread running onError. The failure handlers
		// run 5000 ms later, after the listener below has already been told.
		final Handler handler = new Handler();
	      handler.postDelayed(new Runnable() 
	      {
	         @Override
	         public void run() 
	         {
	        	 Config.getInstance().doHandleLoadFailed();
	        	 SharedConfig.getInstance().doHandleLoadFailed();	
	         }
	      }, 5000); 
	      
	      // Kick off some standard bootstrap requests to get other "stuff"
	      Config.getInstance().loadSocialConfig();
	      Config.getInstance().requestRemoteCategories();
	      
	      if (mListener != null)
	      {
	    	  mListener.onRawConfigFailed();
	      }
	}

	@Override
	public void onCancelled(ServerRequest<JSONObject> serverRequest) 
	{

	}
	
	
	
	
	
	/**
	 * This is an inner class, not a static one, so it can reach mListener. It returns null if the
	 * body is not valid JSON, or if copying or any handler throws. A throwing handler also stops
	 * the handlers after it from running.
	 */
	public class RawConfigParser implements Parser<JSONObject> 
	{

		@Override
		public JSONObject parse(InputStream inputStream, String encoding,boolean json_array) throws ParseException 
		{
			JSONObject    responseJSON = null;
			
			
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				// Buffer the response so every config handler can read its own copy
				IOUtils.copy(inputStream, baos);
				final byte[] bytes = baos.toByteArray();
				
				// Handlers run in the order Config, GameConfig, SharedConfig, StringsConfig, then
				// the listener, each with the same encoding and json_array flag.
				Config.getInstance().doHandleResult(new ByteArrayInputStream(bytes), encoding, json_array);
				GameConfig.getInstance().doHandleResult(new ByteArrayInputStream(bytes), encoding, json_array);
				SharedConfig.getInstance().doHandleResult(new ByteArrayInputStream(bytes), encoding, json_array);
				StringsConfig.getInstance().doHandleResult(new ByteArrayInputStream(bytes), encoding, json_array);
				
				if (mListener != null)
				{
					mListener.onRawConfigLoaded(new ByteArrayInputStream(bytes), encoding, json_array);
				}
				
				// A last copy builds the returned JSONObject. A JSONException is only logged,
				// which leaves the result null.
				final String response = Utils.drainInputStream(new ByteArrayInputStream(bytes), encoding);
				
				try 
				{
					responseJSON = new JSONObject(response);
				} 
				catch (JSONException jsonException) 
				{
					Log.error(getClass(), jsonException.toString());
				}
			
			} 
			catch (Exception e)
			{
				AppAnalytics.getInstance().onHandledException(e);
				e.printStackTrace();
			}
			
			return responseJSON;
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * Adds nothing to ServerRequest, and its constructor narrows the parser type to
	 * RawConfigParser.
	 */
	public class RawConfigServerRequest extends ServerRequest<JSONObject> 
	{
		RawConfigServerRequest(final String url, 
				               Http.CacheMode cachemode,
				               RawConfigParser parser,
				               ServerRequestListener<JSONObject> listener) 
		{
			super(url, cachemode, parser, listener);
		} 
	}
}
