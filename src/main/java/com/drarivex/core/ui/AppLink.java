/*
 * Parses a link string into a command, a type and an id, plus a detail flag. It knows two prefixes
 * taken from AppLinkHandler. With the external scheme, the rest of the string is split on "/" into
 * command, type, separator and id. With the http scheme, the type and id come from path segments
 * at fixed positions. For any other prefix, or null or empty input, every field stays null and the
 * flag stays false.
 */
package com.drarivex.core.ui;

import android.net.Uri;
import android.util.Log;

public class AppLink {

    private String mCommand;
    private String mType;
    private String mId;
    private boolean mIsDetail = false;

    public AppLink(String uri) {

        Log.d( this.getClass().getSimpleName(), "#$# new AppLink" );
        // An early return leaves every field at its default, so callers must handle a null
        // command.
        if (uri == null || uri.isEmpty()) {
            Log.d( this.getClass().getSimpleName(), "#$# AppLink. returning" );
            return;
        }

        if (uri.startsWith(AppLinkHandler.SCHEME_EXTERNAL))
        {
            Log.d(this.getClass().getSimpleName(), "#$# uri was: " + uri);
            // Stripping the scheme makes split[0] the first segment; e.g. the remainder "C/T/S/42"
            // splits into four parts: command C, type T, separator S and id 42.
            uri = uri.substring(AppLinkHandler.SCHEME_EXTERNAL.length());
            Log.d( this.getClass().getSimpleName(), "#$# uri is : " + uri );
            String[] split = uri.split("/");
            com.drarivex.shared.engine.Log.debug(getClass(), "#$# split url incoming ... ");
            for (int i = 0; i < split.length; i++) {
                com.drarivex.shared.engine.Log.debug(getClass(),"#$# split["+i+"] == " + split[i]);
            }
            if (split.length >= 1) {
                mCommand = split[0];
            }
            if (split.length >= 2) {
                mType = split[1];
            }
            // An id is taken only with exactly four parts, a third part equal to ID_SEPARATOR
            // ignoring case, and a command equal to CMD_LATEST with exact case; otherwise
            // mIsDetail stays false.
            if (split.length == 4) {
                if (split[2].equalsIgnoreCase(AppLinkHandler.ID_SEPARATOR)) {
                    if (mCommand.equals( AppLinkHandler.CMD_LATEST)) {
                        mId = split[3];
                        mIsDetail = true;
                    }
                }
            }
        } else if (uri.startsWith(AppLinkHandler.SCHEME_HTTP)) {
            String[] split = uri.split("/");
            // The command is forced to CMD_LATEST and mIsDetail is set true however many segments
            // there are, so type and id can still be null.
            mCommand = AppLinkHandler.CMD_LATEST;
            if (split.length >= 7) {
                if (split[3].equalsIgnoreCase(AppLinkHandler.LATEST_URL))
                    mType = split[6];
            }
            if (split.length >= 8) {
                mId = split[7];
            }
            mIsDetail = true;
        }

        com.drarivex.shared.engine.Log.debug(getClass(), "#$# mCommand == " + mCommand);
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# mType == " + mType);
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# mId == " + mId);
    }

    /**
     * The Uri must be non-null, since toString is called on it before the string constructor's
     * null check.
     */
    public AppLink(Uri uri) {
        this(uri.toString());
    }

    public String getCommand() {
        return mCommand;
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public boolean getIsDetail() {
        return mIsDetail;
    }

}
