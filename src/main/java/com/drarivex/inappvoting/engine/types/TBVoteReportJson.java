/*
 * Holds one problem report: contact name, phone and email, a message and log file, plus an id, a
 * status flag, created and updated time strings and a show value, every field marked not required.
 */
package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

public class TBVoteReportJson {

    @JsonParser.JsonParsableAttribute(required = false)
    public String name;

    @JsonParser.JsonParsableAttribute(required = false)
    public String phone;

    @JsonParser.JsonParsableAttribute(required = false)
    public String email;

    @JsonParser.JsonParsableAttribute(required = false)
    public String message;

    @JsonParser.JsonParsableAttribute(required = false)
    public String logfile;

    /**
     * Primitive, so it can never be null: its Java default is 0, and status and show default
     * likewise to false and 0.
     */
    @JsonParser.JsonParsableAttribute(required = false)
    public int id;

    @JsonParser.JsonParsableAttribute(required = false)
    public boolean status;

    @JsonParser.JsonParsableAttribute(required = false)
    public String date_created;

    @JsonParser.JsonParsableAttribute(required = false)
    public String date_updated;

    @JsonParser.JsonParsableAttribute(required = false)
    public int show;
}
