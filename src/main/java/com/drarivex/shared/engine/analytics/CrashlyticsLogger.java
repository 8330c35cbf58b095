/*
 * Implements CrashLogger by forwarding handled exceptions and the user id to Crashlytics. The
 * constructor reads an on/off flag once from the enable_crashlytics boolean resource, and when
 * that flag is false both calls do nothing.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

public class CrashlyticsLogger implements CrashLogger {

    private Boolean enabled = false;

    public CrashlyticsLogger() {
        final Context context = AppContextProvider.getContext();
        enabled = context.getResources().getBoolean(R.bool.enable_crashlytics);
    }

    @Override
    public void onHandledException(Exception e) {
        if (enabled)
            Crashlytics.logException(e);
    }

    @Override
    public void setUserId(String uid) {
        if (enabled)
            Crashlytics.setUserIdentifier(uid);
    }
}
