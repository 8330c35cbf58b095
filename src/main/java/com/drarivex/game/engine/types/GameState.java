/*
 * String constants naming the non-game screen states: no connection, not here, loading, advert and
 * app not available.
 */
package com.drarivex.game.engine.types;

public class GameState {

  public static final String NO_CONNECTION = "no_connection";
  public static final String NOT_HERE = "not_here";
  public static final String LOADING = "loading";
  public static final String STATE_ADVERT = "advert";
  public static final String APP_NOT_AVAILABLE = "appnotavailable";

}
