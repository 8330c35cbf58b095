/*
 * Holds a free-text entry: a String id, the response text, an Integer ratings value and a choice
 * array reusing EventPollJson.EventChoiceSet, all marked required=false and serialisable together.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.Serializable;

public class FreetextJson implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonParser.JsonParsableAttribute(required = false)
	public String id;

	@JsonParser.JsonParsableAttribute(required = false)
	public String response;

	@JsonParser.JsonParsableAttribute(required = false)
	public Integer ratings;

	@JsonParser.JsonParsableAttribute(required = false)
	public EventPollJson.EventChoiceSet[] choice_set;
}
