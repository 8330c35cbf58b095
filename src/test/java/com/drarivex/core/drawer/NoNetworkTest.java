/*
 * Removes the active network through Robolectric's ConnectivityManager shadow and checks when
 * MainActivity shows its fragment tagged "dialog": on resume and on a tab click while offline, and
 * not once the saved network info is put back. Every step that may open the dialog is followed by
 * shown or dismiss, which read it and close it with its OK button.
 */
package com.drarivex.core.drawer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;

import com.drarivex.AppDriver;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The no-network dialog on resume and on a tab change while offline, and not once back online. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {

    private static DialogFragment shown(MainActivity main) {
        // Idles 200 first so a dialog that has been posted gets the chance to appear. The result
        // is null both when no fragment is found and when its dialog isn't showing, so assertNull
        // covers both cases.
        AppDriver.idleFor(200);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static void dismiss(MainActivity main) {
        // A dialog must already be showing here: if shown returned null, this line would throw a
        // NullPointerException.
        shown(main).getDialog().findViewById(R.id.button_ok).performClick();
        assertNull(shown(main));
    }

    @Test
    public void dialogShowsOnResumeAndTabChangeWhileOffline() {
        ActivityController<MainActivity> controller = Drive.startApp();
        MainActivity main = controller.get();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        assertNull(shown(main));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The pause and resume together are what make the activity check the network again.
        controller.pause().resume();
        assertEquals(Arrays.asList("No connection", "No network connection", "OK"),
                AppDriver.visibleTexts(shown(main).getDialog().getWindow().getDecorView()));
        dismiss(main);
        // A tab click while still offline must show the dialog a second time.
        main.findViewById(R.id.tab_play).performClick();
        dismiss(main);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.findViewById(R.id.tab_latest).performClick();
        assertNull(shown(main));
        controller.pause().resume();
        assertNull(shown(main));
    }
}
