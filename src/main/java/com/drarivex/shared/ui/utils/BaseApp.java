package com.drarivex.shared.ui.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base application class.
 *
 */
public class BaseApp extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{

    /**
     * Name of the most recent lifecycle callback across all activities. onTrimMemory compares it
     * with "Stop".
     */
    private static String stateOfLifeCycle = "";
    /**
     * Set true on screen off, or on a memory trim that follows a stop. Reset when an activity is
     * created, resumed or destroyed.
     */
    public static boolean wasInBackground = false;

    /**
     * Creates application instance.
     */
    public BaseApp()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // Screen-off is delivered only to receivers registered at runtime. This one stays
        // registered for the application's lifetime.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    //------------------
    // Confirm if Application in background
    //------------------

    /**
     * BroadcastReceiver will be triggered after screen goes off
     */
    private final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();

    /**
     * Broadcast receiver to get the status of the Screen.
     */
    class ScreenOffReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            wasInBackground = true;
            screenOffBroadcastReceived();
        }
    }

    /**
     * Subclass hook, called after wasInBackground has already been set true.
     */
    public void screenOffBroadcastReceived()
    {
    }


    //----------
    // Activity Lifecycle callbacks
    //----------
    private AppCompatActivity mCurrentActivity  = null;
    /**
     * The lifecycle callbacks here never set this, so it stays null until setCurrentActivity is
     * called.
     */
    public AppCompatActivity getCurrentActivity()
    {
        return mCurrentActivity;
    }

    public void setCurrentActivity(AppCompatActivity pCurrentActivity)
    {
        mCurrentActivity = pCurrentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle arg1)
    {
        wasInBackground = false;
        stateOfLifeCycle = "Create";
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        wasInBackground = false;
        stateOfLifeCycle = "Destroy";
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        stateOfLifeCycle = "Pause";
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        stateOfLifeCycle = "Resume";
        if (wasInBackground)
        {
            handleOnAppComeToForeground();
        }
        wasInBackground = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle arg1)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        stateOfLifeCycle = "Start";
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        stateOfLifeCycle = "Stop";
    }

    @Override
    public void onTrimMemory(int level)
    {
        // A memory trim while the last callback was a stop is taken to mean the app has gone to
        // the background.
        if (stateOfLifeCycle.equals("Stop"))
        {
            wasInBackground = true;
        }
        super.onTrimMemory(level);
    }

    /**
     * Empty subclass hook, called when an activity resumes after the app was in the background.
     */
    public void handleOnAppComeToForeground()
    {
    }
}
