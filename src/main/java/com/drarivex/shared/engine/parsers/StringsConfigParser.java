package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.StringsConfigJson;

import org.json.JSONException;
import org.json.JSONObject;

public class StringsConfigParser extends JsonParser<StringsConfigJson> {

    public StringsConfigParser(Class<StringsConfigJson> clazz) {
        super(clazz);
    }

    @Override
    protected StringsConfigJson createInitialResult() throws Exception {
        // Instead of always creating a new object with default values, populate it with defaults from
        // StringsConfig to ensure consistency and not copy code (or call these methods twice)
        StringsConfig config = StringsConfig.getInstance();
        return config.getDefaultConfig();

    }

    /**
     * Unlike ConfigParser and SharedConfigParser, strings are read from the top-level object, not
     * a nested "config" key.
     */
    @Override
    protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException {
        return topLevelObject;
    }
}
