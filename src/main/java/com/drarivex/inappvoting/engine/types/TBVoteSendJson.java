/*
 * Pairs a vote state with a voted flag whose annotation declares a default of "false".
 */
package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

public class TBVoteSendJson {


    @JsonParser.JsonParsableAttribute
    public TBVoteStateJson state;

    @JsonParser.JsonParsableAttribute(defaultValue = "false")
    public Boolean voted;

}
