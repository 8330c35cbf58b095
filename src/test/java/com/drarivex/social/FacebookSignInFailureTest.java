package com.drarivex.social;

import android.support.v4.app.Fragment;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The error path of Facebook sign-in: a sign-in the account server cannot take is reported as failed. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInFailureTest {

    @Test
    public void unreachableAccountServerReportsTheSignInAsFailed() {
        // The debug server settings point the account server at a port nothing listens on.
        DebugSettings.getInstance().setDebugging(true);
        DebugSettings.getInstance().setHostname("localhost:9");
        MainActivity main = Social.signInWithFacebook();
        AppDriver.idleUntil(() -> shownError(main, "Login failed. Please try again."), 20000);
        assertTrue(Social.drawerLabels(main).contains("Log in with Facebook"));
    }

    private static boolean shownError(MainActivity main, String message) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ErrorDialogFragment && f.getView() != null && AppDriver.visibleTexts(f.getView()).contains(message))
                return true;
        return false;
    }
}
