/*
 * Holds a configuration object parsed by JsonParser: polling and vote intervals, state-to-package
 * mappings, alert-popup rules, scoring and quiz screen texts, sound-effect sets, debug entries and
 * QuizConfigJson entries. Every top-level field except quiz_config gives its annotation a
 * hyphenated or underscored name that differs from the Java field name. Several nested fields are
 * marked required=true. copy makes a deep copy by writing the whole object graph through Java
 * serialization and reading it back, which needs every nested type here, and QuizConfigJson, to
 * implement Serializable.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GameConfigJson implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonParser.JsonParsableAttribute(name = "server-poll-interval")
	public int serverPollInterval;

	@JsonParser.JsonParsableAttribute(name = "server-vote-interval")
	public int serverVoteInterval;

	@JsonParser.JsonParsableAttribute( name = "midweek-states")
	public ConfigMidweekPlaylongState[] midweekStates;

	@JsonParser.JsonParsableAttribute(name = "playalong-scoring-messages")
	public ConfigPlayAlongScoringMessages playalongScoringMessages;

	@JsonParser.JsonParsableAttribute(name = "alert-popup-valid-states")
	public String[] alertPopupValidStates;

	@JsonParser.JsonParsableAttribute(name = "alert-popup-last-touch-time-gap")
	public int alertPopupLastTouchTimeGap;

	@JsonParser.JsonParsableAttribute(name = "alert-popup-states-valid-after-interaction")
	public AfterInteractionState[] alertPopupStatesValidAfterInteraction;

	/**
	 * A boxed Boolean, unlike the primitive flags appNotAvailable and alertsEnabled, so it starts
	 * as null and readers must handle that case; quizForceOverrideServerTitle below behaves the
	 * same way.
	 */
	@JsonParser.JsonParsableAttribute(name = "quiz-force-image-off")
	public Boolean quizForceImageOff;

	@JsonParser.JsonParsableAttribute(name = "app-not-available-android")
	public boolean appNotAvailable;

	@JsonParser.JsonParsableAttribute(name = "base-states")
	public ConfigPlaylongState[] baseStates;

	@JsonParser.JsonParsableAttribute(name = "playalong-states")
	public ConfigPlaylongState[] playalongStates;

	/**
	 * The only top-level field marked required=false. Entries can also be built in code through
	 * ConfigDebugEntry's six-argument constructor.
	 */
	@JsonParser.JsonParsableAttribute(name = "playalong-debug-menu", required=false)
	public ConfigDebugEntry[] playalongDebugMenu;

	@JsonParser.JsonParsableAttribute(name = "start_screen")
	public ConfigPlaylongQuizStart playalongQuizStart;

	@JsonParser.JsonParsableAttribute(name = "end_screen")
	public ConfigPlaylongQuizEnd playalongQuizEnd;

	@JsonParser.JsonParsableAttribute(name = "quiz-force-override-server-title")
	public Boolean quizForceOverrideServerTitle;

	@JsonParser.JsonParsableAttribute(name = "alerts-enabled")
	public boolean alertsEnabled;

	@JsonParser.JsonParsableAttribute(name = "sfx-config")
	public ConfigSfx[] configSfxArray;

	@JsonParser.JsonParsableAttribute
	public QuizConfigJson[] quiz_config;

	/**
	 * Deep-copies orig by serialising it to an in-memory byte array and deserialising a fresh
	 * object graph, so the copy shares no nested arrays or objects with orig. A null orig
	 * round-trips to null. If writing or reading throws, for example NotSerializableException when
	 * a reachable object is not Serializable, the stack trace is printed and null is returned, so
	 * callers must check the result.
	 */
	public static GameConfigJson copy(GameConfigJson orig) {
		Object obj = null;
		try {
			// Write the object out to a byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(orig);
			// Flushing and closing before toByteArray ensures the byte array holds the complete
			// stream rather than only what had left ObjectOutputStream's internal buffer.
			out.flush();
			out.close();

			// Make an input stream from the byte array and read
			// a copy of the object back in.
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(bos.toByteArray()));
			// The cast at the end cannot fail here, because only a GameConfigJson or null was
			// written into the stream.
			obj = in.readObject();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		return (GameConfigJson)obj;
	}

	public static class AfterInteractionState implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute
		public String state;

		@JsonParser.JsonParsableAttribute(name = "prefs-search-string")
		public String prefsSearchString;
	}

	public static class ConfigSfx implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(name="relation")
		public String relation;

		@JsonParser.JsonParsableAttribute(name="sounds")
		public String[] sounds;
	}

	/**
	 * Both scoring groups are marked required=true, unlike the top-level fields, which mostly
	 * leave required unset.
	 */
	public static class ConfigPlayAlongScoringMessages implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(required=true)
		public ConfigPlayAlongTriviaScoring trivia;

		@JsonParser.JsonParsableAttribute(required=true)
		public ConfigPlaylongPredictorScoring predictor;
	}

	/**
	 * Trivia messages add well_done and bad_luck to the incorrect, correct and noanswer keys that
	 * the predictor messages also have.
	 */
	public static class ConfigPlayAlongTriviaScoring implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute
		public String incorrect;

		@JsonParser.JsonParsableAttribute
		public String correct;

		@JsonParser.JsonParsableAttribute
		public String well_done;

		@JsonParser.JsonParsableAttribute
		public String bad_luck;

		@JsonParser.JsonParsableAttribute
		public String noanswer;
	}

	public static class ConfigPlaylongPredictorScoring implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute
		public String incorrect;

		@JsonParser.JsonParsableAttribute
		public String correct;

		@JsonParser.JsonParsableAttribute
		public String noanswer;

	}

	public static class ConfigPlaylongQuizStart implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute
		public String title;

		@JsonParser.JsonParsableAttribute
		public String question;

		@JsonParser.JsonParsableAttribute
		public String button;

		@JsonParser.JsonParsableAttribute
		public String button_songchoice;
	}

	public static class ConfigPlaylongQuizEnd implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute
		public String title;

		@JsonParser.JsonParsableAttribute
		public String button;

		@JsonParser.JsonParsableAttribute
		public String score;

		@JsonParser.JsonParsableAttribute
		public String out_of;

		@JsonParser.JsonParsableAttribute
		public String correct;

		@JsonParser.JsonParsableAttribute
		public String button_songchoice;

		@JsonParser.JsonParsableAttribute
		public String loading;
	}

	/**
	 * states and default_package are required=true, while custom_package carries its own default
	 * value instead.
	 */
	public static class ConfigPlaylongState implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(required=true)
		public String[] states;

		@JsonParser.JsonParsableAttribute(required=true)
		public String default_package;

		@JsonParser.JsonParsableAttribute(defaultValue = "")
		public String custom_package;
	}

	public static class ConfigMidweekPlaylongState implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(required=true)
		public String poll_type;

		@JsonParser.JsonParsableAttribute
		public String override_state;

		@JsonParser.JsonParsableAttribute(required=true)
		public String default_package;
	}

	public static class ConfigDebugEntry implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute(required=false)
		public boolean debug;

		@JsonParser.JsonParsableAttribute(required=true)
		public String title;

		@JsonParser.JsonParsableAttribute(required=false)
		public String host;

		@JsonParser.JsonParsableAttribute(required=false)
		public String apipath;

		@JsonParser.JsonParsableAttribute(required=false)
        public String slug;

		@JsonParser.JsonParsableAttribute(required=false)
		public String pollpath;

		/**
		 * Declaring the six-argument constructor below removes Java's implicit default
		 * constructor. This explicit one is what keeps a no-argument form available.
		 */
		public ConfigDebugEntry() { /* NoArgCtor for reflection library */ }

		/**
		 * The arguments run title, debug, host, apipath, slug, pollpath. That differs from the
		 * field declaration order, which starts with debug, so positional calls must follow this
		 * signature.
		 */
		public ConfigDebugEntry(String pTitle, boolean pDebug, String pHost,  String pApiPath, String pSlug, String pPollPath)
		{
			this.title   = pTitle;
			this.debug   = pDebug;
			this.host    = pHost;
			this.apipath = pApiPath;
            this.slug    = pSlug;
			this.pollpath = pPollPath;
		}
	}
}
