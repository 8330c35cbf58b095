/*
 * Plays the "buzzer_alert" poll, touches the screen so the alert's Save button appears, and checks
 * that saving posts voucher 702 and fills the wallet. A swipe on the first wallet row sends a
 * DELETE for 702 and removes that row. Then two clicks on the toolbar's alerts button close the
 * wallet and reopen it without the deleted voucher. touch builds each raw event, and the order
 * down, move, up makes the swipe.
 */
package com.drarivex.game;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/**
 * The poll's alert pops up for a user who touched the screen lately; Save keeps it in the
 * alerts wallet, where a swipe deletes a voucher on the server; the toolbar button opens the wallet.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static void touch(View target, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        // One pointer, with the same down time and event time and meta state 0; it is dispatched
        // to the target and then recycled.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void savedAlertJoinsTheWalletAndASwipeDeletesIt() {
        MainActivity main = Play.start("buzzer_alert");
        Play.waitFor(main, "Press the buzzer if you have heard enough!");
        // A down and an up at (5, 5) on the decor view serve as the recent touch the alert needs
        // before it pops up.
        touch(main.getWindow().getDecorView(), 5, 5, MotionEvent.ACTION_DOWN);
        touch(main.getWindow().getDecorView(), 5, 5, MotionEvent.ACTION_UP);
        View save = main.findViewById(R.id.save_button);
        AppDriver.idleUntil(save::isShown, 20000);
        save.performClick();

        String user = GameUtils.getDrarivexUserId();
        // The save request's path carries the user id and voucher 702.
        Play.waitForRequest("POST /api/2/alerts/" + user + "/save/702/");
        Play.waitFor(main, "Pizza night");
        Play.waitFor(main, "Free cinema ticket");

        ListView wallet = main.findViewById(android.R.id.list);
        View row = wallet.getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The swipe runs along the vertical middle of the first row.
        float y = at[1] + row.getHeight() / 2f;
        touch(wallet, at[0] + 10, y, MotionEvent.ACTION_DOWN);
        touch(wallet, at[0] + wallet.getWidth() * 0.5f, y, MotionEvent.ACTION_MOVE);
        // The x values run left + 10, half width, 90% width; a 480 px wallet at x 0 gives 10, 240
        // and 432.
        touch(wallet, at[0] + wallet.getWidth() * 0.9f, y, MotionEvent.ACTION_UP);
        Play.waitForRequest("DELETE /api/2/alerts/" + user + "/702/");
        AppDriver.idleUntil(() -> !AppDriver.showsText(main, "Pizza night"), 20000);

        // The toolbar's alerts button closes the wallet and opens it again from the server.
        main.findViewById(R.id.action_bar_alerts).performClick();
        AppDriver.idleUntil(() -> !AppDriver.showsText(main, "Free cinema ticket"), 20000);
        // Reopening shows the wallet from the server again, so "Pizza night" must stay gone after
        // the delete.
        main.findViewById(R.id.action_bar_alerts).performClick();
        Play.waitFor(main, "Free cinema ticket");
        assertFalse(AppDriver.showsText(main, "Pizza night"));
    }
}
