/*
 * Sends analytics events, timed events and errors to Flurry when the enable_flurry resource is
 * true, and does nothing otherwise. The constructor reads the Flurry id and two flags into static
 * fields and rejects settings that contradict each other. onStart configures and starts the agent,
 * and the logging methods forward event names and string maps to FlurryAgent. The screen and onEnd
 * callbacks have empty bodies.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class FlurryLogging implements AnalyticsLogger {

    /**
     * These static fields are shared by all instances, and each constructor call overwrites them
     * with the current resource values.
     */
    private static String FLURRY_APP_ID = "";
    private static boolean ENABLE_FLURRY = false;
    private static boolean ENABLE_FLURRY_EXCEPTIONS = false;
    public static boolean isDebug = false;

    public FlurryLogging() {
        final Context context = AppContextProvider.getContext();
        FLURRY_APP_ID = context.getResources().getString(R.string.flurry_id);
        ENABLE_FLURRY = context.getResources().getBoolean(R.bool.enable_flurry);
        ENABLE_FLURRY_EXCEPTIONS = context.getResources().getBoolean(R.bool.enable_flurry_exceptions);

        // An enabled logger with an empty id fails fast with IllegalStateException, as does
        // exception capture switched on while Flurry itself is off; both checks run before any
        // Flurry call.
        if (FLURRY_APP_ID.isEmpty() && ENABLE_FLURRY) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " FlurryID must be set if enabled");
        }
        if (ENABLE_FLURRY_EXCEPTIONS && !ENABLE_FLURRY) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " Flurry must be enabled if exception logging is enabled");
        }
    }

    @Override
    public void onStart(Context context) {
        if (ENABLE_FLURRY) {
            // Turns off Flurry's own log output and sets uncaught-exception capture from its flag
            // before init, so both settings are in place when the agent starts.
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.setCaptureUncaughtExceptions(ENABLE_FLURRY_EXCEPTIONS);
            FlurryAgent.init(context, FLURRY_APP_ID);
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
        if (ENABLE_FLURRY) FlurryAgent.logEvent(event_name, params);
    }

    @Override
    public void onLogEvent(String event_name) {
        if (ENABLE_FLURRY) FlurryAgent.logEvent(event_name);
    }

    @Override
    public void onStartTimedEvent(String event_name, Map<String,String> params) {
        // The third argument marks the event as timed; onEndTimedEvent closes it by name, so start
        // and end have to use the same string.
        if (ENABLE_FLURRY) FlurryAgent.logEvent(event_name, params,true);
    }

    @Override
    public void onEndTimedEvent(String event_name) {
        if (ENABLE_FLURRY) FlurryAgent.endTimedEvent(event_name);
    }

    @Override
    public void onError(String event_name, Throwable tr) {
        if (ENABLE_FLURRY) {
            StringWriter writer = new StringWriter();
            tr.printStackTrace(new PrintWriter(writer));
            // The full stack trace becomes the error message and the throwable's class name
            // becomes the error class, e.g. an IOException reports java.io.IOException.
            FlurryAgent.onError(event_name, writer.toString(), tr.getClass().getName());
        }
    }

    @Override
    public void onError(String event_name, Map<String, String> params) {
        if (ENABLE_FLURRY) {
            // The map's toString, such as {code=3}, is sent as the message with an empty error
            // class; a null map throws NullPointerException here.
            FlurryAgent.onError(event_name, params.toString(), "");
        }
    }
}
