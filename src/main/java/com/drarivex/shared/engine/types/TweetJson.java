/*
 * Holds one string field, rawjson, read through the JSON annotation.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class TweetJson
{
	@JsonParsableAttribute public String rawjson;
}
