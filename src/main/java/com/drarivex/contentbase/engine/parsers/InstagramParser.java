package com.drarivex.contentbase.engine.parsers;

import com.drarivex.contentbase.engine.types.InstagramJson;
import com.drarivex.shared.engine.parsers.JsonParser;

/**
 * Parses an Instagram feed, the top-level object {data:[...]}, into an InstagramJson.
 */
public class InstagramParser extends JsonParser<InstagramJson> {

	public InstagramParser(Class<InstagramJson> clazz) {
		super(clazz);
	}

}
