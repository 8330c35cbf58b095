package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.SharedConfigJson;

/**
 * For the bundled shared config: starts from a new SharedConfigJson and still reads the "config"
 * key.
 */
public class DefaultSharedConfigParser extends SharedConfigParser {

	public DefaultSharedConfigParser(Class<SharedConfigJson> clazz) {
		super(clazz);
	}

	@Override
	protected SharedConfigJson createInitialResult() throws Exception {
		SharedConfigJson json = new SharedConfigJson();
		// The values from this parser are the default values in our app. Use them as the fallback.
		return json;
	}

}
