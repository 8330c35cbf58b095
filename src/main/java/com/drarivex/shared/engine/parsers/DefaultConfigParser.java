package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.ConfigJson;

/**
 * This is a config parser specifically for the config that is packaged with the App.
 * It starts from a fresh ConfigJson instead of the current defaults.
 */
public class DefaultConfigParser extends ConfigParser {

    public DefaultConfigParser(Class<ConfigJson> clazz) {
        super(clazz);
    }

    /**
     * Still reads the nested "config" object inherited from ConfigParser.
     */
    @Override
    protected ConfigJson createInitialResult() throws Exception {
        // Unset fields keep whatever a new ConfigJson holds, not values from Config.
        ConfigJson json = new ConfigJson();
        // The values from this parser are the default values in our app. Use them as the fallback.
        return json;
    }
}
