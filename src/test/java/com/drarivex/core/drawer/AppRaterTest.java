/*
 * Tests the rate prompt of AppRater, whose state lives in the apprater shared preferences under
 * launch_count, date_firstlaunch and dontshowagain. Each test seeds those keys, then counts a
 * launch by starting the app or by calling AppRater.app_launched. It finds the prompt by title
 * among the shown dialogs, presses its buttons and checks the started intent and the stored
 * values.
 */
package com.drarivex.core.drawer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate prompt after enough launches and days, and what its three buttons do. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String TITLE = "Enjoying the app?";

    /**
     * The same preferences file that AppRater reads and writes, as the keys checked below show.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);

    /** The launches made so far, the first of them some days ago. */
    private void launchedBefore(long launches, long daysAgo) {
        // The first launch is set to now minus daysAgo days; for 8 days that is 8 × 86,400,000 =
        // 691,200,000 ms earlier. commit writes at once, so the values are in place before the app
        // reads them.
        prefs.edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    /**
     * Returns the showing dialog with the prompt's title, or null, which the tests assert when no
     * prompt is expected.
     */
    private static AlertDialog rater() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && TITLE.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                return (AlertDialog) dialog;
        return null;
    }

    /** Taps a button; the dialog hands the tap to its listener through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        // The 100 ms idle lets the listener run before the caller checks state.
        dialog.getButton(button).performClick();
        AppDriver.idleFor(100);
    }

    @Test
    public void thirdLaunchAfterAWeekAsksToRateAndRateNowOpensTheMarket() {
        // Two earlier launches, the first eight days ago, so this start is the third.
        launchedBefore(2, 8);
        AppDriver.startApp(null);
        AlertDialog dialog = rater();
        assertEquals("If you like the app, please take a moment to rate it.", shadowOf(dialog).getMessage().toString());
        assertEquals("Rate Talent", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Remind me later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("No, thanks", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Rate opens the store page for the app's own package and stops future prompts.
        assertEquals("market://details?id=com.drarivex.talent.croatia", market.getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    @Test
    public void rateNowOnADeviceWithoutAMarketAppClosesThePrompt() {
        launchedBefore(2, 8);
        AppDriver.startApp(null);
        // The host now refuses intents that no installed app handles, as a device does.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AlertDialog dialog = rater();
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(!dialog.isShowing());
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    @Test
    public void remindLaterWaitsAnotherWeekAndNoThanksStopsThePrompt() {
        // One earlier launch, so startApp makes the second, which shows no prompt.
        launchedBefore(1, 8);
        MainActivity main = AppDriver.startApp(null);
        assertNull("second launch", rater());

        // The third launch shows the prompt; after Remind later the fourth shows none. The count
        // of 4 is 1 seeded, plus startApp, plus two calls.
        AppRater.app_launched(main);
        press(rater(), DialogInterface.BUTTON_NEUTRAL);
        AppRater.app_launched(main);
        assertNull("within a week of remind later", rater());
        assertEquals(4, prefs.getLong("launch_count", 0));

        // Five launches seven days ago, so this sixth launch shows the prompt, which No, thanks
        // dismisses.
        launchedBefore(5, 7);
        AppRater.app_launched(main);
        press(rater(), DialogInterface.BUTTON_NEGATIVE);
        launchedBefore(9, 30);
        AppRater.app_launched(main);
        assertNull("after no thanks", rater());
        // The count stays 9 after the call, so once No, thanks is stored app_launched no longer
        // counts launches.
        assertEquals(9, prefs.getLong("launch_count", 0));
    }
}
