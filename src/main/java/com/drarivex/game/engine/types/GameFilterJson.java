/*
 * Describes one parsed scoreboard row: an optional count, name, id, avatar URL, rank, score and a
 * flag marking the current user. It also holds a nested array of players, each with its own id,
 * name, avatar and flag. Every attribute is declared not required.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

public class GameFilterJson implements Serializable {

    @JsonParsableAttribute(required = false)
    public Integer count;

    @JsonParsableAttribute(required = false)
    public String name;

    @JsonParsableAttribute(required = false)
    public String id;

    @JsonParsableAttribute(required = false)
    public String avatar_url;

    /**
     * Read from the JSON key "place", not "rank".
     */
    @JsonParsableAttribute(name = "place", required = false)
    public Integer rank;

    @JsonParsableAttribute(required = false)
    public Integer score;

    /**
     * Declares a default of "false" when the key is missing, as the nested player flag does too.
     */
    @JsonParsableAttribute(defaultValue = "false", required = false)
    public Boolean me;

    @JsonParsableAttribute(required = false)
    public GamePlayerJson[] players;

    public static class GamePlayerJson implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonParsableAttribute(required = false)
        public String id;

        @JsonParsableAttribute(required = false)
        public String name;

        @JsonParsableAttribute(required = false)
        public String avatar_url;

        @JsonParsableAttribute(defaultValue = "false", required = false)
        public Boolean me;

    }

}
