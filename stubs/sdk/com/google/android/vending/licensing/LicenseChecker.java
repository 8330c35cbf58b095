// Stand-in of the Play licensing library (not served by any registry). There is no licence
// server: every check is refused. The answer "not licensed", with no signed data and no
// signature, reaches the app's LicenseCallback on the main looper, as a server reply would. No
// key, setting or argument changes this.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the licence server whether this install is licensed.
 */
public class LicenseChecker {

    /** Response code of a "not licensed" answer. */
    private static final int NOT_LICENSED = 0x1;

    public LicenseChecker(Context context, StrictPolicy policy) {
    }

    /** Starts a check; the callback hears "not licensed" on the main looper. */
    public void checkAccess(final LicenseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dataFromServer(NOT_LICENSED, null, null);
            }
        });
    }
}
