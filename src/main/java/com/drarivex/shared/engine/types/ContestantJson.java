/*
 * Contestant record as read from JSON, with a nested team, songs, and per-contestant links and
 * flags. shouldDim is the only logic: it decides from status, voteable and tec_enabled whether the
 * entry should be dimmed.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.util.Date;

public class ContestantJson {
    @JsonParsableAttribute
    public int id;

    @JsonParsableAttribute
    public String name;

    @JsonParsableAttribute
    public String edit_datetime;

    @JsonParsableAttribute
    public int display_order;

    @JsonParsableAttribute
    public ContestantTeam team;

    @JsonParsableAttribute
    public ContestantSong[] songs;

    @JsonParsableAttribute
    public ContestantData data;

    @JsonParsableAttribute
    public String image_url;

    @JsonParsableAttribute
    public String image;

    @JsonParsableAttribute
    public String status;

    @JsonParsableAttribute
    public Boolean voteable;

    @JsonParsableAttribute
    public String video_tag;

    @JsonParsableAttribute
    public int tec_app_order;

    /**
     * Compared with 0 in shouldDim, where any non-zero value gives false whenever status is set.
     */
    @JsonParsableAttribute
    public int tec_enabled;

    /**
     * Without a status, only an explicit voteable true avoids dimming, so null or false both dim.
     * With a status, voteable is ignored and the result is true only when tec_enabled is 0 and
     * status is exactly "O", case-sensitive. For example, status "O" with tec_enabled 1 gives
     * false, and status "o" with tec_enabled 0 also gives false.
     */
    public boolean shouldDim() {
        if (status == null) {
            // voteable is a boxed Boolean, so the null test comes first to avoid unboxing null.
            return (voteable != null && voteable) ? false : true;
        }
        return (tec_enabled == 0 && status.contentEquals("O") == true) ? true : false;
    }
    public static class ContestantData {
        @JsonParsableAttribute
        public String tectonics_id;
        @JsonParsableAttribute
        public String video_tag;
        @JsonParsableAttribute
        public String facebook_like;
        @JsonParsableAttribute
        public String facebook_page;
        @JsonParsableAttribute
        public String twitter_follow;
        @JsonParsableAttribute
        public String instagram_follow;
        @JsonParsableAttribute
        public String instagram_follow_username;
        @JsonParsableAttribute
        public String biog;
        @JsonParsableAttribute
        public String category;
        @JsonParsableAttribute
        public boolean instagram_enabled;
        @JsonParsableAttribute
        public String instagram_display;
        @JsonParsableAttribute
        public String twitter_display;
        /**
         * Only this flag names an explicit default of false; the other primitive booleans rely on
         * the Java default, which is also false.
         */
        @JsonParsableAttribute(defaultValue = "false")
        public boolean facebook_enabled;
        @JsonParsableAttribute
        public boolean twitter_enabled;
        @JsonParsableAttribute
        public boolean winner;
    }

    public static class ContestantTeam {
        @JsonParsableAttribute
        public String judge;
        @JsonParsableAttribute
        public String category;
    }

    public static class ContestantSong {
        @JsonParsableAttribute
        public int id;
        @JsonParsableAttribute
        public int order;
        @JsonParsableAttribute
        public String title;
        @JsonParsableAttribute
        public String image;
        @JsonParsableAttribute
        public String song_itunes_url;
        @JsonParsableAttribute
        public String album_itunes_url;
        @JsonParsableAttribute
        public String preview_url;
        @JsonParsableAttribute
        public String artwork;
        @JsonParsableAttribute
        public int contestant;
        @JsonParsableAttribute
        public int content_type;
        @JsonParsableAttribute
        public boolean hero;
        @JsonParsableAttribute
        public boolean song_list;
        /**
         * Unlike the string edit_datetime on the contestant, this field is typed as a Date, so
         * turning the JSON value into a Date is left to the parser.
         */
        @JsonParsableAttribute
        public Date pubdate;
    }

}
