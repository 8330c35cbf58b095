/*
 * Groups a parsed scoreboard into friends, everyone and top-100 arrays of GameFilterJson rows,
 * plus the current user's own row.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class GameScoreboardJson {

  @JsonParsableAttribute
  public GameFilterJson[] friends;

  @JsonParsableAttribute
  public GameFilterJson[] everyone;

  @JsonParsableAttribute
  public GameFilterJson[] top100;

  @JsonParsableAttribute
  public GameFilterJson user;
}
