/*
 * Holds the reply's stored flag, which is marked as not required for parsing.
 */
package com.drarivex.contentbase.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

public class GcmRegisterJson 
{
	@JsonParser.JsonParsableAttribute(required=false)
	public boolean stored;
}
