/*
 * Plain serializable record of a player's id, name, avatar URL, score, rank and current-user flag.
 */
package com.drarivex.game.engine.types;

import java.io.Serializable;

public class GameUser implements Serializable {
    public String id;
    public String name;
    public String avatar_url;

    public Integer score;
    public Integer rank;

    public Boolean me;

}
