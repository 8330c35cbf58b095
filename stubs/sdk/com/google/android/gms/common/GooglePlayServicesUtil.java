// Stand-in of Google Play services common (not served by any registry). Here the services are
// always taken as present (the GCM stand-in beside it is what the app uses them for), so the
// availability check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks Play services availability.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error the stand-in can report is one the user could fix. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** A dialog telling the user that Play services are not usable (error code shown). */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
