package com.drarivex.shared.engine.social.twitter.listeners;

import java.util.List;

import twitter4j.Status;

public interface OnTwitProxyReceivedStatus {
    /**
     * Tweets whose raw JSON could not be parsed are left out of the list.
     */
    void onReceivedStatuses(List<Status> statuses);
    void onFailed(int code);
}
