/*
 * Parses a top-level JSON array into TweetJson[]; only the array overload returns its input, so
 * parse must get json_array true.
 */
package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.TweetJson;

import org.json.JSONArray;
import org.json.JSONException;

public class TwitProxyParser extends JsonParser<TweetJson[]> {

    public TwitProxyParser(Class<TweetJson[]> clazz) {
        super(clazz);
    }

    @Override
    public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException {
        return topLevelObject;
    }
}
