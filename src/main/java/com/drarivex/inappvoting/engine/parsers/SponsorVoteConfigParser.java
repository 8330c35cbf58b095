/*
 * JsonParser for SponsorVoteConfigJson whose createInitialResult hook returns
 * SponsorVoteConfig.getInstance().getDefaultConfig(); DefaultSponsorVoteConfigParser overrides
 * that hook to return a new object.
 */
package com.drarivex.inappvoting.engine.parsers;

import com.drarivex.inappvoting.engine.SponsorVoteConfig;
import com.drarivex.inappvoting.engine.types.SponsorVoteConfigJson;
import com.drarivex.shared.engine.parsers.JsonParser;

public class SponsorVoteConfigParser extends JsonParser<SponsorVoteConfigJson> {

	public SponsorVoteConfigParser(Class<SponsorVoteConfigJson> clazz) {
		super(clazz);
	}

	@Override
	protected SponsorVoteConfigJson createInitialResult() throws Exception {
		return SponsorVoteConfig.getInstance().getDefaultConfig();
	}
}
