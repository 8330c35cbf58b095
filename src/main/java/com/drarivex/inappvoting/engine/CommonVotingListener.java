/*
 * Callbacks a voting engine sends to its registered listeners: broadcast changes (live message,
 * open, visible and ads flags, contestants, devices per id, available votes), the outcomes of
 * initialisation and registration, results of votes and reports, and changes to the left and
 * locked vote counts.
 */
package com.drarivex.inappvoting.engine;

public interface CommonVotingListener {
    public void handleBroadcastLiveMsgChanged(String message);

    public void handleBroadcastVotingOpenStateChanged(boolean state);

    public void handleBroadcastVotingVisibleStateChanged(boolean state);

    public void handleBroadcastAdsEnabledChanged(boolean state);

    public void handleBroadcastContestantsUpdated();

    public void handleBroadcastDevicesPerIdUpdated();

    public void handleBroadcastVotesAvailableChanged();

    public void handleInitCompleted();

    public void handleInitNotRegisterd();

    public void handleInitLimitReached();

    public void handleInitFailed(int status_code);

    public void handleRegisteringInProgress();

    public void handleRegistrationLoginOK();

    public void handleRegistrationLoginFailed(String errorMsg);

    public void handleVoteCompleted(String did, String category);

    public void handleVoteTimedOut(int status_code);

    /**
     * A vote failure carries the votes left along with a title and message for display.
     */
    public void handleVoteFailedWithMessage(String did, int status_code, int votes_left, String title, String message);

    public void handleReportCompleted();

    public void handleReportFailed(String did, int statusCode);

    public void handleVotesLeftChanged(int tokens);
    public void handleLockedVotesChanged(int locked);
}
