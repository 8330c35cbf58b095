/*
 * Models a poll as public fields tagged for JsonParser, with nested types for the poll's extra
 * data, its answer choices, per-choice media and the user's score. Every annotated field is marked
 * required=false except predictor and prediction_url in EventChoiceSet, which carry the bare
 * annotation. Polls and choices both compare by their order field, so sorting an array of either
 * puts the lowest order first. Each of the five types here implements Serializable with
 * serialVersionUID 1L. FreetextJson and PredictorJson reuse EventChoiceSet, and VoteResponseJson
 * embeds a poll and its UserData.
 */
package com.drarivex.game.shared.engine.types;

import android.support.annotation.NonNull;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.Serializable;

public class EventPollJson implements Comparable<EventPollJson>, Serializable {
	/**
	 * Fixed at 1L, so Java serialization treats bytes written by a class with added or removed
	 * fields as compatible: fields added since then read back as their Java defaults, and data for
	 * removed fields is ignored.
	 */
	private static final long serialVersionUID = 1L;

	@JsonParser.JsonParsableAttribute(required = false)
	public String question;
	@JsonParser.JsonParsableAttribute(required = false)
	public long id;

	@JsonParser.JsonParsableAttribute(required=false)
    public String vote_url;

	@JsonParser.JsonParsableAttribute(required=false)
	public int show_result;

	@JsonParser.JsonParsableAttribute(required=false)
	public String poll_share_url;

	@JsonParser.JsonParsableAttribute(required=false)
	public boolean display_result;

	@JsonParser.JsonParsableAttribute(required=false)
	public String obj_type;

	@JsonParser.JsonParsableAttribute(required=false)
	public int display_count;

	@JsonParser.JsonParsableAttribute(required=false)
	public int order;

	@JsonParser.JsonParsableAttribute(required=false)
	public int score;

	@JsonParser.JsonParsableAttribute(required=false)
	public long event_id;

	@JsonParser.JsonParsableAttribute(required=false)
	public int points;

	@JsonParser.JsonParsableAttribute(required=false)
	public UserData user;

	@JsonParser.JsonParsableAttribute(required=false)
	public EventPollData data;

	@JsonParser.JsonParsableAttribute(required=false)
	public EventChoiceSet[] choice_set;

	@JsonParser.JsonParsableAttribute(required=false)
	public String event_url;

	@JsonParser.JsonParsableAttribute(required=false)
	public int max_value;

	@JsonParser.JsonParsableAttribute(required=false)
	public int min_value;

	/**
	 * Unlike the primitive counters above, this is a boxed Integer, so the Java field itself
	 * starts as null; any read must allow for null if nothing assigns it.
	 */
	@JsonParser.JsonParsableAttribute(defaultValue = "0", required = false)
	public Integer total_votes;

	@Override
	public int compareTo(@NonNull EventPollJson comparePoll) {
		return this.order - comparePoll.order;
	}

	public boolean isNumericPoll()
	{
		// Null-safe and case-sensitive: a missing obj_type yields false, and only the exact string
		// NumericPoll yields true.
		return this.obj_type != null && this.obj_type.equals("NumericPoll");
	}

	/**
	 * Holds the poll's nested data object. Its primitive fields start at 0 or false, while its
	 * boxed Long, Integer and Float fields start as null until set.
	 */
	public static class EventPollData implements Serializable{
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(required = false)
		public int score;

		@JsonParser.JsonParsableAttribute(required = false)
		public Long playlist_index;

		@JsonParser.JsonParsableAttribute(required = false)
		public Long releaser_id;

		@JsonParser.JsonParsableAttribute(required = false)
		public Long id;

		@JsonParser.JsonParsableAttribute(required = false)
		public String[] sfx;

		@JsonParser.JsonParsableAttribute(required = false)
		public Integer num_choices;

		@JsonParser.JsonParsableAttribute(required = false)
		public String poll_type;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String title;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String image;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public Long image_id;


	    @JsonParser.JsonParsableAttribute(required = false)
	    public String sound;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String[] choices;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String buzzer_style;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public int buzzer_wobble;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public int buzzer_explode;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public float time;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public boolean show_result;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String reveal_text;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String button_up;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String up_sfx;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String button_down;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String agree;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String disagree;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String neutral;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public Float decay_rate;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public Float decay_delay;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public Float send_rate;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public BlingJson force_buzzer;

		@JsonParser.JsonParsableAttribute(required = false)
		public String subtitle;

		@JsonParser.JsonParsableAttribute(required = false)
		public String spritesheet;
	}

	/**
	 * One answer option. It sorts by its own order field the same way EventPollJson does, and it
	 * adds two unannotated fields at the end.
	 */
	public static class EventChoiceSet implements Comparable<EventChoiceSet>, Serializable{
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(required=false)
		public String vote_url;

		@JsonParser.JsonParsableAttribute
		public long predictor;

		@JsonParser.JsonParsableAttribute
		public String prediction_url;

		@JsonParser.JsonParsableAttribute(required=false)
		public String choice;

		@JsonParser.JsonParsableAttribute(required=false)
		public long id;

		@JsonParser.JsonParsableAttribute(defaultValue = "-1", required=false)
		public Integer percentage = 0;

		@JsonParser.JsonParsableAttribute(defaultValue = "-1", required=false)
		public int votes;

		@JsonParser.JsonParsableAttribute(required=false)
		public boolean is_correct;

		@JsonParser.JsonParsableAttribute(required=false)
		public int order;

		@JsonParser.JsonParsableAttribute(required = false)
		public ChoiceData data;

		@JsonParser.JsonParsableAttribute(defaultValue = "-1", required=false)
		public int result;

		/**
		 * These two fields have no parser annotation and start as false and 0 on every instance.
		 * Nothing in this class changes them.
		 */
		public boolean selected = false;
		public int placement = 0;

		@Override
	    public int compareTo(@NonNull EventChoiceSet compareChoice) {
	        return this.order - compareChoice.order;
	    }

		/**
		 * Plain accessors that return votes and id unchanged.
		 */
		public int getVotes()
		{
			return this.votes;
		}

		public long getChoiceID() { return this.id; }
	}

	/**
	 * Per-choice media reached through EventChoiceSet.data. image_id is an Integer here but a Long
	 * in EventPollData.
	 */
	public static class ChoiceData implements Serializable{
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(required = false)
		public String sfx;

	    @JsonParser.JsonParsableAttribute(required = false)
	    public String image;

		@JsonParser.JsonParsableAttribute(required = false)
		public Integer image_id;
	}

	/**
	 * Reused by VoteResponseJson. score is a primitive with defaultValue "0" and a name equal to
	 * its field name, while id is a String rather than a number.
	 */
	public static class UserData implements Serializable{
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(defaultValue = "0", name="score", required = false)
		public int score;

		@JsonParser.JsonParsableAttribute(required = false)
		public String id;
	}
}
