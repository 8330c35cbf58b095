package com.drarivex.shared.engine.parsers;

import java.io.InputStream;

/**
 * Turns the body of a server reply into a result object.
 *
 * @param <Result> the type the body is parsed into
 */
public interface Parser<Result> {

    /**
     * Thrown when a body cannot be read or parsed. It wraps the original failure.
     */
    public static class ParseException extends Exception {

        public ParseException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Parses the stream.
     *
     * @param inputStream the body to read
     * @param encoding the charset of the body
     * @param json_array true when the body is a top-level JSON array
     * @return the parsed result
     * @throws ParseException if the body cannot be read or parsed
     */
    Result parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException;
}
