package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.StringsConfigJson;

/**
 * Parses the bundled strings config, starting from a new StringsConfigJson rather than
 * StringsConfig defaults.
 */
public class DefaultStringsConfigParser extends StringsConfigParser {

    public DefaultStringsConfigParser(Class<StringsConfigJson> clazz) {
        super(clazz);
    }

    @Override
    protected StringsConfigJson createInitialResult() throws Exception {
        StringsConfigJson json = new StringsConfigJson();
        // The values from this parser are the default values in our app. Use them as the fallback.
        return json;
    }

}
