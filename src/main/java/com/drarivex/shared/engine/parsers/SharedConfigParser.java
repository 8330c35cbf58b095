package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedConfigParser extends JsonParser<SharedConfigJson> {

	public SharedConfigParser(Class<SharedConfigJson> clazz) {
		super(clazz);
	}

	@Override
	protected SharedConfigJson createInitialResult() throws Exception {
		// Instead of always creating a new object with default values, populate it with defaults from
		// SharedConfig to ensure consistency and not copy code (or call these methods twice)
		SharedConfig config = SharedConfig.getInstance();
		// Parsed values are written over this default object, so keys absent from the JSON keep
		// their default values.
		return config.getDefaultConfig();

	}

	@Override
	protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException {
		// Fields come from the nested "config" object, and parse fails if it is missing.
		return topLevelObject.getJSONObject("config");
	}
}
