/*
 * Starts the app from a launcher intent without AppDriver.launch, which is where
 * AppDriver.server() is called, so this test starts no server and the config fetch fails. It then
 * checks that MainActivity still opens on the bundled config: no served hello message, no hello
 * dialog and the ARTICLES tab shown.
 */
package com.drarivex.core;

import android.content.Intent;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.SplashScreenActivity;
import com.drarivex.shared.engine.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** With the backend out of reach, the app starts on its bundled config. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFallbackTest {

    @Test
    public void failedConfigFetchFallsBackToTheBundledConfig() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        MainActivity main = AppDriver.follow(MainActivity.class, 20000);
        // Leaves time for the failed fetch and any follow-up to finish before checking.
        AppDriver.idleFor(7000);
        // The served config carries a hello message; it stays empty here.
        assertEquals("", Config.getInstance().getConfigJson().serverHelloMessage);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppDriver.showsText(main, "ARTICLES"));
    }
}
