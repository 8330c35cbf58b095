/*
 * Starts MainActivity through Drive.startApp and checks what the analytics libraries received.
 * Each library exposes a static record that the test reads: FlurryAgent.getRecorded,
 * Answers.getLoggedEvents, MobilePlugin.getRecordedHits, SpringMobile.getCommits and
 * Tracker.getSentHits. The test pauses and resumes the activity with a UI-hidden memory trim
 * between, then destroys it and runs each queued Gemius service start by hand, since started
 * services are only queued under Robolectric.
 */
package com.drarivex.core.drawer;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;
import com.flurry.android.FlurryAgent;
import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.spring.mobile.SpringMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's analytics events reach each enabled SDK stand-in; screens report their start and
 * end; Gemius gets the app's begin, background, resume and termination.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void appEventsReachTheSdksAndScreensReportStartAndEnd() {
        ActivityController<MainActivity> main = Drive.startApp();
        // Waits until the app has set its user id, then expects Crashlytics to hold the same id.
        AppDriver.idleUntil(() -> !TextUtils.isEmpty(GameUtils.getDrarivexUserId()), 20000);
        assertEquals(GameUtils.getDrarivexUserId(), Crashlytics.getUserIdentifier());

        // containsAll checks membership only, so order and other entries are not tested.
        assertTrue(FlurryAgent.getRecorded().containsAll(Arrays.asList(
                "init talent-flurry com.drarivex.talent.croatia",
                "event ScreenStart {ScreenName=SplashScreenActivity}",
                "event Sponsor splash screen shown",
                "event ScreenStart {ScreenName=MainActivity}",
                "timed App:applicationDidBecomeActive {}")));
        assertTrue(Answers.getLoggedEvents().containsAll(Arrays.asList(
                "Sponsor splash screen shown", "ScreenStart {ScreenName=MainActivity}")));

        // The app goes to the background and comes back.
        main.pause();
        // The expected Gemius hits put background and resume between begin and termination,
        // matching this pause, trim and resume.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        main.resume();

        main.pause().stop().destroy();
        // The host runs the Gemius service for each start the app asked for.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (MobilePlugin.class.getName().equals(started.getComponent().getClassName()))
                Robolectric.buildService(MobilePlugin.class, started).create().startCommand(0, 1);
        // Unlike the other checks, this one compares the exact list, so order and count matter.
        assertEquals(Arrays.asList("pro talent-gemius talent|action=begin", "pro talent-gemius talent|action=background",
                "pro talent-gemius talent|action=resume", "pro talent-gemius talent|action=termination"),
                MobilePlugin.getRecordedHits());
        assertTrue(SpringMobile.getCommits().containsAll(Arrays.asList("talent talent {}", "talent talent {ac=spring.FOREGROUND}")));
        assertTrue(FlurryAgent.getRecorded().contains("event ScreenEnd {ScreenName=MainActivity}"));
        assertTrue(Answers.getLoggedEvents().contains("ScreenEnd {ScreenName=MainActivity}"));
        List<String> screens = new ArrayList<>();
        // Each hit becomes tracking id, hit type and screen name; only the two session
        // screenviews, in this order, are expected.
        for (Map<String, String> hit : Tracker.getSentHits())
            screens.add(hit.get("trackingId") + " " + hit.get("hitType") + " " + hit.get("screenName"));
        assertEquals(Arrays.asList("UA-00000000-1 screenview Session Start", "UA-00000000-1 screenview Session End"), screens);
    }
}
