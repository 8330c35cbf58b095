/*
 * Parses game config JSON by reading only the nested "config" object, and supplies the GameConfig
 * singleton's default config as the starting result.
 */
package com.drarivex.game.shared.engine.parsers;

import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.GameConfigJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GameConfigParser extends JsonParser<GameConfigJson>
{
	public GameConfigParser(Class<GameConfigJson> cls)
	{
		super(cls);
	}
	
	@Override
	protected GameConfigJson createInitialResult() throws Exception
	{
		// Parsing starts from the default config
		GameConfig config = GameConfig.getInstance();
		return config.getDefaultConfig();
	}
	
	@Override
	protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException
	{
 		// Per org.json, this throws JSONException when "config" is missing or is not an object, so
 		// such input fails to parse.
 		return topLevelObject.getJSONObject("config");
	}
	
}
