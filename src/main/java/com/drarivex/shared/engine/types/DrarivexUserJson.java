/*
 * Describes the shape of a user record read from JSON: one required user object holding required
 * Facebook and Twitter sub-objects plus identity fields, where required=true marks the keys the
 * parser is asked to insist on.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class DrarivexUserJson
{
	public static class TwitterUser
	{
		@JsonParsableAttribute public String token;
		@JsonParsableAttribute public String secret;
		/**
		 * Primitive long, so if the parser never assigns it the id stays 0 rather than null,
		 * unlike the Boolean flags beside it.
		 */
		@JsonParsableAttribute public long id;
		@JsonParsableAttribute(required=true) public Boolean has_authed;
	}
	
	public static class FacebookUser
	{
		@JsonParsableAttribute public String id;
		@JsonParsableAttribute public String token;
		@JsonParsableAttribute(required=true) public Boolean has_authed;
	}
	
	public static class DrarivexUser
	{
		@JsonParsableAttribute(required=true) public FacebookUser facebook;
		@JsonParsableAttribute(required=true) public TwitterUser twitter;
		
		@JsonParsableAttribute(required=true) public String app_uid;
		@JsonParsableAttribute public String key;
		@JsonParsableAttribute public String name;
		@JsonParsableAttribute public String profile_image_url;
		@JsonParsableAttribute(required=true) public String id;
		@JsonParsableAttribute public Boolean anonymous;
	}
	
	@JsonParsableAttribute(required=true) public DrarivexUser user;
}
