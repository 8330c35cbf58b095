/*
 * Declares the contract of a voting engine: setup with an app id and a licence, status and the
 * open, visible and ads flags, the live message, casting votes and sending reports for
 * contestants, vote counters, lifecycle hooks, and registration of CommonVotingListener callbacks.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;

import com.drarivex.shared.engine.types.ContestantJson;

import java.util.List;

import org.json.JSONObject;

public interface CommonVotingInterface {

    /**
     * The states getVotingStatus reports, covering setup, registration, readiness and in-flight
     * vote or report sends, with StatusUnknown for anything else.
     */
    public enum VotingStatus {
        StatusNotInitialized,
        StatusInitializing,
        StatusNotRegistered,
        StatusNotRegisteredLimitReached,
        StatusRegistering,
        StatusReady,
        StatusSendingVote,
        StatusSendingReport,
        StatusUnknown
    }

    public void initialise(Context context, String appUID);
    public boolean isInitialized();

    public void registerLicense(String licenceID, String licenceSecret);

    public VotingStatus getVotingStatus();
    public boolean isVoteOpen();
    public boolean isVoteVisible();
    public boolean isAdsEnabled();
    public String getLiveMsg();

    public boolean isNewLiveMsg();
    public void setLiveMsgRead(String id);

    public void handleVoteDidTimeOut();

    public boolean isContestantVotable(ContestantJson contestant);

    public void voteForContestant(int amount, String contestantId);
    /**
     * The longer overload passes a name, opt-in and opt-out values and a category along with the
     * amount and contestant id.
     */
    public void voteForContestant(int amount, String contestantId, String name, String optin, String optout, String category);

    public int getMaxVotes();

    public void sendReport(JSONObject reportData, String contestantId);

    public boolean hasContestantBeenVotedFor(ContestantJson contestant);

    public boolean isContestantWinnerPresent();

    public void pingVoteServer();

    public void logInAppPurchaseStarted(String username);
    public void logInAppPurchaseFailed(String username);
    public void logInAppPurchaseCompleted(String username);   //Call this to indicate that a purchase has been completed

    /**
     * Three counts are exposed: votes left, unlocked votes left and locked votes; only the locked
     * count has a setter.
     */
    public int getVotesLeft();
    public int getUnlockedVotesLeft();
    public int getVotesLocked();
    public void setNumberOfLockedVotes(int votesLocked);

    public int getDevicesPerId();

    public String getDeviceID();

    public void onResume();
    public void onPause();

    /**
     * removeListener returns a boolean, so callers can tell whether the listener was registered.
     */
    public void addListener(CommonVotingListener l);
    public boolean removeListener(CommonVotingListener l);

    public VotingHistoryDB getVotingHistoryDB();

    public boolean isAuthenticated();

    /**
     * Turns the raw contestant array into a List.
     */
    public List<ContestantJson> generateCompleteContestantList(ContestantJson[] contestants);

    public void informListenersStartRegistration();
}
