package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.types.SocialConfigJson;

/**
 * This is a config parser specifically for the config that is packaged with the App.
 * It starts from a fresh SocialConfigJson instead of the current defaults.
 */
public class DefaultSocialConfigParser extends SocialConfigParser {

	public DefaultSocialConfigParser(Class<SocialConfigJson> clazz) {
		super(clazz);
	}

	@Override
	protected SocialConfigJson createInitialResult() throws Exception {
		// Config is not consulted here, and no "config" nesting applies, because neither class
		// overrides getParsableObject.
		SocialConfigJson json = new SocialConfigJson();
		// The values from this parser are the default values in our app. Use them as the fallback.
		return json;
	}

}
