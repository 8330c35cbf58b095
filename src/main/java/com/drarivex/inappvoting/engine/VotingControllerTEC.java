/*
 * Adapts a TEC client object to the app's CommonVotingInterface. It registers the device, mirrors
 * the server's voting variables in local fields, and sends votes, logins, heartbeats and reports
 * through mTEC.api, telling weakly held listeners about each change. Callers take the shared
 * instance, register listeners, then call initialise; the init callback runs handleInitialised,
 * which loads variables through updateFromTECVars and, on error code 0, subscribes to per-variable
 * updates. Public operations that talk to the server return early until that callback has set
 * mInitialized, and most steps write a VotingHistoryItem that sendReport later folds into support
 * reports.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.sybenor.SDK.TEC;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.ContestantJson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotingControllerTEC implements CommonVotingInterface {

    private final TEC mTEC = TEC.getInstance();
    /**
     * Created in initialise; every method that writes history dereferences it, so all of them
     * expect initialise to have run first.
     */
    private VotingHistoryDB mHistoryDB = null;
    /**
     * Last object returned by mTEC.getVars(); getVotingVars writes the local fields back into it,
     * so the public getters read the fields through this object. It stays null until
     * updateFromTECVars first runs.
     */
    private JSONObject mVars = null;
    private boolean mInitialized = false;

    private int mVotesLeft = 0;
    /**
     * Server's per-window vote allowance. It is also the input for the odd/even locked-votes rule
     * and becomes votes left when the resetVotesLimit variable changes.
     */
    private int mResetVotesLimit = 0;
    private int mDevicesPerId = 0;
    private boolean mAuthenticated = false;
    private boolean mVoteVisible = false;
    private boolean mVoteOpen = false;
    private String mLiveMsg = "";
    private JSONArray mContestants = null;
    private boolean mAdsEnabled = false;
    /**
     * Server vote window id, -1 until the voteId variable is read; it is part of the preference
     * key for locked votes, so locked counts are stored per service and window.
     */
    private int mVoteId = -1;
    /**
     * Votes held back from use; getUnlockedVotesLeft subtracts this from mVotesLeft.
     */
    private int mVotesLocked = 0;

    private String mAndroidId = "";
    private String mTECServiceId;
    /**
     * Raised when the current live message differs from the last one marked read, and cleared only
     * by setLiveMsgRead.
     */
    private boolean mNewLiveMsgWaiting = false;
    /**
     * Epoch millis of the last heartbeat sent by pingVoteServer; starting at 0 lets the first call
     * after start pass the interval check.
     */
    public Long mDatetimeLastPing = 0L;

    private static VotingControllerTEC sInstance = null;
    /**
     * Holder idiom: the JVM builds the instance once, on the first getInstance call, and class
     * initialisation guards that against races.
     */
    private static class VotingControllerTECHolder {
        static VotingControllerTEC sInstance = new VotingControllerTEC();
    }
    public static VotingControllerTEC getInstance() {
        return VotingControllerTECHolder.sInstance;
    }

    /**
     * Weak references, so registering with this long-lived singleton does not keep a listener
     * reachable; broadcasts skip references that have been cleared.
     */
    private ArrayList<WeakReference<CommonVotingListener>> mListeners = new ArrayList<WeakReference<CommonVotingListener>>();

    /**
     * Drops references whose listener has been collected. Walking from the end down means removing
     * index i-1 never shifts an entry not yet visited; e.g. with three entries and the middle one
     * cleared, indices 2, 1, 0 are checked and only 1 is removed.
     */
    private void cleanupListeners() {
        if (mListeners.size() == 0)
            return;

        for (int i = mListeners.size(); i > 0; --i) {
            WeakReference<CommonVotingListener> l = mListeners.get(i - 1);
            if (l.get() == null) {
                mListeners.remove(i - 1);
            }
        }
    }

    @Override
    public void addListener(CommonVotingListener l) {
        // Pruning first keeps dead entries out of both the duplicate scan and the list.
        cleanupListeners();
        // check to see if this is already registered.
        for (WeakReference<CommonVotingListener> listener : mListeners) {
            // Identity comparison, so the same object is never registered twice even if it
            // overrides equals.
            if (listener.get() == l) {
                // already registered
                return;
            }
        }
        mListeners.add(new WeakReference<CommonVotingListener>(l));
    }

    @Override
    public boolean removeListener(CommonVotingListener l) {
        // listeners are stored as weak references, so match on the referent
        for (Iterator<WeakReference<CommonVotingListener>> iter = mListeners.iterator(); iter.hasNext(); ) {
            // A null argument never matches, so it returns false. Because addListener prevents
            // duplicates, removing the first match removes the only one.
            if (iter.next().get() == l && l != null) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Coarse state exposed by getVotingStatus. Requests and callbacks below move it between
     * states, and updateFromTECVars resets it from the authenticated flag.
     */
    private CommonVotingInterface.VotingStatus mStatus = CommonVotingInterface.VotingStatus.StatusNotInitialized;

    @Override
    public String getDeviceID() {
        return mAndroidId;
    }

    @Override
    public void onPause(){

    }

    @Override
    public void onResume(){

    }

    /**
     * Builds the preference key for persisted locked votes, e.g. service abc with window 12 gives
     * votes-locked-sid-abc-window-12; before voteId is read the window part is -1.
     */
    private String getLockedVotePrefName(String service_id, int vote_id){
        return String.format("votes-locked-sid-%s-window-%d", service_id, vote_id);
    }

    @Override
    public void initialise(Context context, String service_id ) {

        mTECServiceId = service_id;
        // The device id is created once and kept in preferences, so later launches reuse it.
        // Config chooses between the platform ANDROID_ID and a generated id only for that first
        // creation.
        mAndroidId = GameUtils.getStringPref("device_id", "");
        if (mAndroidId.isEmpty()) {
            if (SharedConfig.getInstance().getSharedConfigJson().hardwareDeviceId) {
                mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                mAndroidId = Utils.generateUniqueAppID();
            }
            GameUtils.saveStringPref("device_id", mAndroidId);
        }
        // Status stays Initializing until handleInitialised runs from the init callback.
        mStatus = VotingStatus.StatusInitializing;

        // Initiaiise Local History store.

        mHistoryDB = new VotingHistoryDB(context);

        // Start Initialisaiton
        mTEC.init(mTECServiceId, getDeviceID(), new TEC.ApiResponseHandler()
        {
            public void callback(int error, Object data)
            {
                // Hands the result to one method so every error code goes through the same
                // branching.
                handleInitialised(error, data);
            }
        });




    }

    /**
     * Logs the init result and then branches on the error code. Codes 0 and -1 both count as
     * success and load variables, but only 0 subscribes to variable updates through
     * setupCallbacks, while -1 sends a heartbeat instead. Any other code marks the controller
     * uninitialised and passes that code to listeners through handleInitFailed.
     */
    private void handleInitialised(int error, Object data) {

        VotingHistoryItem historyItem = new VotingHistoryItem();

        if (error == -1) {

            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeInitialisationOk);
        }
        else if (error == 0)
        {
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeInitialisationOk);
        }
        else
        {
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeInitialisationFailed);
            // The code goes into the history entry so reports show which init error occurred.
            historyItem.setError("tec error code: " + error);

        }

        historyItem.setUser(getDeviceID());
        mHistoryDB.addHistoryItem(historyItem);

        historyItem.logItemToFlurry();

        if (error == 0)
        {
            mInitialized = true;
            // Status set here is provisional: updateFromTECVars replaces it with Ready or
            // NotRegistered based on the authenticated variable.
            mStatus = VotingStatus.StatusReady;

            // Loading first gives the fields their current values before any per-variable update
            // arrives.
            updateFromTECVars();

            setupCallbacks();

        }
        else if (error == -1) {

            mInitialized = true;
            mStatus = VotingStatus.StatusReady;

            updateFromTECVars();

            pingVoteServer();

        }

        else
        {
            mStatus = CommonVotingInterface.VotingStatus.StatusNotInitialized;

            for (WeakReference<CommonVotingListener> l : mListeners)
            {
                if (l.get() != null)
                    l.get().handleInitFailed(error);
            }
        }

    }


    /**
     * Copies each known key of mTEC.getVars() into its field. Each key has its own try, so a
     * missing or mistyped key only leaves that field at its previous value. It then settles locked
     * votes, applies the visibility override, flags an unread live message, republishes votes
     * left, derives status from authentication and sends handleInitCompleted. Every call,
     * including the calls from update handlers, repeats these broadcasts.
     */
    private void updateFromTECVars() {


        mVars = mTEC.getVars();

        try {
            mVotesLeft = mVars.getInt("votesLeft");
        } catch (JSONException e_votesLeft) {
            e_votesLeft.printStackTrace();
        }

        try {
            mResetVotesLimit = mVars.getInt("resetVotesLimit");
        } catch (JSONException e_resetVotesLimit) {
            e_resetVotesLimit.printStackTrace();
        }

        try {
            mDevicesPerId = mVars.getInt("devicesPerId");
        } catch (JSONException e_devicesPerId) {
            e_devicesPerId.printStackTrace();
        }

        try {
            mAuthenticated = mVars.getBoolean("authenticated");
        } catch (JSONException e_authenticated) {
            e_authenticated.printStackTrace();
        }

        try {
            mVoteVisible = mVars.getBoolean("voteVisible");
        } catch (JSONException e_voteVisible) {
            e_voteVisible.printStackTrace();
        }

        try {
            mLiveMsg = mVars.getString("liveMsg");
        } catch (JSONException e_liveMsg) {
            e_liveMsg.printStackTrace();
        }


        try {
            mContestants = mVars.getJSONArray("contestants");

        } catch (JSONException e_contestants) {
            e_contestants.printStackTrace();
        }

        // get the windows vote ID - used for locking
        try {
            mVoteId = mVars.getInt("voteId");

        } catch (JSONException e_voteId) {
            e_voteId.printStackTrace();
        }

        try {
            boolean vote_open = mVars.getBoolean("voteOpen");
            // Only a real change of the open flag is logged, so repeated refreshes don't fill
            // history with duplicate open or close entries.
            if (mVoteOpen != vote_open) {
                mVoteOpen = vote_open;
                logVoteOpenChanged(mVoteOpen);
            }
        } catch (JSONException e_voteOpen) {
            e_voteOpen.printStackTrace();
        }


        try {
            mAdsEnabled = mVars.getBoolean("adsEnabled");

        } catch (JSONException e_adsEnabled) {
            e_adsEnabled.printStackTrace();
        }

        // A stored 0 is applied as is. Any other stored value, including the -1 default when no
        // entry exists, is recomputed below and then persisted by setNumberOfLockedVotes.
        int num_locked = GameUtils.getIntPref(getLockedVotePrefName(mTECServiceId, mVoteId), -1);
        if (num_locked != 0) {

            // The odd/even rule ignores the ads flag and derives locks from the reset limit. A
            // limit of 2 gives 1, an even limit n gives n-2 (10 gives 8), and an odd limit n gives
            // n-1 (7 gives 6). A limit of 0 would give -2 and 1 gives 0; negatives are clamped to
            // 0.
            boolean oddevenlockedvotes = SharedConfig.getInstance().getSharedConfigJson().votingOddEvenLockedVotes;
            if (oddevenlockedvotes) {
                if (mResetVotesLimit == 2)
                    num_locked = 1;
                else if (mResetVotesLimit % 2 == 0)
                    num_locked = mResetVotesLimit - 2;
                else {
                    num_locked = mResetVotesLimit - 1;
                }

                if (num_locked < 0) num_locked = 0;
                setNumberOfLockedVotes(num_locked);

            }

            else if (!mAdsEnabled) {
                // if user has no ads, don't lock votes
                setNumberOfLockedVotes(0);
            } else {
                // lock votes based on vote lock
                setNumberOfLockedVotes(SharedConfig.getInstance().getSharedConfigJson().votingLockedVotes);
            }
        }
        else
            setNumberOfLockedVotes(num_locked);

        // The config override forces visibility whatever the server says; getVotingVars and the
        // voteVisible handler apply the same override.
        if (SharedConfig.getInstance().getSharedConfigJson().inappVotingVoteVisibleOverride) {
            mVoteVisible = true;
        }


        // Compares against the last message marked read in preferences, ignoring case.
        if (isNewMessage(getLiveMsg())) {
            mNewLiveMsgWaiting = true;
        }

        // handle votes left notification, to trigger any watchers of limits
        updateVotesLeft(mVotesLeft);

        // broadcast initialisation message
        if (isAuthenticated()) {
            // isAuthenticated reads through getVotingVars, which writes the fields just loaded
            // back into mVars, so this follows the authenticated value fetched above.
            mStatus = VotingStatus.StatusReady;
        }
        else {
            mStatus = VotingStatus.StatusNotRegistered;
        }

        // Listeners get handleInitCompleted on every refresh, not just the first.
        for (WeakReference<CommonVotingListener> l : mListeners) {
            if (l.get() != null)
                l.get().handleInitCompleted();
        }
    }

    /**
     * Subscribes to server-side changes of single variables. Each handler acts only when the
     * pushed value is a String. Booleans are parsed with a case-insensitive test for true, so
     * anything else is false, and integers are parsed with Integer.valueOf. Several handlers first
     * reload all variables through updateFromTECVars and then apply the pushed value on top, so
     * the pushed value wins if the two disagree.
     */
    private void setupCallbacks() {

        mTEC.onUpdateVar("liveMsg", new TEC.ApiResponseHandler() {
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {
                    // Sets the field directly without reloading vars; the unread flag is raised
                    // only when the text differs from the last message marked read.
                    mLiveMsg = (String)data;
                    if (isNewMessage(getLiveMsg())) {
                        mNewLiveMsgWaiting = true;
                    }

                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleBroadcastLiveMsgChanged((String)data);
                    }

                }

            }
        });

        mTEC.onUpdateVar("adsEnabled", new TEC.ApiResponseHandler() {
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {
                    boolean data_result = false;

                    if(((String)data).equalsIgnoreCase("true")){
                        data_result = true;
                    }
                    // Turning ads off unlocks every vote. Turning them on restores the count
                    // stored for the current service and window, -1 if none, before
                    // updateFromTECVars recomputes it under its own rules.
                    mAdsEnabled = data_result;

                    // check to see if we have locked votes
                    if (!mAdsEnabled) {
                        // if user has no ads, don't lock votes
                        setNumberOfLockedVotes(0);
                    } else {
                        int num_locked = GameUtils.getIntPref(getLockedVotePrefName(mTECServiceId, mVoteId), -1);
                        setNumberOfLockedVotes(num_locked);
                    }


                    // The reload also re-broadcasts init completion and votes left before the ads
                    // change itself is announced below.
                    updateFromTECVars();

                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleBroadcastAdsEnabledChanged(mAdsEnabled);
                    }

                }

            }
        });

        mTEC.onUpdateVar("voteOpen", new TEC.ApiResponseHandler() {
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {

                    // The reload happens before the pushed flag is applied, so if the fetched vars
                    // already hold the change, the comparison below finds no difference and writes
                    // no second history entry.
                    updateFromTECVars();

                    boolean voteOpen = false;

                    if(((String)data).equalsIgnoreCase("true")){
                        voteOpen = true;
                    }

                    if (mVoteOpen != voteOpen) {
                        mVoteOpen = voteOpen;
                        logVoteOpenChanged(mVoteOpen);
                    }

                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleBroadcastVotingOpenStateChanged(mVoteOpen);
                    }

                }

            }
        });

        mTEC.onUpdateVar("voteVisible", new TEC.ApiResponseHandler() {
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {
                    updateFromTECVars();

                    // With the override on, the pushed value is ignored and visibility stays true.
                    if (SharedConfig.getInstance().getSharedConfigJson().inappVotingVoteVisibleOverride){
                        mVoteVisible = true;
                    }
                    else {
                        boolean visible = false;
                        if(((String)data).equalsIgnoreCase("true")){
                            visible = true;
                        }
                        mVoteVisible = visible;
                    }

                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleBroadcastVotingVisibleStateChanged(mVoteVisible);
                    }

                }

            }
        });

        mTEC.onUpdateVar("resetVotesLimit", new TEC.ApiResponseHandler() {
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {
                    updateFromTECVars();

                    // The pushed limit overwrites the reloaded one and also becomes votes left, so
                    // a new limit of 10 resets the remaining count to 10. The string must be a
                    // decimal integer.
                    mResetVotesLimit = Integer.valueOf((String)data);
                    updateVotesLeft(mResetVotesLimit);

                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleBroadcastVotesAvailableChanged();
                    }

                }

            }
        });

        mTEC.onUpdateVar("contestants", new TEC.ApiResponseHandler() {
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {

                    try {
                        // A string that is not a JSON array leaves the previous contestants in
                        // place, and no listener is told.
                        mContestants = new JSONArray((String)data);

                        for (WeakReference<CommonVotingListener> l : mListeners) {
                            if (l.get() != null)
                                l.get().handleBroadcastContestantsUpdated();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        mTEC.onUpdateVar("devicesPerId", new TEC.ApiResponseHandler() {
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {

                    // Unlike most handlers here, this one does not reload the other variables.
                    mDevicesPerId = Integer.valueOf((String)data);

                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleBroadcastDevicesPerIdUpdated();
                    }

                }

            }
        });

    }


    /**
     * Sends the hb call at most once per configured interval. The config value is multiplied by
     * 60,000 to get milliseconds, so a value of 5 allows one heartbeat per 300,000 ms.
     */
    @Override
    public void pingVoteServer() {

        if (!mInitialized) return;

        int minPingInSeconds = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecMinPingTime;
        Long minPingInMS = (minPingInSeconds * 60L * 1000L);
        Long dateTimeNowMS = DateTime.now().getMillis();
        Long diffSinceLastPingMS = dateTimeNowMS - mDatetimeLastPing;

        if (diffSinceLastPingMS >= minPingInMS) {
            // The time stamp is taken before sending and the response is ignored, so a heartbeat
            // that fails still starts a new interval.
            mDatetimeLastPing = dateTimeNowMS;

            mTEC.api("hb", new JSONObject(), new TEC.ApiResponseHandler() {
                public void callback(int error, Object data) {
                }
            });
        }
    }


    /**
     * Records the transition together with the current window id; callers call it only when
     * mVoteOpen actually changes.
     */
    private void logVoteOpenChanged(boolean vote_open) {
        VotingHistoryItem historyItem = new VotingHistoryItem();

        if (vote_open) {
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVoteOpened);
        }
        else {
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVoteClosed);
        }
        historyItem.setVoteId(mVoteId);

        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    /**
     * Main path for changing mVotesLeft: it stores the count, writes a history entry with no
     * second log call, and tells listeners. Callers include the variable reload, the reset-limit
     * handler and every vote response that carries votesLeft.
     */
    private void updateVotesLeft(int votes_left)
    {
        mVotesLeft = votes_left;

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesUpdated);
        historyItem.setVotesLeft(votes_left);

        mHistoryDB.addHistoryItem(historyItem);

        for (WeakReference<CommonVotingListener> l : mListeners) {
            if (l.get() != null)
                l.get().handleVotesLeftChanged(votes_left);
        }

    }

    @Override
    public void voteForContestant(int contestant_id, String contestant_name, String iab_order_id, String iab_order_data, String iab_order_signature, String iab_currency_code) {

    }

    @Override
    public void voteForContestant(int contestant_id, final String contestant_name)
    {
        // Ignored before init or without authentication, and listeners get no callback in either
        // case.
        if (!mInitialized) return;
        if (!isAuthenticated()) return;

        mStatus = VotingStatus.StatusSendingVote;

        // The sent entry is written before the request, so history shows attempts even if no
        // response ever arrives.
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesSent);
        historyItem.setVotes(1);
        historyItem.setContestant(contestant_name);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();

        JSONObject vote_data = new JSONObject();
        try {
            vote_data.put("contestantId", contestant_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The per-second timer starts before the request so listeners can track how long the vote
        // has been pending.
        startTimeoutTimer();

        mTEC.api("vote", vote_data, new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {

                // Every response, success or not, returns status to Ready and stops the timer.
                mStatus = VotingStatus.StatusReady;
                stopTimeout();
                String err_msg = "";
                int err_code = 0;
                boolean success = false;

                // this updates the vote count
                try {
                    // votesLeft is applied whenever the payload is a JSON object carrying it, even
                    // on errors, so the count stays in line with the server after a refused vote.
                    if (data.getClass() == JSONObject.class) {
                        int votes_left = ((JSONObject) data).getInt("votesLeft");
                        updateVotesLeft(votes_left);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error == 0) {

                    // check here for success
                    try {
                        // Success needs error 0 and a success field equal to true; a non-object
                        // payload or a missing field counts as failure.
                        if (data.getClass() == JSONObject.class) {
                            success = ((JSONObject) data).getBoolean("success");
                        }
                    } catch (JSONException e) {
                        success = false;
                        e.printStackTrace();
                    }

                    if (success) {

                        VotingHistoryItem historyItem = new VotingHistoryItem();
                        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesConfirmed);
                        historyItem.setVotes(1);
                        historyItem.setContestant(contestant_name);
                        mHistoryDB.addHistoryItem(historyItem);
                        historyItem.logItemToFlurry();

                        for (WeakReference<CommonVotingListener> l : mListeners) {
                            if (l.get() != null)
                                l.get().handleVoteCompleted(contestant_name, "");
                        }

                    } else {
                        // A failed vote reports the server's message and numeric error. A
                        // non-object payload leaves the message empty and the code 0.
                        try {
                            if (data.getClass() == JSONObject.class) {
                                err_msg = ((JSONObject) data).getString("message");
                            }
                        } catch (JSONException e) {
                            err_msg = "Unknown error";
                            e.printStackTrace();
                        }

                        try {
                            if (data.getClass() == JSONObject.class) {
                                err_code = ((JSONObject) data).getInt("error");
                            }
                        } catch (JSONException e) {
                            err_code = 0;
                            e.printStackTrace();
                        }

                        VotingHistoryItem historyItem = new VotingHistoryItem();
                        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesFailed);
                        historyItem.setVotes(1);
                        historyItem.setContestant(contestant_name);
                        historyItem.setError(err_msg);
                        mHistoryDB.addHistoryItem(historyItem);
                        historyItem.logItemToFlurry();

                        // Vote failed

                        for (WeakReference<CommonVotingListener> l : mListeners) {
                            if (l.get() != null)
                                l.get().handleVoteFailedWithMessage(err_msg, err_code, contestant_id, contestant_name, "");
                        }
                    }

                } else {
                    try {
                        if (data.getClass() == JSONObject.class) {
                            err_msg = ((JSONObject) data).getString("message");
                        }
                    } catch (JSONException e) {
                        // Without a message field the transport code becomes the message, e.g.
                        // error 3 gives tec error code: 3.
                        err_msg = "tec error code: " + error;
                        e.printStackTrace();
                    }

                    try {
                        if (data.getClass() == JSONObject.class) {
                            err_code = ((JSONObject) data).getInt("error");
                        }
                    } catch (JSONException e) {
                        err_code = 0;
                        e.printStackTrace();
                    }

                    // When the payload is a plain string, the JSON steps above are skipped and
                    // err_msg is still empty, so the string itself becomes the message.
                    if ((err_msg == null || err_msg.length() == 0) && data.getClass() == String.class) {
                        err_msg = (String) data;

                    }

                    VotingHistoryItem historyItem = new VotingHistoryItem();
                    historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesFailed);
                    historyItem.setVotes(1);
                    historyItem.setContestant(contestant_name);
                    historyItem.setError(err_msg);
                    mHistoryDB.addHistoryItem(historyItem);
                    historyItem.logItemToFlurry();

                    // Vote failed

                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleVoteFailedWithMessage(err_msg, err_code, contestant_id, contestant_name, "");
                    }
                }
            }
        });
    }

    @Override
    public void informListenersStartRegistration() {
        // Two separate passes, so every listener gets handleRegisteringInProgress before any gets
        // handleInitNotRegisterd.
        mStatus = VotingStatus.StatusRegistering;
        for (Iterator<WeakReference<CommonVotingListener>> iter = mListeners.iterator(); iter.hasNext(); ) {
            WeakReference<CommonVotingListener> l = iter.next();
            if (l.get() != null)
                l.get().handleRegisteringInProgress();
        }

        for (Iterator<WeakReference<CommonVotingListener>> iter = mListeners.iterator(); iter.hasNext(); ) {
            WeakReference<CommonVotingListener> l = iter.next();
            if (l.get() != null)
                l.get().handleInitNotRegisterd();
        }

    }

    @Override
    public void registerLicense(String signature, String base64_license)
    {

        // Sends the signature and license to the login call with a fixed source of google, and is
        // ignored before init; processRegistrationResponse handles the outcome.
        if(!mInitialized) return;

        mStatus = VotingStatus.StatusRegistering;

        JSONObject register_data = new JSONObject();
        try {
            register_data.put("source", "google");
            register_data.put("signature", signature);
            register_data.put("license", base64_license);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTEC.api("login", register_data, new TEC.ApiResponseHandler()
        {
            public void callback(int error, Object data){
                processRegistrationResponse(error, data);
            }

        });

    }

    /**
     * Success needs error 0 and a JSON payload with success true. Only then is mAuthenticated set,
     * which getVotingVars writes into mVars so that isAuthenticated turns true. A later
     * updateFromTECVars reloads authenticated from the fetched vars.
     */
    private void processRegistrationResponse(int error, Object data) {

        boolean success = false;

        if (error == 0) {
            try {
                if (data.getClass() == JSONObject.class){
                    success = ((JSONObject) data).getBoolean("success");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(success){
                mAuthenticated = true;
                mStatus = VotingStatus.StatusReady;

                VotingHistoryItem historyItem = new VotingHistoryItem();
                historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLoginOK);
                mHistoryDB.addHistoryItem(historyItem);
                historyItem.logItemToFlurry();

                for (WeakReference<CommonVotingListener> l : mListeners)
                {
                    if (l.get() != null)
                        l.get().handleRegistrationLoginOK();
                }

            }

        }

        // Every other outcome, including error 0 with success false, lands here.
        if(!success) {

            mStatus = VotingStatus.StatusNotRegistered;

            String err_msg = "";
            try {
                if (data.getClass() == JSONObject.class) {
                    err_msg = ((JSONObject) data).getString("message");
                } else if (data.getClass() == String.class) {
                    err_msg = (String)data;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Fallback message built from the numeric code, e.g. error 104 with no message gives
            // tec error code: 104.
            if(err_msg.isEmpty()){
                err_msg = "tec error code: " + error;
            }

            // Device-limit failures are told apart by code 104 or by either message text, compared
            // ignoring case. They get their own status and listener call instead of a plain login
            // failure.
            if(error == 104 || err_msg.equalsIgnoreCase("limit reached") || err_msg.equalsIgnoreCase("maximum number of devices registered")) {

                mStatus = VotingStatus.StatusNotRegisteredLimitReached;

                for (WeakReference<CommonVotingListener> l : mListeners) {
                    if (l.get() != null)
                        l.get().handleInitLimitReached();
                }

            }
            else {

                for (WeakReference<CommonVotingListener> l : mListeners)
                {
                    if (l.get() != null)
                        l.get().handleRegistrationLoginFailed(err_msg);
                }

            }

            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLoginFailed);
            historyItem.setError(err_msg);
            mHistoryDB.addHistoryItem(historyItem);
            historyItem.logItemToFlurry();
        }
    }

    @Override
    public void sendReport(JSONObject report, String question) {
        // Ignored before init. It extends the question field of report with the device id, device
        // details and recent history, trims the result to the configured size, and sends it
        // through the question call.
        if (!mInitialized) return;
        mStatus = VotingStatus.StatusSendingReport;

        String device_info = "";
        String user_info = "";
        String history_string ="";

        int max_report_size = SharedConfig.getInstance().getSharedConfigJson().votingReportMaxSize;
        // The history count is estimated at about 50 characters per entry, e.g. a 2000 character
        // limit reads at most 40 entries.
        int max_items = max_report_size / 50; // approx two lines text

        // Attempt to auto generate report with some history


        String androidOS = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        device_info =  String.format("\nDevice: %s:%s:%s", manufacturer, model, androidOS);
        user_info = String.format("\nUserId: %s", getDeviceID());

        history_string = "\n ---- REPORT START ----\n* ";

        List<VotingHistoryItem> entries = mHistoryDB.getAllHistory(max_items);
        if (entries != null && entries.size() > 0) {
            // from oldest to newest
            for (int i = entries.size()-1; i >= 0; i--){
                VotingHistoryItem item = entries.get(i);
                history_string += item.getReadableText() + '\n';
                history_string += "* ";
                if (history_string.length() > max_report_size)
                    break;
            }
        }

        history_string += "\n---- REPORT END ---- ";

        try {
            // report must already hold a question field; without one, the JSONException is caught
            // and the report is sent without the added user, device and history text.
            String extended_question = report.getString("question");
            extended_question += user_info;
            extended_question += device_info;
            extended_question += history_string;

            // make sure we dont go beyond the max char buffer
            if (extended_question.length() > max_report_size)
                extended_question = extended_question.substring(0, max_report_size);

            report.put("question", extended_question);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        mTEC.api("question", report, new TEC.ApiResponseHandler()
        {
            public void callback(int error, Object data)
            {
                mStatus = VotingStatus.StatusReady;
                // On failure, the history entry keeps only the numeric code, while listeners
                // always get an empty message and code 201.
                String err_msg = "tec error code: " + error;
                boolean success = false;

                try {
                    if (data.getClass() == JSONObject.class){
                        success = ((JSONObject) data).getBoolean("success");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(error == 0 && success) {
                    VotingHistoryItem historyItem = new VotingHistoryItem();
                    historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeReportSent);
                    // The question argument is logged as the entry text, not the extended text
                    // that was sent.
                    historyItem.setText(question);
                    mHistoryDB.addHistoryItem(historyItem);
                    historyItem.logItemToFlurry();

                    for (WeakReference<CommonVotingListener> l : mListeners)
                    {
                        if (l.get() != null)
                            l.get().handleReportCompleted();
                    }

                }
                else {
                    VotingHistoryItem historyItem = new VotingHistoryItem();
                    historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeReportSentFailed);
                    historyItem.setError(err_msg);
                    mHistoryDB.addHistoryItem(historyItem);
                    historyItem.logItemToFlurry();

                    for (WeakReference<CommonVotingListener> l : mListeners)
                    {
                        if (l.get() != null)
                            l.get().handleReportFailed("", 201);
                    }

                }
            }
        });
    }





    @Override
    public boolean isContestantVotable(ContestantJson contestant) {

        // Votable means the contestant's tec_enabled flag is exactly 1; null is not votable.
        if (contestant != null && contestant.tec_enabled == 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasContestantBeenVotedFor(ContestantJson contestant) {
        return false;
    }

    @Override
    public boolean isContestantWinnerPresent() {
        return false;
    }

    /**
     * Maps each contestant object in the server array to a ContestantJson. Each entry needs
     * enabled, app_id, id, name, image, judge and app_order. A missing or mistyped key skips only
     * that entry, because the try covers one iteration. The result is empty, not null, before init
     * or when there are no contestants.
     */
    private List<ContestantJson> generateTECContestantsList() {
        List<ContestantJson> tecContestantsList = new ArrayList<ContestantJson>();

        if (!mInitialized)
            return tecContestantsList;

        if (mVars == null)
            return tecContestantsList;

        JSONArray tec_contestants = getContestants();

        if (tec_contestants == null || (tec_contestants != null && tec_contestants.length() == 0))
            return tecContestantsList;

        for (int i = 0; i < tec_contestants.length(); i++)
        {
            try {
                JSONObject tec_con = tec_contestants.getJSONObject(i);
                if (tec_con == null) continue;
                int tec_enabled = tec_con.getInt("enabled");

                ContestantJson tb_con = new ContestantJson();
                tb_con.data = new ContestantJson.ContestantData();
                tb_con.team = new ContestantJson.ContestantTeam();
                tb_con.songs = null;

                // app_id becomes the app-side id, while the server's own id is kept as a string in
                // data.tectonics_id.
                tb_con.id = tec_con.getInt("app_id");
                tb_con.data.tectonics_id = String.valueOf(tec_con.getInt("id"));
                tb_con.name = tec_con.getString("name");
                tb_con.image = tec_con.getString("image");

                tb_con.team.judge = tec_con.getString("judge");
                tb_con.team.category = "";
                // Mapped entries always get status O, an empty category and null songs.
                tb_con.status = "O";
                tb_con.tec_enabled = tec_enabled;
                tb_con.tec_app_order = tec_con.getInt("app_order");

                tecContestantsList.add(tb_con);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tecContestantsList;

    }

    /**
     * Returns only the server-derived list, sorted by enabled value descending and by app_order
     * ascending within equal enabled values. For example (enabled 1, order 3), (0, 0), (1, 1)
     * sorts to (1, 1), (1, 3), (0, 0).
     */
    @Override
    public List<ContestantJson> generateCompleteContestantList(ContestantJson[] pTBContestants) {

        List<ContestantJson> tecContestants = generateTECContestantsList();

        if (tecContestants != null && tecContestants.size() > 0) {
            Collections.sort(tecContestants, new Comparator<ContestantJson>() {
                @Override
                public int compare(ContestantJson obj1, ContestantJson obj2) {
                    // check the enabled flags, if same sort by app order
                    if(obj1.tec_enabled == obj2.tec_enabled){
                        boolean lessThan = obj1.tec_app_order < obj2.tec_app_order;
                        boolean sameWeight = obj1.tec_app_order == obj2.tec_app_order;

                        if (sameWeight)
                            return 0;

                        if (lessThan)
                            return -1;

                        return 1;
                    }

                    // higher enabled value comes first
                    boolean lessThan = obj1.tec_enabled < obj2.tec_enabled;

                    // Reversed result, so the smaller enabled value sorts after the larger one.
                    if (lessThan){
                        return 1;
                    }

                    return -1;
                }
            });

        }

        return tecContestants;

    }


    /**
     * Writes the current fields back into mVars before returning it, so changes made by handlers
     * and registration show through the getters below; it returns null before init. Putting a null
     * mContestants removes the contestants key, after which getContestants returns null.
     */
    public JSONObject getVotingVars() {

        if (!mInitialized) return null;

        if (mVars != null) {
            try {

                if (SharedConfig.getInstance().getSharedConfigJson().inappVotingVoteVisibleOverride)
                    mVoteVisible = true;

                mVars.put("votesLeft", mVotesLeft);
                mVars.put("resetVotesLimit", mResetVotesLimit);
                mVars.put("devicesPerId", mDevicesPerId);
                mVars.put("authenticated", mAuthenticated);
                mVars.put("voteVisible", mVoteVisible);
                mVars.put("voteOpen", mVoteOpen);
                mVars.put("liveMsg", mLiveMsg);
                mVars.put("contestants", mContestants);
                mVars.put("adsEnabled", mAdsEnabled);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        return mVars;
    }

    @Override
    public boolean isAuthenticated() {
        // This getter and the ones after it fall back to a default (false, 0, empty or null)
        // before init or when the key is missing.
        if (getVotingVars() == null) {
            return false;
        }

        boolean result = false;
        try {
            result = getVotingVars().getBoolean("authenticated");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int getVotesLeft() {
        if (getVotingVars() == null) {
            return 0;
        }
        int votesLeft = 0;
        try {
            votesLeft = getVotingVars().getInt("votesLeft");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return votesLeft;
    }

    @Override
    public int getMaxVotes(){
        if (getVotingVars() == null) {
            return 0;
        }
        int maxVotes = 0;
        try {
            maxVotes = getVotingVars().getInt("resetVotesLimit");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return maxVotes;
    }

    @Override
    public int getDevicesPerId() {
        if (getVotingVars() == null) {
            return 0;
        }
        int devicesPerId = 0;
        try {
            devicesPerId = getVotingVars().getInt("devicesPerId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devicesPerId;
    }

    @Override
    public boolean isVoteVisible() {
        if (getVotingVars() == null) {
            return false;
        }

        boolean result = false;

        try {
            result = getVotingVars().getBoolean("voteVisible");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isVoteOpen() {
        if (getVotingVars() == null) {
            return false;
        }

        boolean result = false;

        try {
            result = getVotingVars().getBoolean("voteOpen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getLiveMsg() {
        if (getVotingVars() == null) {
            return "";
        }


        String liveMsg = "";
        try {
            liveMsg = getVotingVars().getString("liveMsg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return liveMsg;
    }

    public JSONArray getContestants() {

        if (getVotingVars() == null) {
            return null;
        }

        JSONArray array = null;
        try {
            array = getVotingVars().getJSONArray("contestants");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;

    }

    @Override
    public VotingStatus getVotingStatus() {
        return mStatus;
    }

    @Override
    public VotingHistoryDB getVotingHistoryDB() {
        return mHistoryDB;
    }

    @Override
    public boolean isNewLiveMsg() {
        return mNewLiveMsgWaiting;
    }

    /**
     * True when the message differs, ignoring case, from the last one saved by setLiveMsgRead.
     */
    private boolean isNewMessage(String message) {
        String last_msg = GameUtils.getStringPref("tec_last_live_msg_read", "");
        if (!last_msg.equalsIgnoreCase(message)) {
            return true;
        }
        return false;
    }

    @Override
    public void setLiveMsgRead(String message) {
        // set and save message as 'read'
        mNewLiveMsgWaiting = false;
        // Persisting the text keeps the read state across restarts, since isNewMessage compares
        // against it.
        GameUtils.saveStringPref("tec_last_live_msg_read", message);

    }

    @Override
    public boolean isAdsEnabled() {
        return mAdsEnabled;
    }

    @Override
    public int getUnlockedVotesLeft() {
        // The result can go negative when more votes are locked than remain, e.g. 3 left with 8
        // locked gives -5.
        return mVotesLeft - mVotesLocked;
    }

    @Override
    public int getVotesLocked() {
        return mVotesLocked;
    }

    /**
     * Stores the count, persists it under the key for the current service and window, records
     * history and broadcasts. It runs on every updateFromTECVars, so each refresh adds one
     * locked-votes history entry.
     */
    @Override
    public void setNumberOfLockedVotes(int num_locked) {
        mVotesLocked = num_locked;

        // save locked votes to settings for persistence.
        GameUtils.saveIntPref(getLockedVotePrefName(mTECServiceId, mVoteId), num_locked);

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLockedVotesUpdated);
        historyItem.setLockedVotes(num_locked);

        mHistoryDB.addHistoryItem(historyItem);

        // broadcast
        for (WeakReference<CommonVotingListener> l : mListeners) {
            if (l.get() != null)
                l.get().handleLockedVotesChanged(mVotesLocked);
        }
    }


    @Override
    public boolean isInitialized() {
        return mInitialized;
    }






    /**
     * ------------------------------------------------
     * COUNTDOWN TIMERS FOR THE VOTE RESPONSES
     * TO ALLOW US TO TIME OUT THE VOTE RESPONSE
     * ---------------------------------------------------
     */

    private void startTimeoutTimer() {

        // The configured timeout only decides whether the timer starts; the timer itself counts
        // seconds and leaves the cut-off decision to listeners.
        boolean timeout_enabled = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecVoteTimeoutEnabled;
        int timeout_in_mseconds = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecVoteTimeout;
        if (timeout_enabled && timeout_in_mseconds > 0)  {
            startCountdownTimer();
        }

    }

    public void stopTimeout() {
        stopCountdownTimer();
    }


    // COUNTDOWN TIMER
    private int seconds_since_vote_sent = 0;
    private Timer mCountdownTimer;
    private TimerTask mCountdownTimerTask;
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the singleton, and ticks run there rather than on the Timer thread.
     */
    private final Handler mCountdownHandler = new Handler();
    private final Runnable mCountdownTimerTick = new Runnable()
    {
        public void run()
        {
            countdownTimerCallback();
        }
    };

    /**
     * Synchronized with startCountdownTimer so a stop cannot interleave with a restart. Removing
     * pending posts keeps a queued tick from firing after the stop.
     */
    private synchronized void stopCountdownTimer()
    {
        if (mCountdownHandler != null)
        {
            mCountdownHandler.removeCallbacks(mCountdownTimerTick);
        }

        if (mCountdownTimer != null)
        {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }

        if (mCountdownTimerTask != null)
        {
            mCountdownTimerTask.cancel();
            mCountdownTimerTask = null;
        }
    }

    private synchronized void startCountdownTimer()
    {
        // Stopping first means only one Timer and task exist at a time, so a second vote restarts
        // the count.
        stopCountdownTimer();

        if (mCountdownTimer == null)
            mCountdownTimer = new Timer();

        mCountdownTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                mCountdownHandler.post(mCountdownTimerTick);
            }
        };

        seconds_since_vote_sent = 0;
        // Zero delay with a 1000 ms period, so the first tick is posted at once and listeners see
        // 1, 2, 3 and so on, about once per second.
        mCountdownTimer.schedule(mCountdownTimerTask, 0, 1000);

    }



    /**
     * Runs on the handler's thread. Listeners get the elapsed seconds and decide when to give up;
     * handleVoteDidTimeOut is the entry point that stops the count.
     */
    private void countdownTimerCallback()
    {
        seconds_since_vote_sent++;
        for (WeakReference<CommonVotingListener> l : mListeners) {
            if (l.get() != null)
                l.get().handleVoteTimedOut(seconds_since_vote_sent);
        }

    }

    @Override
    public void handleVoteDidTimeOut(){
        // Stops the ticks and records a timed-out vote. Status is left unchanged, and a late vote
        // response still runs its callback normally.
        stopTimeout();
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesTimeout);
        historyItem.setVotes(1);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    @Override
    public void logInAppPurchaseStarted(String sku) {
        // The three purchase loggers differ only in entry type, and each stores the sku as the
        // entry text.
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPStarted);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    @Override
    public void logInAppPurchaseCompleted(String sku) {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPCompleted);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    @Override
    public void logInAppPurchaseFailed(String sku) {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPFailed);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

}
