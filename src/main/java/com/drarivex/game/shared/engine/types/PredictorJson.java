/*
 * Models a predictor question with its contestants, per-user prediction, results and choices, the
 * choices reusing EventPollJson.EventChoiceSet. id, name, event and question at the top level, and
 * all four ContestantEntry fields, are marked required=true. Most other fields use the bare
 * annotation, while PredictorData and ResultsEntry mark theirs required=false. Every type here is
 * Serializable with serialVersionUID 1L.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.Serializable;

public class PredictorJson implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonParser.JsonParsableAttribute( required = true )
	public long id;

	@JsonParser.JsonParsableAttribute( required = true )
	public String name;

	@JsonParser.JsonParsableAttribute( required = true )
	public long event;

	@JsonParser.JsonParsableAttribute( required = true )
	public String question;

	@JsonParser.JsonParsableAttribute
	public String image;

	@JsonParser.JsonParsableAttribute
	public String created;

	@JsonParser.JsonParsableAttribute
	public String closed;

	@JsonParser.JsonParsableAttribute
	public ResultsEntry results;

	@JsonParser.JsonParsableAttribute
	public User user;

	@JsonParser.JsonParsableAttribute
	public String selected;

	@JsonParser.JsonParsableAttribute
	public String last_modified;

	@JsonParser.JsonParsableAttribute
	public String non_selected_result;

	@JsonParser.JsonParsableAttribute
	public PredictorData data;

	@JsonParser.JsonParsableAttribute
	public String selected_result;

	@JsonParser.JsonParsableAttribute
	public int order;

	@JsonParser.JsonParsableAttribute
	public long number;

	@JsonParser.JsonParsableAttribute
	public String vote_url;

	@JsonParser.JsonParsableAttribute
	public ContestantEntry[] contestants;

	@JsonParser.JsonParsableAttribute
	public EventPollJson.EventChoiceSet[] choice_set;

	/**
	 * Returns the contestants array itself, not a copy, so changes a caller makes to its elements
	 * are visible through this object. It is null if contestants was never set.
	 */
	public ContestantEntry[] getEntries()
	{
		return this.contestants;
	}

	public static class ContestantEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute( required = true )
		public long id;

		@JsonParser.JsonParsableAttribute( required = true )
		public String category;

		@JsonParser.JsonParsableAttribute( required = true )
		public String name;

		@JsonParser.JsonParsableAttribute( required = true )
		public String predictor_image;
	}

	public static class PredictorData implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute( required = false )
		public int score;

		@JsonParser.JsonParsableAttribute( required = false )
		public String buzz_display_text;

		@JsonParser.JsonParsableAttribute( required = false )
		public String no_buzz_display_text;

		@JsonParser.JsonParsableAttribute( required = false )
		public String name;
	}

	public static class ResultsEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute( required = false )
		public long[] through;
	}

	public static class User implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute
		public long[] prediction;

		@JsonParser.JsonParsableAttribute
		public String user;
	}
}
