/*
 * Sends analytics events to Fabric Answers as custom events when the enable_fabric_answers
 * resource is true, and does nothing otherwise. The constructor reads that flag into a static
 * field, and onStart registers Answers with Fabric for the given context. The two onLogEvent
 * overloads turn an event name, with its optional string map, into a CustomEvent. The screen,
 * timed-event and onEnd callbacks have empty bodies, so events are logged only through onLogEvent.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

public class FabricAnswersLogging implements AnalyticsLogger {

    /**
     * Static, so the value read by the most recently constructed instance applies to every
     * instance; it stays false until a constructor runs.
     */
    private static boolean ENABLE_FABRIC_ANSWERS = false;

    public FabricAnswersLogging() {
        final Context context = AppContextProvider.getContext();
        ENABLE_FABRIC_ANSWERS = context.getResources().getBoolean(R.bool.enable_fabric_answers);
    }

    @Override
    public void onStart(Context context) {
        if (ENABLE_FABRIC_ANSWERS) {
            // Runs only when enabled; the same flag gates every logging call below, so a disabled
            // build never calls into Fabric.
            Fabric.with(context, new Answers());
        }
    }

    @Override
    public void onEnd(Context context) {
    }

    @Override
    public void onScreenStart(String item_name) {
    }

    @Override
    public void onScreenEnd(String item_name) {
    }

    @Override
    public void onLogEvent(String event_name, Map<String, String> params) {
        if (ENABLE_FABRIC_ANSWERS) {
            // A null or empty map sends a CustomEvent that carries only the name, e.g. ("Gallery
            // Viewed", {}) sends just Gallery Viewed.
            if (params == null || params.isEmpty()) {
                Answers.getInstance().logCustom(new CustomEvent(event_name));
            } else {
                CustomEvent event = new CustomEvent(event_name);
                // Each map key becomes a custom attribute with its value, in the map's own
                // iteration order; e.g. {ID=42, title=Cats} puts two attributes on the one event.
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.get(key);
                    event.putCustomAttribute(key, value);
                }
                Answers.getInstance().logCustom(event);
            }
        }
    }

    @Override
    public void onLogEvent(String event_name) {
        if (ENABLE_FABRIC_ANSWERS) {
            Answers.getInstance().logCustom(new CustomEvent(event_name));
        }
    }

    @Override
    public void onStartTimedEvent(String event_name, Map<String,String> params) {
    }

    @Override
    public void onEndTimedEvent(String event_name) {
    }

    @Override
    public void onError(String event_name, Throwable tr) {
        if (ENABLE_FABRIC_ANSWERS) {
            StringWriter writer = new StringWriter();
            tr.printStackTrace(new PrintWriter(writer));
        }
    }

    @Override
    public void onError(String event_name, Map<String, String> params) {
        if (ENABLE_FABRIC_ANSWERS) {
        }
    }
}
