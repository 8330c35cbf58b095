/*
 * Builds an OAuth POST whose form fields come from an EventPostPendingObject. The constructor
 * hands the URL, cache mode, consumer, parser and listener to the base request, stores the pending
 * object, then builds the name/value pairs and passes them to setPostData. The pending object
 * stays reachable so listeners can track its attempts.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;

import java.util.ArrayList;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventPostRequest extends OAuthServerRequest<VoteResponseJson>
{
	private static final String ID_TOKEN_VALUE = "android:";
	private static final String ID_TOKEN_NAME = "idtoken";
	private static final String COUNT_NAME = "count";
	
	private final EventPostPendingObject mPostObject;
	
	public EventPostRequest(String url, 
			Http.CacheMode cachemode, 
			EventPostPendingObject postObject,
			CommonsHttpOAuthConsumer consumer, 
			Parser<VoteResponseJson> parser,
			OAuthServerRequest.OAuthServerRequestListener<VoteResponseJson> listener)
	{
		super(url, cachemode, consumer, parser, listener);

		mPostObject = postObject;
		
		// mPostObject has to be assigned before this call, because generatePostData reads it to
		// build the form fields.
		generatePostData();
	}
	
	void generatePostData()
	{
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		// The idtoken pair is added first and always, even when the pending object is null.
		data.add(new BasicNameValuePair(ID_TOKEN_NAME, ID_TOKEN_VALUE + Utils.generateUniqueAppID()));
		
		if (mPostObject != null)
		{
			// Both kinds of post send "count": votes on one URL are merged, so three votes send
			// count=3, while a valued post sends its value.
			if (mPostObject.isVote())
			{
				// Votes are saved up as being of the same URL. So the current
				// vote count is always found in the EventPostPendingObject.
				data.add(new BasicNameValuePair(COUNT_NAME, String.valueOf(mPostObject.getPendingVotes())));
			}
			else
			{
				// In case of non-vote request.
				data.add(new BasicNameValuePair(COUNT_NAME, String.valueOf(mPostObject.getValue())));
			}
			
			if (mPostObject.hasExtraPostData())
			{
				// Extra pairs are appended after count in the map's iteration order.
				for (Map.Entry<String, String> entry : mPostObject.getExtraPostData().entrySet()) 
				{
					data.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
		}
		
		super.setPostData(data);
	}
	
	/**
	 * Returns the object given to the constructor, which listeners use to update its attempt
	 * count.
	 */
	public EventPostPendingObject getPostPendingObject()
	{
		return mPostObject;
	}
}
