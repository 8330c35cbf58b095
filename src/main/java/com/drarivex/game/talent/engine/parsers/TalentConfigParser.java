/*
 * Parses the talent configuration into a TalentConfigJson. Parsing starts from the default config
 * returned by the TalentConfig singleton, and values are read from the object stored under the
 * "config" key of the top-level JSON.
 */
package com.drarivex.game.talent.engine.parsers;

import com.drarivex.game.talent.engine.TalentConfig;
import com.drarivex.game.talent.engine.types.TalentConfigJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class TalentConfigParser extends JsonParser<TalentConfigJson> {

    public TalentConfigParser(Class<TalentConfigJson> jsonClazz) {
        super(jsonClazz);
    }

    @Override
    protected TalentConfigJson createInitialResult() throws Exception {
        TalentConfig talentConfig = TalentConfig.getInstance();
        // The default object from TalentConfig becomes the starting result, so any field the JSON
        // does not supply keeps its default value.
        TalentConfigJson defaultResult = talentConfig.getDefaultConfig();
        return defaultResult;
    }

    @Override
    protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException {
        // org.json's getJSONObject throws JSONException when "config" is missing or is not an
        // object, so such a payload fails to parse.
        JSONObject obj = topLevelObject.getJSONObject("config");
        return obj;
    }
}
