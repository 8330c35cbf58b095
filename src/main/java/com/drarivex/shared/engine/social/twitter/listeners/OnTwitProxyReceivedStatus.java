package com.drarivex.shared.engine.social.twitter.listeners;

import java.util.List;

import twitter4j.Status;

public interface OnTwitProxyReceivedStatus {
    /**
     * The list can hold null entries for tweets whose raw JSON could not be parsed.
     */
    void onReceivedStatuses(List<Status> statuses);
    void onFailed(int code);
}
