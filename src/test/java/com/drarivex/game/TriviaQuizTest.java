package com.drarivex.game;

import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A trivia quiz from its start page through its questions to the end page's score. */
@RunWith(RobolectricTestRunner.class)
public class TriviaQuizTest {

    @Test
    public void quizEndsWithTheScoreOfTheRightAnswers() {
        MainActivity main = Play.start("trivia_quiz");
        Play.waitFor(main, "The big midweek quiz");
        Play.tap(main, "Start the quiz");
        Play.tap(main, "Zagreb");
        Play.tap(main, "Three");
        Play.tap(main, "The Dalmatians");
        Play.waitFor(main, "You got 2 out of 3 right");
        Play.waitFor(main, "Your score: 20");
    }
}
