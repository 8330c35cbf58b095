// Stand-in of the Gemius audience-measurement SDK (not served by any registry). Here it is the
// service the app starts with an identifier and extra parameters for each app begin, background,
// resume and termination. It records each hit, in this process only, with the server prefix the
// app stored in the plugin's preferences, so a test can read them with getRecordedHits(). Nothing
// is sent anywhere.
package com.gemius.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Service taking one measurement hit per start.
 */
public class MobilePlugin extends Service {

    /** Intent extra: the measured application's identifier. */
    public static final String IDENTIFIER = "com.gemius.sdk.IDENTIFIER";

    /** Intent extra: "|"-separated parameters of the hit. */
    public static final String EXTRAPARAMS = "com.gemius.sdk.EXTRAPARAMS";

    /** Name of the preferences the plugin reads its settings from. */
    public static final String SHARED_PREFS_NAME = "com.gemius.sdk.preferences";

    /** Preference key: prefix of the measurement server to use. */
    public static final String SERVERPREFIX = "serverprefix";

    private static final List<String> sRecorded = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            String prefix = prefs.getString(SERVERPREFIX, "");
            sRecorded.add(prefix + " " + intent.getStringExtra(IDENTIFIER) + " " + intent.getStringExtra(EXTRAPARAMS));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The hits taken so far as "serverPrefix identifier extraParams", oldest first. */
    public static List<String> getRecordedHits() {
        synchronized (sRecorded) {
            return new ArrayList<String>(sRecorded);
        }
    }
}
