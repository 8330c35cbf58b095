// Stand-in of the Answers (Fabric) SDK (not served by any registry). Here it is one named event
// with string attributes that the app hands to Answers.logCustom.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with custom attributes.
 */
public class CustomEvent {

    private final String mName;
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    public CustomEvent(String name) {
        mName = name;
    }

    public void putCustomAttribute(String key, String value) {
        mAttributes.put(key, value);
    }

    @Override
    public String toString() {
        return mAttributes.isEmpty() ? mName : mName + " " + mAttributes;
    }
}
