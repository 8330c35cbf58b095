/*
 * Fetches an array of BlingJson items from a server with an OAuth-signed request. requestBling
 * builds a BlingParser and a BlingServerRequest, attaches any POST parameters, and hands the
 * request to an OAuthServerRequestTask. One BlingRequestHandler receives both the request
 * callbacks and the task callbacks. The response body is read as a bare top-level JSON array, and
 * every element becomes one BlingJson.
 */
package com.drarivex.game.talent.engine.requests;

import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;
import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class BlingRequest {

	public void requestBling(String url, BlingRequestHandler listener, ArrayList<NameValuePair> postData) {
		OAuthServerRequestTask<BlingJson[]> post = new OAuthServerRequestTask<BlingJson[]>(listener);
		BlingParser oAuthParser = new BlingParser(BlingJson[].class);
		// Cache mode FORCE_DONT_USE is passed for every call, and the request is signed with the
		// consumer held by the shared OAuthController.
		BlingServerRequest request = new BlingServerRequest(url, Http.CacheMode.FORCE_DONT_USE,
				OAuthController.getInstance().Consumer(), oAuthParser, listener);

		// allow posting of URL-encoded parameters
		if (postData != null) {
			// When postData is null, no post data is set on the request, and it goes out in the
			// request's default form.
			request.setPostData(postData);
		}

		post.execute(request);
	}

	public class BlingServerRequest extends OAuthServerRequest<BlingJson[]> {

		public BlingServerRequest(String url, Http.CacheMode cachemode, CommonsHttpOAuthConsumer consumer, Parser<BlingJson[]> parser,
				OAuthServerRequest.OAuthServerRequestListener<BlingJson[]> listener) {
			super(url, cachemode, consumer, parser, listener);
		}

		@Override
		protected BlingJson[] handleData(InputStream in, String charset) throws Exception {
			Log.debug(getClass(), "handleData()");
			// mParser is the BlingParser passed to the constructor; the charset from the response
			// is handed to it for decoding the stream.
			BlingJson[] result = mParser.parse(in, charset, true);
			Log.debug(getClass(), "result: " + result);
			return result;
		}
	}

	public class BlingParser extends JsonParser<BlingJson[]> {

		public BlingParser(Class<BlingJson[]> jsonClazz) {
			super(jsonClazz);
		}

		@Override
		protected JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException {
			// The response is not wrapped in an object, so the whole top-level array is returned
			// to be parsed, one BlingJson per element.
			return topLevelArray;
		}

	}

	/**
	 * Callback for oAuth events.
	 */
	public interface BlingRequestHandler extends OAuthServerRequest.OAuthServerRequestListener<BlingJson[]>,
			OAuthServerRequestTask.OAuthServerRequestTaskListener<BlingJson[]> {

	}
}
