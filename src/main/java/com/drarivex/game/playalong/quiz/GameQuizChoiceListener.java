/*
 * Callbacks a quiz choice tile uses to report its index to its owner.
 */
package com.drarivex.game.playalong.quiz;

interface GameQuizChoiceListener {

    void userClickedQuizChoice(int choice_int);

    void choiceLayoutCompleted(int choice_int);
}
