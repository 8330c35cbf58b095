package com.drarivex.contentbase.engine.parsers;

import com.drarivex.contentbase.engine.types.NewsItemPageJson;
import com.drarivex.shared.engine.parsers.JsonParser;

/**
 * Parses one page of the news feed, the top-level object {count, next, previous, results[]}, into
 * a NewsItemPageJson.
 */
public class NewsItemPageParser extends JsonParser<NewsItemPageJson> {

	public NewsItemPageParser() {
		super(NewsItemPageJson.class);
	}

}
