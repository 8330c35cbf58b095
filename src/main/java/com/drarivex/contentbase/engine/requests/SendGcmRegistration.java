/*
 * Sends a GCM registration through an OAuthServerRequest built with the given consumer and runs it
 * with an OAuthServerRequestTask, parsing the reply into a GcmRegisterJson.
 */
package com.drarivex.contentbase.engine.requests;

import com.drarivex.contentbase.engine.types.GcmRegisterJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;

public class SendGcmRegistration
{

	/**
	 * Combines both listener interfaces so one object can serve as the task listener and the
	 * request listener.
	 */
	public static interface SendGcmRegistrationPostHandler extends OAuthServerRequestTask.OAuthServerRequestTaskListener<GcmRegisterJson>, OAuthServerRequest.OAuthServerRequestListener<GcmRegisterJson> { }

	public static void sendGcmRegistration(String url, 
			CommonsHttpOAuthConsumer consumer,  
			SendGcmRegistrationPostHandler listener)
	{
		// Add any post data
		final ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

		final OAuthServerRequestTask<GcmRegisterJson> post = new OAuthServerRequestTask<GcmRegisterJson>(listener);
		// Parsing uses a JsonParser for GcmRegisterJson.class, and the cache mode is
		// FORCE_DONT_USE.
		final OAuthServerRequest<GcmRegisterJson> request =  new OAuthServerRequest<GcmRegisterJson>(
				url, 
				Http.CacheMode.FORCE_DONT_USE, 
				consumer,
				new JsonParser<GcmRegisterJson>(GcmRegisterJson.class), 
				listener);
		request.setPostData(postData);		
		post.execute(request);    	
	}

}
