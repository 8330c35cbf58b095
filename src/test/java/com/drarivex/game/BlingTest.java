/*
 * Opens the bling picker from the live buzzer and checks its two rows, with "Classic red" first,
 * and that the gold thumbnail has at most one query part. Picking row 1 finishes the picker with
 * RESULT_OK; that result is handed to MainActivity by hand and its buzzer image becomes the gold
 * one. A second test recreates the picker and checks the list is still filled. openPicker pauses
 * MainActivity before the picker is built, as a real switch would.
 */
package com.drarivex.game;

import android.app.Activity;
import android.widget.ListView;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.talent.playalong.bling.BlingListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bling picker lists the user's blings from the server, classic red first; a pick reskins the buzzer. */
@RunWith(RobolectricTestRunner.class)
public class BlingTest {

    @Test
    public void pickedBlingBecomesTheBuzzer() {
        // startControlled returns the controller, which the pause, resume and result delivery
        // below need.
        ActivityController<MainActivity> main = Play.startControlled("buzzer_live");
        ActivityController<BlingListActivity> picker = openPicker(main);
        ListView list = picker.get().findViewById(R.id.bling_list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppDriver.visibleTexts(list.getChildAt(0)).contains("Classic red"));
        // The thumbnail URL carries its size parameters once.
        Play.waitForRequest("GET /game/blings/gold_thumb.png");
        String thumb = Play.requested("GET /game/blings/gold_thumb.png");
        // The first and last '?' are at the same index, so there is at most one; both are -1 when
        // there is none.
        assertEquals(thumb.indexOf('?'), thumb.lastIndexOf('?'));

        // Row 1 holds the second bling; picking it must finish the picker with RESULT_OK.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        // The result is delivered with the picker's intent and null data, then the resumed screen
        // must request the gold image.
        shadowOf(main.get()).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
        main.resume();
        Play.waitForRequest("GET /game/blings/gold_up.png");
    }

    @Test
    public void recreatedPickerStillListsTheBlings() {
        ActivityController<MainActivity> main = Play.startControlled("buzzer_live");
        ActivityController<BlingListActivity> picker = openPicker(main);
        // A configuration change recreates the picker from its saved state.
        picker.recreate();
        // After the recreate the picker has to load its list again before the count is checked.
        Play.waitFor(picker.get(), "Golden buzzer");
        ListView list = picker.get().findViewById(R.id.bling_list);
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Opens the bling picker from the live buzzer screen and waits for its list. */
    private static ActivityController<BlingListActivity> openPicker(ActivityController<MainActivity> main) {
        Play.waitFor(main.get(), "Press the buzzer if you have heard enough!");
        main.get().findViewById(R.id.image_bling).performClick();
        // Paused before the picker is followed, as an activity switch would do.
        main.pause();

        ActivityController<BlingListActivity> picker = Play.follow(BlingListActivity.class);
        Play.waitFor(picker.get(), "Golden buzzer");
        return picker;
    }
}
