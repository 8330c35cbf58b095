// Stand-in of the Amazon Insights SDK (not served by any registry). Here it is one custom
// event made by EventClient.
package com.amazon.insights;

/**
 * A custom event of a given type.
 */
public class Event {

    private final String mEventType;

    Event(String eventType) {
        mEventType = eventType;
    }

    String getEventType() {
        return mEventType;
    }
}
