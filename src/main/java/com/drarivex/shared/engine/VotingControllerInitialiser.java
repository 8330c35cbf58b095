package com.drarivex.shared.engine;

import android.content.Context;

/**
 * Provide an interface for performing a generic initialisation of the voting controller.
 * The application supplies an implementation of this interface.
 */
public interface VotingControllerInitialiser {
    /**
     * Complete the initialisation of the voting controller by the
     * application (via an implementation provided by the application).
     * @param appKD Key data supplied by the application.
     */
    public void initialiseVotingController(final Context context, final String appKD);

}
