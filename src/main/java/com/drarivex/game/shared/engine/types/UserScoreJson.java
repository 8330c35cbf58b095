/*
 * Both fields are boxed Integers marked required=false, so each starts as null rather than 0 until
 * assigned.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

// Users' score JSON mapping
public class UserScoreJson {
	@JsonParser.JsonParsableAttribute( required = false )
	public Integer rank;

	@JsonParser.JsonParsableAttribute( required = false )
	public Integer score;
}
