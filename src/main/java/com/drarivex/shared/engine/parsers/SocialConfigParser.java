/*
 * Fills a SocialConfigJson that starts from SocialConfig's defaults, so missing keys without an
 * annotation default keep them; fields come from the top-level object.
 */
package com.drarivex.shared.engine.parsers;

import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.types.SocialConfigJson;

public class SocialConfigParser extends JsonParser<SocialConfigJson> {

	public SocialConfigParser(Class<SocialConfigJson> clazz) {
		super(clazz);
	}

	@Override
	protected SocialConfigJson createInitialResult() throws Exception {
		return SocialConfig.getInstance().getDefaultConfig();
	}
}
