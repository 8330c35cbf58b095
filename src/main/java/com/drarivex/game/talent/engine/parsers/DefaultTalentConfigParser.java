/*
 * Builds talent config parsing that starts from a fresh, empty TalentConfigJson instead of the
 * default config held by TalentConfig, which the parent class uses.
 */
package com.drarivex.game.talent.engine.parsers;

import com.drarivex.game.talent.engine.types.TalentConfigJson;

public class DefaultTalentConfigParser extends TalentConfigParser {
	public DefaultTalentConfigParser(Class<TalentConfigJson> jsonClazz) {
		super(jsonClazz);
	}

	@Override
	protected TalentConfigJson createInitialResult() throws Exception {
		TalentConfigJson defaultResult = new TalentConfigJson();
		return defaultResult;
	}
}
