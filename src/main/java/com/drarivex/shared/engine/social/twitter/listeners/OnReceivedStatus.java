/*
 * Callback for fetching one tweet: the status on success, otherwise a status code.
 */
package com.drarivex.shared.engine.social.twitter.listeners;

import twitter4j.Status;

public interface OnReceivedStatus {
    void onReceivedStatus(Status status);
    void onFailed(final int statusCode);
}
