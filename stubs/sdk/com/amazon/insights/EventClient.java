// Stand-in of the Amazon Insights SDK (not served by any registry). Here it records, in
// this process only, the events the app creates and records, so a test can read them with
// getRecordedEvents(). Nothing is sent anywhere.
package com.amazon.insights;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates and records custom events.
 */
public class EventClient {

    private static final List<String> sRecorded = Collections.synchronizedList(new ArrayList<String>());
    private final String mApplicationKey;

    EventClient(String applicationKey) {
        mApplicationKey = applicationKey;
    }

    public Event createEvent(String eventType) {
        return new Event(eventType);
    }

    public void recordEvent(Event event) {
        sRecorded.add(mApplicationKey + " " + event.getEventType());
    }

    /** The recorded events as "applicationKey eventType", oldest first. */
    public static List<String> getRecordedEvents() {
        synchronized (sRecorded) {
            return new ArrayList<String>(sRecorded);
        }
    }
}
