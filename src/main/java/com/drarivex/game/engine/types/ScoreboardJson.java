/*
 * Models a parsed scoreboard with friends and everyone arrays of score entries, plus the current
 * user's id, score and rank. Each entry carries a score, a rank and an array of players. Its
 * accessors expose the first player's id, avatar URL and name, so callers can treat an entry as a
 * single player.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class ScoreboardJson {

    @JsonParsableAttribute(required = false)
    public ScoreEntryJson[] friends;

    @JsonParsableAttribute(required = false)
    public ScoreEntryJson[] everyone;

    @JsonParsableAttribute(required = false)
    public ScoreUserJson user;

    public static class ScoreEntryJson {

        @JsonParsableAttribute(required = false)
        public Integer score;

        @JsonParsableAttribute(required = false)
        public Integer rank;

        @JsonParsableAttribute(required = false)
        public ScorePlayerJson[] players;

        /**
         * Returns the first player's id, or "" when players is null or empty. If the first player
         * has no id, the result is null rather than "". The two accessors below follow the same
         * rule for the avatar URL and the name.
         */
        public String playerId() {
            if (players != null && players.length > 0) {
                return players[0].id;
            } else {
                return "";
            }
        }

        public String playerAvatarUrl() {
            if (players != null && players.length > 0) {
                return players[0].avatar_url;
            } else {
                return "";
            }
        }

        public String playerName() {
            if (players != null && players.length > 0) {
                return players[0].name;
            } else {
                return "";
            }
        }

    }

    public static class ScoreUserJson {

        @JsonParsableAttribute(required = false)
        public String id;

        @JsonParsableAttribute(required = false)
        public Integer score;

        @JsonParsableAttribute(required = false)
        public Integer rank;

    }

    public static class ScorePlayerJson {

        @JsonParsableAttribute(required = false)
        public String id;

        @JsonParsableAttribute(required = false)
        public String name;

        @JsonParsableAttribute(required = false)
        public String avatar_url;

        /**
         * Declares a default of "false" when the key is missing.
         */
        @JsonParsableAttribute(defaultValue = "false", required = false)
        public Boolean me;

    }

}
