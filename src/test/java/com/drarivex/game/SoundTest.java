/*
 * Answers a trivia question correctly, checks that the points are shown, and then reads the
 * SoundPool held in DJ's private pool field to confirm that one of the two right-answer sounds was
 * played.
 */
package com.drarivex.game;

import android.media.SoundPool;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.engine.utils.DJ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A right trivia answer plays the configured "right" sound and shows the points won. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Test
    public void rightAnswerPlaysTheRightSound() throws Exception {
        MainActivity main = Play.start("trivia");
        Play.waitFor(main, "Which judge has won the show as a mentor?");
        Play.tap(main, "Boris");
        Play.waitFor(main, "Well done!");
        assertTrue(AppDriver.showsText(main, "+10"));

        Field pool = DJ.class.getDeclaredField("pool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(DJ.getDJ()));
        // Either sound passes, since the shown code does not fix which one DJ plays.
        assertTrue(sounds.wasResourcePlayed(R.raw.you_got_it_right_1) || sounds.wasResourcePlayed(R.raw.you_got_it_right_2));
    }
}
