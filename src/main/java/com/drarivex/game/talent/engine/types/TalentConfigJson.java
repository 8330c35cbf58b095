/*
 * Holds talent game settings read from JSON: applink scheme, type, separator and command strings,
 * a bling value, buzzer options and the URLs for getting and unlocking user bling. Each public
 * field is tied to a JSON key by JsonParsableAttribute, which JsonParser uses to fill it. The
 * class is Serializable so that copy can build an independent deep copy: it writes an instance to
 * bytes with Java serialization and reads it back.
 */
package com.drarivex.game.talent.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * JSON definition of the talent config.
 */
public class TalentConfigJson implements Serializable {
	/**
	 * copy relies on Java serialization; the writer and the reader run the same class, so this
	 * fixed value always matches.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Copies an instance of TalentConfigJson.
	 * 
	 * @param orig
	 *            the original
	 * @return a completely new (deep) copy of the original
	 */
	public static TalentConfigJson copy(TalentConfigJson orig) {
		// obj stays null when serialization or deserialization throws, so copy returns null in
		// that case and callers must handle a null result.
		Object obj = null;
		try {
			// Write the object out to a byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			// Writing a null orig stores a null reference, which reads back as null, so copy(null)
			// returns null without an exception.
			out.writeObject(orig);
			// Flushing and closing before bos.toByteArray() makes sure every buffered byte reaches
			// the array that gets read back.
			out.flush();
			out.close();

			// Make an input stream from the byte array and read
			// a copy of the object back in.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			obj = in.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		return (TalentConfigJson) obj;
	}

	@JsonParser.JsonParsableAttribute(name = "applink-scheme-external")
	public String applinkSchemeExternal;
	@JsonParser.JsonParsableAttribute(name = "applink-scheme-http")
	public String applinkSchemeHttp;

	@JsonParser.JsonParsableAttribute(name = "applink-type-article")
	public String applinkTypeArticle;
	@JsonParser.JsonParsableAttribute(name = "applink-type-video")
	public String applinkTypeVideo;
	@JsonParser.JsonParsableAttribute(name = "applink-type-gallery")
	public String applinkTypeGallery;

	@JsonParser.JsonParsableAttribute(name = "applink-id-separator")
	public String applinkIdSeparator;

	@JsonParser.JsonParsableAttribute(name = "applink-content")
	public String applinkContent;
	@JsonParser.JsonParsableAttribute(name = "applink-cmd-contestant")
	public String applinkCommandContestant;
	@JsonParser.JsonParsableAttribute(name = "applink-cmd-playalong")
	public String applinkCommandPlayalong;
	@JsonParser.JsonParsableAttribute(name = "applink-cmd-latest")
	public String applinkCommandLatest;

	@JsonParser.JsonParsableAttribute(name = "bling-classic-red")
	public String blingClassicRed;

	/**
	 * The JSON key ends in "-new" but the field name does not, so search by the key when tracing
	 * this value.
	 */
	@JsonParser.JsonParsableAttribute(name = "buzzer-bling-cms-new")
	public String buzzerBlingCms;
	/**
	 * Primitive fields keep the Java defaults, false and 0, unless the parser assigns them.
	 */
	@JsonParser.JsonParsableAttribute(name = "buzzer-bling-enabled")
	public boolean buzzerBlingEnabled;
	@JsonParser.JsonParsableAttribute(name = "buzzer-wobble-trigger")
	public int buzzerWobbleTrigger;
	@JsonParser.JsonParsableAttribute(name = "buzzer-explode-trigger")
	public int buzzerExplodeTrigger;
	@JsonParser.JsonParsableAttribute(name = "buzzer-get-user-bling")
	public String buzzerGetUserBlingUrl;
	@JsonParser.JsonParsableAttribute(name = "buzzer-unlock-user-bling")
	public String buzzerUnlockUserBlingUrl;
}
