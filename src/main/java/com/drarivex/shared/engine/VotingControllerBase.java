package com.drarivex.shared.engine;

/**
 * Base class for the voting controller.
 *
 * Holds the initialiser that the application registers so the voting
 * controller can be initialised before voting features are used.
 */
public abstract class VotingControllerBase {
    /**
     * Stays null until the application assigns its initialiser, so readers must check for null.
     */
    public static VotingControllerInitialiser sControllerInitialiser = null;
}
