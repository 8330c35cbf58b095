/*
 * Declares what an event logger must implement: session start and end for a Context, screen start
 * and end by name, plain and timed events with string parameters, and errors given a Throwable or
 * parameters.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import java.util.Map;

interface AnalyticsLogger {
  public void onStart(Context context);

  public void onEnd(Context context);

  public void onScreenStart(String screenName);

  public void onScreenEnd(String screenName);

  public void onLogEvent(String eventId, Map<String, String> parameters);

  public void onLogEvent(String eventId);

  public void onStartTimedEvent(String eventId, Map<String, String> parameters);

  public void onEndTimedEvent(String eventId);

  public void onError(String eventId, Throwable throwable);

  public void onError(String eventId, Map<String, String> parameters);
}
