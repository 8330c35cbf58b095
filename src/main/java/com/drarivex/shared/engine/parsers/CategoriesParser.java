/*
 * Parses a top-level JSON array into CategoryJson[]; JsonParser sizes the result array from the
 * returned array and fills each element.
 */
package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.CategoryJson;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoriesParser extends JsonParser<CategoryJson[]> {

    public CategoriesParser(Class<CategoryJson[]> clazz) {
        super(clazz);
    }

    @Override
    protected JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException {
        return topLevelArray;
    }

}
