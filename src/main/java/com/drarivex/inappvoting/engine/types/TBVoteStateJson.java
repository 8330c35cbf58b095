/*
 * Describes the vote state: whether votes are accepted and whether voting is shown on the client,
 * each declaring a default of "false". It also holds an optional device block with a registration
 * state and the ids voted for, and an optional contestants block with a version, an ast_modified
 * string and ContestantJson items.
 */
package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.types.ContestantJson;

public class TBVoteStateJson {

    /**
     * The Java names differ from the keys here, so code reads voteEnabled and voteVisible, not the
     * key names.
     */
    @JsonParser.JsonParsableAttribute(name = "server_accepts_votes", defaultValue = "false", required = false)
    public Boolean voteEnabled;

    @JsonParser.JsonParsableAttribute(name = "visible_on_client", defaultValue = "false", required = false)
    public Boolean voteVisible;

    @JsonParser.JsonParsableAttribute(name = "device", required = false)
    public Device device;

    @JsonParser.JsonParsableAttribute(name = "contestants", required = false)
    public ContestantsBlock contestants_block;

    public static class Device {

        @JsonParser.JsonParsableAttribute
        public String registration_state;

        @JsonParser.JsonParsableAttribute(required = false)
        public Integer[] voted_for;

    }

    public static class ContestantsBlock {

        @JsonParser.JsonParsableAttribute
        public int version;

        @JsonParser.JsonParsableAttribute
        public String ast_modified;

        @JsonParser.JsonParsableAttribute(required = false)
        public ContestantJson[] items;

    }
}
