/*
 * Callback for a page of tweets, or a failure with an error code and retry-after value; the tasks
 * shown pass -1 when these are unknown.
 */
package com.drarivex.shared.engine.social.twitter.listeners;

import twitter4j.ResponseList;
import twitter4j.Status;

public interface OnReceivedStatuses {
    void onReceivedStatuses(ResponseList<Status> status);
    void onFailed(int error, int resetTime);
}
