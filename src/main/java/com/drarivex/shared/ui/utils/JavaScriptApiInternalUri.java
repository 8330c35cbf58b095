/*
 * Parses an internal API URL into scheme, command and uuid by splitting on runs of ':', '/', '#'
 * and '='. It rejects any URL that does not give exactly four pieces with "uuid" as the third.
 */
package com.drarivex.shared.ui.utils;

import java.net.URISyntaxException;

/**
 * Parses an internal JavaScript API URI
 */
public class JavaScriptApiInternalUri {
    //-------------
    private static final String REGEX_URI_DELIM = "[:/#=]+";
    //-------------
    String mUrl;
    String mCmd;
    String mUuid;
    String mScheme;
    //-------------
    private JavaScriptApiInternalUri(){}

    //-------------
    public static JavaScriptApiInternalUri parse(String url) throws URISyntaxException
    {
        JavaScriptApiInternalUri rv = new JavaScriptApiInternalUri();
        String[] s = url.split(REGEX_URI_DELIM);
        if(s.length != 4 || !s[2].equalsIgnoreCase("uuid"))
        {
            throw new URISyntaxException(url, "Invalid js api URL.");
        }
        rv.mUrl = url;
        rv.mUuid = s[3];
        rv.mCmd = s[1];
        rv.mScheme = s[0];
        return rv;
    }

    //-------------
    public String getUrl(){ return mUrl; }
    public String getCmd(){ return mCmd; }
    public String getUuid(){ return mUuid; }
    public String getScheme(){ return mScheme; }
}
