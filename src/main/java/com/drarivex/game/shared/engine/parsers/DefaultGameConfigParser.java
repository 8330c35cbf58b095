/*
 * Parses game config JSON the same way as its parent, but starts from a new empty GameConfigJson
 * instead of the stored default config.
 */
package com.drarivex.game.shared.engine.parsers;

import com.drarivex.game.shared.engine.types.GameConfigJson;

public class DefaultGameConfigParser extends GameConfigParser
{
	public DefaultGameConfigParser(Class<GameConfigJson> cls)
	{
		super(cls);
	}
	
	@Override
	protected GameConfigJson createInitialResult() throws Exception
	{
		return new GameConfigJson();
	}
}
