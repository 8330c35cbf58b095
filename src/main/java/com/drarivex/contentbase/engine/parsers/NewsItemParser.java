package com.drarivex.contentbase.engine.parsers;

import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.parsers.JsonParser;

/**
 * Parses a single news item from a top-level JSON object into a NewsItem.
 */
public class NewsItemParser extends JsonParser<NewsItem> {

	public NewsItemParser() {
		super(NewsItem.class);
	}

}
