package com.drarivex.core;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

/** J1: the app starts from its launcher into MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsIntoMainActivity() {
        MainActivity main = AppDriver.startApp(null);
        AppDriver.idleFor(3000);
        System.out.println("TEXTS " + AppDriver.visibleTexts(main.getWindow().getDecorView()));
        assertNotNull(main.findViewById(R.id.toolbar_actionbar));
    }
}
