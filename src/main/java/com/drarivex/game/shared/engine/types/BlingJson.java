/*
 * Holds optional buzzer settings parsed from JSON, such as sounds, images, tracker URLs, a name,
 * an id and an enabled flag, and every field is marked as not required.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

public class BlingJson implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	
	// optional fields
	@JsonParsableAttribute(required = false)
	public String buzzer_selected_tracker_url;
	
	@JsonParsableAttribute(required = false)
	public String scalable_pressed;
	
	@JsonParsableAttribute(required = false)
	public String buzzer_clicked_tracker_url;
	
	@JsonParsableAttribute(required = false)
	public String more_info_url;
	
	@JsonParsableAttribute(required = false)
	public String uid;
	
	@JsonParsableAttribute(required = false)
	public String buzzer_sound;
	
	@JsonParsableAttribute(required = false)
	public String thumbnail;
	
	/**
	 * Primitive fields, so a missing key leaves enabled false and id 0 whenever the parser does
	 * not set them.
	 */
	@JsonParsableAttribute(required = false)
	public boolean enabled;
	
	@JsonParsableAttribute(required = false)
	public int id;
	
	@JsonParsableAttribute(required = false)
	public String name;
	
	@JsonParsableAttribute(required = false)
	public String scalable_buzzer;
}
