/*
 * One page of news holds a count, next and previous strings, and a results array of NewsItem, each
 * marked for JsonParser.
 */
package com.drarivex.contentbase.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

public class NewsItemPageJson {
	
	@JsonParser.JsonParsableAttribute()
	public int count;
	
	@JsonParser.JsonParsableAttribute()
	public String next;
	
	@JsonParser.JsonParsableAttribute()
	public String previous;

	@JsonParser.JsonParsableAttribute()
	public NewsItem[] results;
	


    
}
