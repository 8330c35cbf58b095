/*
 * Parses a top-level JSON array into ContestantJson[], one element per array entry.
 */
package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.ContestantJson;

import org.json.JSONArray;
import org.json.JSONException;

public class ContestantParser extends JsonParser<ContestantJson[]> {

    public ContestantParser(Class<ContestantJson[]> clazz) {
        super(clazz);
    }

    /**
     * Only the array overload is overridden, so parse needs json_array true.
     */
    @Override
    public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException {
        return topLevelObject;
    }

}
