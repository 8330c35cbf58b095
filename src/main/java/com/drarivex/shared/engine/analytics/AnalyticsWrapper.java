/*
 * Fans analytics calls out to two event loggers, always fabricanswersLogger first and then
 * flurryLogger, and sends handled exceptions and the user id to a separate crash logger. Calls
 * that carry event or timed-event parameters first pass them through the subclass's
 * addGenericParams. It also drives three optional services, each switched on by a boolean
 * resource: a Spring Mobile helper kept in mSpringMobile, Gemius lifecycle intents sent to
 * MobilePlugin, and a lazily created Google Analytics tracker. Those two fields are shared state,
 * so a start-type call must come first for pause, resume, destroy or session-end calls to do
 * anything.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;
import android.content.Intent;

import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.drarivex.shared.R;

import java.util.Map;

public abstract class AnalyticsWrapper {

  /**
   * Both event loggers receive the same calls; crashLogger receives only handled exceptions and
   * the user id.
   */
  private AnalyticsLogger fabricanswersLogger;
  private AnalyticsLogger flurryLogger;
  private CrashLogger crashLogger;
  /**
   * Stays null until getGoogleAnalyticsTracker finds enable_google_analytics true; it is then
   * created once and kept.
   */
  private Tracker mTracker;
  /**
   * Null until springMobileStart obtains a helper; springMobileDestroy does not clear it.
   */
  private SpringMobileHelper mSpringMobile;

  // ---------------------------------------------------------------------------------------------------

  AnalyticsWrapper() {
    fabricanswersLogger = null;
    flurryLogger = null;
    crashLogger = null;
    mSpringMobile = null;
    fabricanswersLogger = new FabricAnswersLogging();
    flurryLogger = new FlurryLogging();
    crashLogger = new CrashlyticsLogger();
  }

  // ---------------------------------------------------------------------------------------------------

  protected abstract Map<String, String> addGenericParams(Map<String, String> parameters);

  // ---------------------------------------------------------------------------------------------------

  public void onStart(final Context context) {
    if (fabricanswersLogger != null) {
      fabricanswersLogger.onStart(context);
    }

    if (flurryLogger != null) {
      flurryLogger.onStart(context);
    }
  }

  // ---------------------------------------------------------------------------------------------------

  public void onEnd(final Context context) {
    if (fabricanswersLogger != null) {
      fabricanswersLogger.onEnd(context);
    }

    if (flurryLogger != null) {
      flurryLogger.onEnd(context);
    }
  }

  // ---------------------------------------------------------------------------------------------------

  public void onLogEvent(final String eventId, final Map<String, String> parameters) {
    if (fabricanswersLogger != null) {
      // addGenericParams runs once per logger, so each logger gets the map from its own call
      // rather than one shared result.
      fabricanswersLogger.onLogEvent(eventId, addGenericParams(parameters));
    }

    if (flurryLogger != null) {
      flurryLogger.onLogEvent(eventId, addGenericParams(parameters));
    }
  }

  // ---------------------------------------------------------------------------------------------------

  public void onLogEvent(final String eventId) {
    if (fabricanswersLogger != null) {
      // Unlike the overload above, this one adds no generic parameters.
      fabricanswersLogger.onLogEvent(eventId);
    }

    if (flurryLogger != null) {
      flurryLogger.onLogEvent(eventId);
    }
  }

  // ---------------------------------------------------------------------------------------------------

  void onStartTimedEvent(final String eventId) {
    // Passes a null map on to addGenericParams, so a subclass's implementation must accept null.
    onStartTimedEvent(eventId, null);
  }

  // ---------------------------------------------------------------------------------------------------

  void onStartTimedEvent(final String eventId, final Map<String, String> parameters) {
    if (fabricanswersLogger != null) {
      fabricanswersLogger.onStartTimedEvent(eventId, addGenericParams(parameters));
    }

    if (flurryLogger != null) {
      flurryLogger.onStartTimedEvent(eventId, addGenericParams(parameters));
    }
  }

  // ---------------------------------------------------------------------------------------------------

  void onEndTimedEvent(final String eventId) {
    if (fabricanswersLogger != null) {
      fabricanswersLogger.onEndTimedEvent(eventId);
    }

    if (flurryLogger != null) {
      flurryLogger.onEndTimedEvent(eventId);
    }
  }

  // ---------------------------------------------------------------------------------------------------

  public void onError(final String eventId, final Throwable t) {
    if (fabricanswersLogger != null) {
      fabricanswersLogger.onError(eventId, t);
    }

    if (flurryLogger != null) {
      flurryLogger.onError(eventId, t);
    }
  }

  // ---------------------------------------------------------------------------------------------------

  void onError(final String eventId, final Map<String, String> parameters) {
    if (fabricanswersLogger != null) {
      // These error parameters reach the loggers as given, without addGenericParams.
      fabricanswersLogger.onError(eventId, parameters);
    }

    if (flurryLogger != null) {
      flurryLogger.onError(eventId, parameters);
    }
  }

  // ---------------------------------------------------------------------------------------------------

  void onHandledException(final Exception e) {
    if (crashLogger != null) {
      // Only the crash logger sees handled exceptions; the two event loggers get nothing here.
      crashLogger.onHandledException(e);
    }
  }


  // ---------------------------------------------------------------------------------------------------

  void setUserId(final String userId) {
    if (crashLogger != null) {
      crashLogger.setUserId(userId);
    }
  }

  /**
   * getInstance gives the same helper until it is destroyed, and a new one after that. While
   * enable_spring_mobile is false it stays null. The resources are read again on each call.
   */
  private SpringMobileHelper getSpringMobileHelper(Context context) {
    // The flag and both strings are read from resources again on every call.
    if (context.getResources().getBoolean(R.bool.enable_spring_mobile)) {
      String site = context.getResources().getString(R.string.spring_mobile_site);
      String app = context.getResources().getString(R.string.spring_mobile_application);

      mSpringMobile = SpringMobileHelper.getInstance(site, app, context);
    }
    // When the flag is false the field is returned as it is, which is null unless an earlier call
    // set it.
    return mSpringMobile;
  }

  public void springMobileStart(Context context) {
    // getSpringMobileHelper will return a spring mobile agent if one has already been set up, else it
    // will check if an agent is needed, and if so will attempt to set up the agent.
    // A null agent will be returned if the app isn't set up to access spring mobile.
    mSpringMobile = getSpringMobileHelper(context);

    if (mSpringMobile != null) {
      // start runs on every springMobileStart call, including when the same helper was started
      // before.
      mSpringMobile.start();
    }
  }

  public void springMobileDestroy(Context context) {
    if (mSpringMobile != null) {
      // The field keeps the destroyed helper, so a later pause or resume still reaches it until
      // springMobileStart replaces it.
      mSpringMobile.destroy();
    }
  }

  public void springMobilePause(Context context) {
    // Before springMobileStart has set a helper, this and springMobileResume do nothing.
    if (mSpringMobile != null) {
      mSpringMobile.pause();
    }
  }

  public void springMobileResume(Context context) {
    if (mSpringMobile != null) {
      mSpringMobile.resume();
    }
  }

  // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /**
   * Is gemius enabled.
   */
  public boolean isGemiusEnabled(Context ctx) {
    // Each Gemius method rereads this flag and the id and settings strings, so current resource
    // values decide every call.
    return  ctx.getResources().getBoolean(R.bool.enable_gemius);
  }

  /**
   * Get the gemius id.
   */
  public String getGemiusId(Context ctx) {
    return  ctx.getResources().getString(R.string.gemius_id);
  }

  /**
   * Get the gemius settings.
   */
  public String getGemiusSettings(Context ctx) {
    return  ctx.getResources().getString(R.string.gemius_settings);
  }

  /**
   * Kick off the Gemius analytics for the app start.
   */
  public void gemiusBegin(Context ctx) {
    // Do nothing if gemius not enabled.
    if (isGemiusEnabled(ctx)) {
      Intent intent = new Intent( ctx, MobilePlugin.class );
      intent.putExtra( MobilePlugin.IDENTIFIER, getGemiusId(ctx));
      // The action is appended to the configured settings after a pipe: a settings value S becomes
      // S|action=begin.
      intent.putExtra( MobilePlugin.EXTRAPARAMS, getGemiusSettings(ctx) + "|action=begin" );
      // The intent names MobilePlugin explicitly, so startService starts that service with the id
      // and extra parameters.
      ctx.startService( intent );
    }
  }

  /**
   * Kick off the Gemius analytics for the app termination.
   */
  public void gemiusTermination(Context ctx) {
    // Do nothing if gemius not enabled.
    if (isGemiusEnabled(ctx)) {
      Intent intent = new Intent( ctx, MobilePlugin.class );
      intent.putExtra( MobilePlugin.IDENTIFIER, getGemiusId(ctx));
      // Same intent as gemiusBegin; only the action suffix differs, here termination.
      intent.putExtra( MobilePlugin.EXTRAPARAMS, getGemiusSettings(ctx) + "|action=termination" );
      ctx.startService( intent );
    }
  }

  /**
   * Kick off the Gemius analytics for the app going to the background.
   */
  public void gemiusBackground(Context ctx) {
    // Do nothing if gemius not enabled.
    if (isGemiusEnabled(ctx)) {
      Intent intent = new Intent( ctx, MobilePlugin.class );
      intent.putExtra( MobilePlugin.IDENTIFIER, getGemiusId(ctx));
      intent.putExtra( MobilePlugin.EXTRAPARAMS, getGemiusSettings(ctx) + "|action=background" );
      // Same intent as gemiusBegin, with the background action suffix.
      ctx.startService( intent );
    }
  }

  /**
   * Kick off the Gemius analytics for the app resuming.
   */
  public void gemiusResume(Context ctx) {
    // Do nothing if gemius not enabled.
    if (isGemiusEnabled(ctx)) {
      Intent intent = new Intent( ctx, MobilePlugin.class );
      intent.putExtra( MobilePlugin.IDENTIFIER, getGemiusId(ctx));
      intent.putExtra( MobilePlugin.EXTRAPARAMS, getGemiusSettings(ctx) + "|action=resume" );
      // Same intent as gemiusBegin, with the resume action suffix.
      ctx.startService( intent );
    }
  }
  // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /**
   * Get (lazily) the google analytics tracker interface.
   */
  public synchronized Tracker getGoogleAnalyticsTracker(Context context) {
    // Synchronized so concurrent callers create at most one tracker; once set it is returned
    // without rereading resources.
    if (mTracker == null) {
      // While the flag is false nothing is cached, so the flag is checked again on each later
      // call.
      if (context.getResources().getBoolean(R.bool.enable_google_analytics)) {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // The tracker id comes from the google_analytics_id string resource.
        mTracker = analytics.newTracker(context.getResources().getString(R.string.google_analytics_id));
      }
    }
    return mTracker;
  }

  public void googleAnalyticsSessionStart(Context context) {
    // Reassigns the field with the getter's result, which is the same object once the tracker
    // exists.
    mTracker = getGoogleAnalyticsTracker(context);

    if (mTracker != null) {
      mTracker.setScreenName("Session Start");
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
  }

  public void googleAnalyticsSessionEnd() {
    // Sends only if an earlier start or getter call created a tracker; this method never creates
    // one.
    if (mTracker != null) {
      mTracker.setScreenName("Session End");
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
  }

  // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
}
