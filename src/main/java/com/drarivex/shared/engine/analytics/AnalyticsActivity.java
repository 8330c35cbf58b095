package com.drarivex.shared.engine.analytics;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.drarivex.shared.ui.utils.BaseApp;

/**
 * Base activity that reports its lifecycle to the analytics helper and keeps the application's
 * current activity up to date.
 */
public class AnalyticsActivity extends AppCompatActivity {

    private final AnalyticsActivityHelper mAnalyticsHelper = new AnalyticsActivityHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsHelper.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAnalyticsHelper.onStart();
        AppAnalytics.getInstance().springMobileStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalyticsHelper.onResume();
        AppAnalytics.getInstance().springMobileResume(this);

        // The resumed activity becomes the application's current one.
        Application app = getApplication();
        if (app instanceof BaseApp) {
            ((BaseApp) app).setCurrentActivity(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAnalyticsHelper.onPause();
        AppAnalytics.getInstance().springMobilePause(this);

        // Cleared only if no other activity has taken the slot since this one resumed.
        Application app = getApplication();
        if (app instanceof BaseApp && ((BaseApp) app).getCurrentActivity() == this) {
            ((BaseApp) app).setCurrentActivity(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAnalyticsHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAnalyticsHelper.onDestroy();
        AppAnalytics.getInstance().springMobileDestroy(this);
    }
}
