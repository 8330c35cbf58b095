package com.drarivex.core.drawer;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J35: the app's analytics events reach each enabled SDK stand-in; screens report their start and end. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void appEventsReachTheSdksAndScreensReportStartAndEnd() {
        ActivityController<MainActivity> main = Drive.startApp();
        AppDriver.idleUntil(() -> !TextUtils.isEmpty(GameUtils.getDrarivexUserId()), 20000);
        assertEquals(GameUtils.getDrarivexUserId(), Crashlytics.getUserIdentifier());

        assertTrue(FlurryAgent.getRecorded().containsAll(Arrays.asList(
                "init talent-flurry com.drarivex.talent.croatia",
                "event ScreenStart {ScreenName=SplashScreenActivity}",
                "event Sponsor splash screen shown",
                "event ScreenStart {ScreenName=MainActivity}",
                "timed App:applicationDidBecomeActive {}")));
        assertTrue(Answers.getLoggedEvents().containsAll(Arrays.asList(
                "Sponsor splash screen shown", "ScreenStart {ScreenName=MainActivity}")));

        main.pause().stop().destroy();
        assertTrue(FlurryAgent.getRecorded().contains("event ScreenEnd {ScreenName=MainActivity}"));
        assertTrue(Answers.getLoggedEvents().contains("ScreenEnd {ScreenName=MainActivity}"));
        List<String> screens = new ArrayList<>();
        for (Map<String, String> hit : Tracker.getSentHits())
            screens.add(hit.get("trackingId") + " " + hit.get("hitType") + " " + hit.get("screenName"));
        assertEquals(Arrays.asList("UA-00000000-1 screenview Session Start", "UA-00000000-1 screenview Session End"), screens);
    }
}
