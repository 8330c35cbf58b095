// Stand-in of the Flurry analytics SDK (not served by any registry). Here it records, in this
// process only, the session start and every event, timed event and error the app logs, so a test
// can read them with getRecorded(). Nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static entry point of the analytics agent.
 */
public final class FlurryAgent {

    private static final List<String> sRecorded = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, Long> sTimedEventStarts = new HashMap<String, Long>();
    private static boolean sLogEnabled = true;
    private static boolean sCaptureUncaughtExceptions = true;
    private static String sApiKey;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    /** Takes effect at {@link #init}: uncaught exceptions are then recorded as errors. */
    public static void setCaptureUncaughtExceptions(boolean capture) {
        sCaptureUncaughtExceptions = capture;
    }

    /** Starts the agent for the given API key; a second call with the same key does nothing. */
    public static synchronized void init(Context context, String apiKey) {
        if (apiKey == null || apiKey.equals(sApiKey)) {
            return;
        }
        boolean first = sApiKey == null;
        sApiKey = apiKey;
        record("init " + apiKey + " " + context.getPackageName());
        if (first && sCaptureUncaughtExceptions) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    onError("uncaught", String.valueOf(e.getMessage()), e.getClass().getName());
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
    }

    public static void logEvent(String eventId) {
        record("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record("event " + eventId + " " + sorted(parameters));
    }

    /** A timed event stays open until {@link #endTimedEvent} is called with the same id. */
    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (timed) {
            synchronized (sTimedEventStarts) {
                sTimedEventStarts.put(eventId, System.currentTimeMillis());
            }
            record("timed " + eventId + " " + sorted(parameters));
        } else {
            logEvent(eventId, parameters);
        }
    }

    /** Closes a timed event and records how long it was open; an unknown id is ignored. */
    public static void endTimedEvent(String eventId) {
        Long start;
        synchronized (sTimedEventStarts) {
            start = sTimedEventStarts.remove(eventId);
        }
        if (start != null) {
            record("end " + eventId + " " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    public static void onError(String errorId, String message, String errorClass) {
        record("error " + errorId + " [" + errorClass + "] " + message);
    }

    /** What has been logged so far, oldest first, one line per call. */
    public static List<String> getRecorded() {
        synchronized (sRecorded) {
            return new ArrayList<String>(sRecorded);
        }
    }

    private static Map<String, String> sorted(Map<String, String> parameters) {
        return parameters == null ? new TreeMap<String, String>() : new TreeMap<String, String>(parameters);
    }

    private static void record(String line) {
        sRecorded.add(line);
        if (sLogEnabled) {
            android.util.Log.d("FlurryAgent", line);
        }
    }
}
