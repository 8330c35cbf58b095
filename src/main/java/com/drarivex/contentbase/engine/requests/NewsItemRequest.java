/*
 * Requests a single NewsItem and parses the response stream with the NewsItemParser passed in,
 * logging the call and the parsed result at debug level.
 */
package com.drarivex.contentbase.engine.requests;

import com.drarivex.contentbase.engine.parsers.NewsItemParser;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;

public class NewsItemRequest extends ServerRequest<NewsItem> 
{
	public NewsItemRequest(String url, Http.CacheMode cachemode,
			NewsItemParser parser,
			ServerRequestListener<NewsItem> listener) 
	{
		super(url, cachemode, parser, listener);
		
	}
	
	
	
	 @Override
	protected NewsItem handleData(InputStream inputStream, String encoding) throws Exception 
	 {

		Log.debug(getClass(), "handleData()");
				
		// The inherited mParser field holds the NewsItemParser given to the constructor, and
		// json_array is false.
		NewsItem result = mParser.parse(inputStream, encoding, false);
		
		Log.debug(getClass(), "result: " + result.toString());
		
		return result;
	}

}
