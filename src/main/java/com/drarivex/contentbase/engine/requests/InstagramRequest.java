/*
 * Fetches a URL and turns the response body into an InstagramJson by handing the stream to the
 * parser given to the constructor.
 */
package com.drarivex.contentbase.engine.requests;

import com.drarivex.contentbase.engine.types.InstagramJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;

public class InstagramRequest extends ServerRequest<InstagramJson>
{

	public InstagramRequest(String url, Http.CacheMode cachemode,
			Parser<InstagramJson> parser,
			ServerRequestListener<InstagramJson> listener) 
	{
		super(url, cachemode, parser, listener);
	} 
	
	 @Override
	protected InstagramJson handleData(InputStream inputStream, String encoding)
			throws Exception 
	{
		Log.debug(getClass(), "handleData()");	
		
		// The inherited mParser is the parser passed in, called here with json_array set to false.
		InstagramJson result = mParser.parse(inputStream, encoding, false);
				
		// String concatenation turns a null result into the text null instead of throwing.
		Log.debug(getClass(), "result: " + result);
		
		return result;
	}

}
