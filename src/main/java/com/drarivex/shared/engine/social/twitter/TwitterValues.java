/*
 * Preference keys under which TwitterAccount saves and reads the access token, its secret and the
 * screen name.
 */
package com.drarivex.shared.engine.social.twitter;

public class TwitterValues {

    /** twitter */
    public static final String TWITTER_ACCESS_TOKEN_SHARED_PREF_KEY = "twitter_access_token";
    public static final String TWITTER_ACCESS_TOKEN_SECRET_SHARED_PREF_KEY = "twitter_access_token_secret";
    public static final String TWITTER_SCREEN_NAME = "screenname";
}
