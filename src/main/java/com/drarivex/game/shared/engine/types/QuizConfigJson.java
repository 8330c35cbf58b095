/*
 * Holds quiz settings of the kind listed in GameConfigJson.quiz_config: three required names plus
 * optional timer, team panel, result and properties objects. The accessor methods read those
 * optional objects and fall back to a fixed value only when the whole object is absent. A present
 * object's field is returned as is. Every nested type declares defaultValue strings on its
 * annotations.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.Serializable;

public class QuizConfigJson implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonParser.JsonParsableAttribute( required=true )
	public String poll_type;

	@JsonParser.JsonParsableAttribute( required=true )
	public String poll_state_name;

	@JsonParser.JsonParsableAttribute( required=true )
	public String poll_reveal_name;

	@JsonParser.JsonParsableAttribute( required=false )
	public QuizEntryTimerJson timer;

	@JsonParser.JsonParsableAttribute( required=false )
	public QuizEntryTeamPanelJson team_panel;

	@JsonParser.JsonParsableAttribute ( required=false )
	public QuizEntryResultJson result;

	@JsonParser.JsonParsableAttribute ( required=false )
	public QuizEntryPropertiesJson properties;


	/**
	 * A missing timer counts as untimed. With a timer, timed is returned directly, so the result
	 * is null if that field was never set.
	 */
	public Boolean isTimedPoll() {
		return timer != null ? timer.timed : Boolean.valueOf(false);
	}
	/**
	 * Picks a duration in priority order: a positive state_duration wins, then a positive timer
	 * duration, then 30. For example, 12.5 returns 12.5; 0 with a timer of 45 returns 45; 0 with
	 * no timer, or with a timer duration of 0, returns 30. Both comparisons unbox, so
	 * state_duration, and timer.duration when a timer exists, must be non-null.
	 */
	public Float getTimerDuration(Float state_duration) {
		if ( state_duration > 0 ){
			return state_duration;
		} else {
			if (timer != null && timer.duration > 0 ){
				return timer.duration;
			} else {
				return 30.0f; // default value
			}
		}
	}
	/**
	 * Defaults to true when no timer object exists.
	 */
	public Boolean shouldHideOnTimeUp() {
		return timer != null ? timer.hide_on_timeup : Boolean.valueOf(true);
	}
	/**
	 * Returns an empty string when there is no result or no wait_message. Otherwise the message is
	 * passed through StringsConfig.getFinalString.
	 */
	public String getWaitMessage() {
		return result != null && result.wait_message != null ? StringsConfig.getFinalString(result.wait_message) : "";
	}
	/**
	 * This flag and shouldShowCorrectAnswer below both default to true when properties is absent.
	 */
	public Boolean shouldShowPercentages() {
		return ( properties != null ? properties.show_percentage : Boolean.valueOf(true) );
	}
	public Boolean shouldShowCorrectAnswer() {
		return ( properties != null ? properties.show_correct : Boolean.valueOf(true) );
	}

	/**
	 * Falls back to 2.0 only when properties is absent. A present properties object returns its
	 * own auto_reveal_delay unchanged, null included.
	 */
	public Float getAutoRevealDelay() {
		return ( properties != null ? properties.auto_reveal_delay : Float.valueOf(2.0f) );
	}

	public static class QuizEntryTeamPanelJson implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute( defaultValue = "" )
		public String title;

		@JsonParser.JsonParsableAttribute( defaultValue = "" )
		public String subtitle;

		@JsonParser.JsonParsableAttribute( defaultValue = "true" )
		public Boolean use_poll_title;
	}

	public static class QuizEntryTimerJson implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute( defaultValue = "false" )
		public Boolean timed;

		@JsonParser.JsonParsableAttribute( defaultValue = "" )
		public String title;

		@JsonParser.JsonParsableAttribute( defaultValue = "60" )
		public Float duration;

		@JsonParser.JsonParsableAttribute( defaultValue = "true" )
		public Boolean hide_on_timeup;
	}

	public static class QuizEntryResultJson implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute( defaultValue = "" )
		public String wait_title;

		@JsonParser.JsonParsableAttribute( defaultValue = "" )
		public String wait_message;

		@JsonParser.JsonParsableAttribute( defaultValue = "" )
		public String wait_button;

		@JsonParser.JsonParsableAttribute( defaultValue = "false" )
		public Boolean scores;
	}

	public static class QuizEntryPropertiesJson implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute( defaultValue = "2.0" )
		public Float auto_reveal_delay;

		@JsonParser.JsonParsableAttribute( defaultValue = "true" )
		public Boolean show_percentage;

		@JsonParser.JsonParsableAttribute( defaultValue = "" )
		public String[] choice_options;

		@JsonParser.JsonParsableAttribute( defaultValue = "true" )
		public Boolean show_correct;

		@JsonParser.JsonParsableAttribute( defaultValue = "true" )
		public Boolean number_as_icon;		
	}
}
