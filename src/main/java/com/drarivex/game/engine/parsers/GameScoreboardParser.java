package com.drarivex.game.engine.parsers;

import com.drarivex.game.engine.types.GameScoreboardJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON-Format parser class for parsing GameScoreboard. 
 */
public class GameScoreboardParser extends JsonParser<GameScoreboardJson>{

	/**
	 * Constructor initializing base JsonParser instance.
	 * 
	 * @param deserializingType The Classtype to be parsed.
	 */
	public GameScoreboardParser(Class<GameScoreboardJson> deserializingType) {
		// The top-level array is returned unchanged, so GSON parses the whole response array as it
		// is. No wrapper object is unwrapped first.
		super(deserializingType);
	}

	/**
	 * Retrieval of parsable json array starting from input parent json array.
	 * 
	 * @param topLevelObject JSONArray containing the top level JSONObject to be parsed.
	 * @return JSONArray holding the array to be parsed by GSON.
	 * @exception JSONException If json not parsable.
	 */
	@Override
	public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException 
	{	
		// This is the identity step: what is received is exactly what gets deserialised.
		return topLevelObject;
	}
}
