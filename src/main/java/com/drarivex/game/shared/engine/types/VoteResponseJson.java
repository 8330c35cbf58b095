/*
 * Holds a vote reply: two boolean team flags, an EventPollJson poll, its UserData and a voted id,
 * every field marked required=false. Unlike the EventPollJson types they embed, these two classes
 * do not implement Serializable.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

public class VoteResponseJson {
    @JsonParser.JsonParsableAttribute( required=false)
    public boolean team_full;

    @JsonParser.JsonParsableAttribute( required=false )
    public boolean added_to_team;

    @JsonParser.JsonParsableAttribute( required=false )
    public EventPollJson poll;

    @JsonParser.JsonParsableAttribute( required=false)
    public EventPollJson.UserData user;
    
    @JsonParser.JsonParsableAttribute( required=false )
    public VoteResponseVoted voted;

    public static class VoteResponseVoted {
		@JsonParser.JsonParsableAttribute( required=false )
        public long id;
    }
}
