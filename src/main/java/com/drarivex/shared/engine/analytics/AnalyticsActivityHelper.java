package com.drarivex.shared.engine.analytics;

import android.app.Activity;

/**
 * A helper class to call AppAnalytics session start and end functions. Make calls to this class as part of
 * the activity's onStart() / onStop(), and have this class call the appropriate session start/end functions
 * in the AppAnalytics object.
 */
class AnalyticsActivityHelper {

  /**
   * Bound to the AppAnalytics singleton at construction time.
   */
  private final AppAnalytics  mAnalytics;
  private final Activity      mActivity;

  // ---------------------------------------------------------------------------------------------------

  public AnalyticsActivityHelper(final Activity activity) {
    mAnalytics = AppAnalytics.getInstance();
    mActivity = activity;
  }

  // ---------------------------------------------------------------------------------------------------

  public void onCreate() {
    // Nothing to do here.
  }

  // ---------------------------------------------------------------------------------------------------

  public void onStart() {
    // The session starts before the screen. onStop reverses this order, ending the screen before
    // the session.
    mAnalytics.onStart(mActivity);
    // The activity's simple class name is used here and in onStop, so the start and end events
    // carry matching names.
    mAnalytics.onScreenStart(mActivity.getClass().getSimpleName());
  }

  // ---------------------------------------------------------------------------------------------------

  public void onResume() {
    // Nothing to do here.
  }

  // ---------------------------------------------------------------------------------------------------

  public void onPause() {
    // Nothing to do here.
  }

  // ---------------------------------------------------------------------------------------------------

  public void onStop() {
    mAnalytics.onScreenEnd(mActivity.getClass().getSimpleName());
    mAnalytics.onEnd(mActivity);
  }

  // ---------------------------------------------------------------------------------------------------

  public void onDestroy() {
    // Nothing to do here.
  }
}
