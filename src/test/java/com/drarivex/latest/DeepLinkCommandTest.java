package com.drarivex.latest;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.ui.fragments.GameFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A command link switches to its tab. (On a start where the user id is already known, the
 * start's own posted Latest selection runs after the link's switch and wins: see the report.)
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkCommandTest {

    @Test
    public void playalongLinkSwitchesToThePlayTab() {
        MainActivity main = AppDriver.startApp(Uri.parse("talentcroatia://playalong"));
        AppDriver.idleUntil(() -> shown(main) instanceof GameFragment, 20000);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(com.drarivex.core.R.id.content_frame);
    }
}
