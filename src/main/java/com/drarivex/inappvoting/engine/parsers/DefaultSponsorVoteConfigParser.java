/*
 * Same as SponsorVoteConfigParser, except that createInitialResult yields a new
 * SponsorVoteConfigJson instead of SponsorVoteConfig's default config.
 */
package com.drarivex.inappvoting.engine.parsers;

import com.drarivex.inappvoting.engine.types.SponsorVoteConfigJson;

public class DefaultSponsorVoteConfigParser extends SponsorVoteConfigParser {
	public DefaultSponsorVoteConfigParser(Class<SponsorVoteConfigJson> clazz) {
		super(clazz);
	}

	@Override
	protected SponsorVoteConfigJson createInitialResult() throws Exception {
		return new SponsorVoteConfigJson();
	}
}
