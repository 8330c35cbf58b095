package com.drarivex.game.talent.playalong.bling;

/**
 * Bling it View Sections of the GameEngine implement this
 *
 * Set the Bling for these views based on Data in {@link com.drarivex.game.talent.engine.TalentConfig}
 */
public interface ControllerBlingDisplay {

    /**
     * Reload Bling based on TalentConfig configuration. :dual:
     */
    void reloadBling();
}
