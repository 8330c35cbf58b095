// Stand-in of the Crashlytics SDK (not served by any registry). Here it is the crash-reporting kit
// the app registers with Fabric; it records, in this process only, the handled exceptions and the
// user id the app reports, so a test can read them. Nothing is sent anywhere.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting kit.
 */
public class Crashlytics extends Kit {

    private static final List<String> sLoggedExceptions = Collections.synchronizedList(new ArrayList<String>());
    private static volatile String sUserIdentifier;

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        sLoggedExceptions.add(String.valueOf(throwable));
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    /** The logged exceptions (their toString), oldest first. */
    public static List<String> getLoggedExceptions() {
        synchronized (sLoggedExceptions) {
            return new ArrayList<String>(sLoggedExceptions);
        }
    }

    /** The last user id set, or null. */
    public static String getUserIdentifier() {
        return sUserIdentifier;
    }
}
