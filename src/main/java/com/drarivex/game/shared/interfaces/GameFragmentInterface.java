package com.drarivex.game.shared.interfaces;

import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.VoteResponseJson;

public interface GameFragmentInterface {

    void showPlayerProfile();

    void updateFromPostCall(VoteResponseJson result);

    /**
     * Fragment should return the proper color id based on result.
     * @param friend
     * @param choice
     * @return resource id of color
     */
    int getBorderResourceForFriend(EventJson.EventFriends friend, int choice);
    /**
     * Each fragment returns its own request delay and allowed-failure count, so these can differ
     * per screen.
     */
    int getRequestDelaySuccess();
    int getRequestFailsAllowed();
    long getCurrentEventId();

}
