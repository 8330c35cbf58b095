/*
 * Returns the stream's JSON without field mapping: an object as it is, or a top-level array
 * wrapped in a new JSONObject under the "array" key; the json_array flag is not read.
 */
package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.Utils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRawJSONObjectParser implements Parser<JSONObject>{

    @Override
    public JSONObject parse(InputStream inputStream, String encoding, boolean json_array)
            throws ParseException {
        JSONObject result = null;
        // Declared outside the try so the array fallback can reparse the same text; it stays empty
        // if draining the stream failed.
        String json_data = "";
        try {
            json_data = Utils.drainInputStream(inputStream, encoding);
            result = new JSONObject(json_data);
        } catch (Exception e) {
            // not an object, wrap a top level array under the "array" key
            try {
                JSONArray array = new JSONArray(json_data);
                result = new JSONObject();
                result.put("array", array);
            } catch (Exception e1) {
                throw new Parser.ParseException(e1);
            }
        }
        return result;
    }
}
