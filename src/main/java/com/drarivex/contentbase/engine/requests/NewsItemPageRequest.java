/*
 * Requests one page of news items and parses the body with a NewsItemPageParser, so the
 * constructor accepts only that parser type rather than any Parser.
 */
package com.drarivex.contentbase.engine.requests;

import com.drarivex.contentbase.engine.parsers.NewsItemPageParser;
import com.drarivex.contentbase.engine.types.NewsItemPageJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;

public class NewsItemPageRequest extends ServerRequest<NewsItemPageJson> {

	public NewsItemPageRequest(String url, Http.CacheMode cachemode,
			NewsItemPageParser parser,
			ServerRequestListener<NewsItemPageJson> listener) {
		super(url, cachemode, parser, listener);
		
	}
	
	
	 @Override
	protected NewsItemPageJson handleData(InputStream inputStream, String encoding)
			throws Exception {

		Log.debug(getClass(), "handleData()");
				
		// mParser holds the parser given to the constructor, and json_array is passed as false.
		NewsItemPageJson result = mParser.parse(inputStream, encoding, false);
		
		Log.debug(getClass(), "result: " + result.toString());
		
		return result;
	}

}
