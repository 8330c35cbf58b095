/*
 * Models a user's parsed play history: their place, score and an array of entries. Each entry
 * pairs a question object with the activity recorded against its choices. Question objects reuse
 * the event poll choice-set type and carry optional display text and poll type. Only score,
 * question and choice_set are declared required.
 */
package com.drarivex.game.engine.types;

import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class HistoryJson {

    @JsonParsableAttribute(required = false)
    public String user;

    /**
     * This is a primitive field, so it stays 0 when the key is absent, and a missing place reads
     * the same as 0.
     */
    @JsonParsableAttribute(required = false)
    public int place;

    @JsonParsableAttribute
    public int score;

    @JsonParsableAttribute(required = false)
    public HistoryEntryJson[] data;

    public static class HistoryEntryJson {
        @JsonParsableAttribute(required = false)
        public HistoryObjectJson object;

        @JsonParsableAttribute(required = false)
        public HistoryActivityJson[] activity;
    }

    public static class HistoryObjectJson {

        @JsonParsableAttribute(required = true)
        public String question;

        @JsonParsableAttribute(required = false)
        public String obj_type;

        @JsonParsableAttribute(required = false)
        public HistoryDataJson data;

        @JsonParsableAttribute(required = true)
        public EventPollJson.EventChoiceSet[] choice_set;
    }

    public static class HistoryDataJson {

        @JsonParsableAttribute(required = false)
        public String buzz_display_text;

        @JsonParsableAttribute(required = false)
        public String no_buzz_display_text;

        @JsonParsableAttribute(required = false)
        public String poll_type;

    }

    public static class HistoryActivityJson {

        @JsonParsableAttribute(required = false)
        public String choice;

        /**
         * Like the other primitive fields here, a missing id reads as 0 and a missing is_correct
         * reads as false, never null.
         */
        @JsonParsableAttribute(required = false)
        public long choice_id;

        @JsonParsableAttribute(required = false)
        public String image;

        @JsonParsableAttribute(required = false)
        public long id;

        @JsonParsableAttribute(required = false)
        public boolean is_correct;

        @JsonParsableAttribute(required = false)
        public String prediction_url;

        @JsonParsableAttribute(required = false)
        public int count;

        @JsonParsableAttribute(required = false)
        public int predictor;
    }

}
