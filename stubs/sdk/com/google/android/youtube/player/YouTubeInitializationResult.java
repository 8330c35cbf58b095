// Stand-in of the YouTube Android player API (not served by any registry). Here it is the reason
// YouTubePlayerSupportFragment gives when it cannot set up a player, with the dialog the app shows
// for it.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Why a player could not be set up.
 */
public enum YouTubeInitializationResult {

    /** No developer key was given. The user cannot fix this. */
    DEVELOPER_KEY_INVALID(false);

    private final boolean mUserRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        mUserRecoverable = userRecoverable;
    }

    /** True when the user could fix the cause (the app then shows {@link #getErrorDialog}). */
    public boolean isUserRecoverableError() {
        return mUserRecoverable;
    }

    /**
     * A dialog telling the user that the player could not start. The request code is kept for an
     * activity the dialog might start; this one only closes.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The video player could not start (" + name() + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
