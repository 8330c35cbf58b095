// Stand-in of the Answers (Fabric) SDK (not served by any registry). Here it is the kit the app
// registers with Fabric and logs custom events to; it records them, in this process only, so a
// test can read them with getLoggedEvents(). Nothing is sent anywhere.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * The event-logging kit.
 */
public class Answers extends Kit {

    private static final List<String> sLogged = Collections.synchronizedList(new ArrayList<String>());
    private static final Answers sUnregistered = new Answers();

    public Answers() {
    }

    /**
     * The kit registered with Fabric; before one is registered, a shared kit that records the
     * same way.
     */
    public static Answers getInstance() {
        Answers registered = Fabric.getKit(Answers.class);
        return registered != null ? registered : sUnregistered;
    }

    public void logCustom(CustomEvent event) {
        sLogged.add(event.toString());
    }

    /** The logged events as "name {attributes}", oldest first. */
    public static List<String> getLoggedEvents() {
        synchronized (sLogged) {
            return new ArrayList<String>(sLogged);
        }
    }
}
