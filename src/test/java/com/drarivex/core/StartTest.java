/*
 * Tests the launcher start through AppDriver, with the server's config and news. The first test
 * waits for a headline from the server's news in the Latest tab. The second presses back during
 * the splash and checks that no activity is started afterwards. The third checks that the served
 * hello message replaces the bundled one and is shown in a dialog.
 */
package com.drarivex.core;

import android.app.AlertDialog;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.SplashScreenActivity;
import com.drarivex.shared.engine.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher, with the config document served by the backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String FIRST_HEADLINE = "Live shows start this Sunday";

    @Test
    public void launcherLeadsToTheLatestTabWithTheServersNews() {
        MainActivity main = AppDriver.startApp(null);
        // The headline comes from the server's news, so seeing it shows the Latest tab has loaded.
        AppDriver.idleUntil(() -> AppDriver.showsText(main, FIRST_HEADLINE), 20000);
        assertTrue(AppDriver.showsText(main, "ARTICLES"));
        assertTrue(main.findViewById(R.id.toolbar_actionbar).isShown());
        assertTrue(main.findViewById(R.id.tab_contestants).isShown());
    }

    @Test
    public void backDuringTheSplashOpensNoMainScreenAfterwards() {
        ActivityController<SplashScreenActivity> splash = AppDriver.launch(null);
        splash.get().onBackPressed();
        // Destroying the splash right after back, then idling 3000 ms, gives any delayed start
        // time to fire; the queue of started activities must stay empty.
        splash.pause().stop().destroy();
        AppDriver.idleFor(3000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void servedConfigIsLaidOverTheBundledOneAndAsksForTheHelloPopup() {
        AppDriver.startApp(null);
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        String served = "Welcome to the live shows! Vote for your favourite every Sunday.";
        // The served message replaces the bundled one in the shared Config instance.
        assertEquals(served, Config.getInstance().getConfigJson().serverHelloMessage);
        AlertDialog hello = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hello.isShowing());
        assertEquals(served, shadowOf(hello).getMessage().toString());
    }
}
