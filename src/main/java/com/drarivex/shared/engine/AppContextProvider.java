package com.drarivex.shared.engine;

import android.content.Context;

/**
 * Holds the application context for classes that have no context of their own.
 */
public class AppContextProvider {

    /**
     * Null until setContext is called, which the application does first thing in onCreate.
     */
    private static Context sContext = null;

    private AppContextProvider() {
    }

    /**
     * Stores the context to hand out. The application passes its application context.
     */
    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * @return the stored context, or null before setContext has been called
     */
    public static Context getContext() {
        return sContext;
    }
}
