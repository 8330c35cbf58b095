package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.types.ConfigJson;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser extends JsonParser<ConfigJson> {

    public ConfigParser(Class<ConfigJson> clazz) {
        super(clazz);
    }

    @Override
    protected ConfigJson createInitialResult() throws Exception {
        // Instead of always creating a new object with default values, populate it with defaults from
        // Config to ensure consistency and not copy code (or call these methods twice)
        Config config = Config.getInstance();
        // Parsed values are written over this default object, so keys absent from the JSON keep
        // their default values.
        return config.getDefaultConfig();

    }

    @Override
    protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException {
        // Fields are read from the nested "config" object; getJSONObject throws if it is missing,
        // which fails the whole parse.
        return topLevelObject.getJSONObject("config");
    }
}
