/*
 * Keeps one controller per process for in-app voting on a single device. It gives the device a
 * lasting id, then polls a remote state service on a Timer. Each reply is turned into a
 * VotingStatus, flags for visibility, openness and authentication, a voted-for list and a
 * contestant pool, and weakly held listeners are told of each change. Registration, vote and
 * report requests call back into the handle* methods, which set the status, add a
 * VotingHistoryItem to VotingHistoryDB and notify listeners. initialise must run first, since the
 * history database it creates is used by every logging path. After a free vote, a one-second
 * countdown reports elapsed seconds to listeners until the send succeeds, fails or times out.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.drarivex.inappvoting.engine.requests.TBVoteRegisterRequest;
import com.drarivex.inappvoting.engine.requests.TBVoteReportRequest;
import com.drarivex.inappvoting.engine.requests.TBVoteSendRequest;
import com.drarivex.inappvoting.engine.requests.TBVoteStateRequest;
import com.drarivex.inappvoting.engine.types.TBVoteReportJson;
import com.drarivex.inappvoting.engine.types.TBVoteStateJson;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.ContestantJson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for all four request types, so every network result comes back through the
 * handle* callbacks at the end of this class.
 */
public class VotingControllerTB implements
		  CommonVotingInterface,
	      TBVoteStateRequest.TBVoteStateListener,
	      TBVoteRegisterRequest.TBVoteRegisterListener,
	      TBVoteSendRequest.TBVoteSendListener,
	      TBVoteReportRequest.TBVoteReportListener
{

    private static VotingControllerTB sInstance = null;

    //
    // class members
    //
	

    private VotingHistoryDB mHistoryDB = null;
    /**
     * Set only in actionValuesFromServerRequest, after a poll with error 0 whose state is not one
     * of the unregistered, registering or limit-reached states. Voting and reports do nothing
     * until it is set.
     */
    private boolean mInitialized = false;
    /**
     * Cleared the first time the server reports "unregistered" and never set again, so
     * handleInitNotRegisterd fires automatically at most once per process.
     */
    private boolean mTryAutoRegister = true;
    private int mDevicesPerId = 0;
    /**
     * Recomputed from registration_state on every state update and every registration response;
     * both voteForContestant overloads return early while it is false.
     */
    private boolean mAuthenticated = false;
    private boolean mVoteVisible = false;
    private boolean mVoteOpen = false;
    private String mLiveMsg = "";
    /**
     * Last accepted contestant pool, replaced only when hasContestantPoolChanged reports a
     * difference.
     */
    private ContestantJson[] mContestants = null;

    /**
     * Held from sendReport until the success callback, which stores it as the history entry's
     * text.
     */
    private String mReportQuestion = "";

    /**
     * Persisted under the "device_id" preference and sent as the device identifier with every
     * request.
     */
    private String mAndroidId = "";
    private boolean mNewLiveMsgWaiting = false;

	public Long mDatetimeLastPing = (long) 0;
	
	/**
	 * Passed as the second argument of the first getVoteState call after a restart; the poll task
	 * clears it after that call.
	 */
	private boolean mForceFirstGetSate = false;

    /**
     * Held weakly, so registering does not keep a listener reachable. Dead entries are pruned in
     * addListener. Listeners must not call addListener or removeListener from inside a callback,
     * because the broadcast loops walk this list with for-each and a structural change would throw
     * ConcurrentModificationException.
     */
    private ArrayList <WeakReference <CommonVotingListener> > mListeners = new ArrayList <WeakReference <CommonVotingListener> >();

    private  CommonVotingInterface.VotingStatus mVotingStatus = CommonVotingInterface.VotingStatus.StatusNotInitialized;

    /**
     * Each request object gets this controller as its listener; its results arrive in the matching
     * handle* method.
     */
    private TBVoteStateRequest mVoteStateRequest = new TBVoteStateRequest(this);
    private TBVoteRegisterRequest mVoteRegisterRequest = new TBVoteRegisterRequest(this);
    private TBVoteSendRequest mVoteSendRequest = new TBVoteSendRequest(this);
    private TBVoteReportRequest mVoteReportRequest = new TBVoteReportRequest(this);   

    private Timer mPollTimer;    
    private TimerTask mPollTimerTask;

    /**
     * Created when the singleton is built, so it is bound to the Looper of the thread that first
     * calls getInstance, and countdown ticks run on that thread.
     */
    private final Handler mCountdownHandler = new Handler();
    private Timer mCountdownTimer;    
    private TimerTask mCountdownTimerTask;   
    /**
     * Reset to 0 when the countdown starts and incremented once per tick.
     */
    private int seconds_since_vote_sent = 0;
    /**
     * Latest state from a poll or a successful send; set to null after a failed poll.
     */
    private TBVoteStateJson mState = null;		

    /**
     * Contestant ids this device has voted for, kept free of duplicates by isIdInVotedForArray.
     */
    private ArrayList <Integer> mVotedForArray = new ArrayList<Integer>();

    /**
     * Posted to mCountdownHandler by the countdown TimerTask, so the tick and the listener
     * callbacks run on the handler's thread instead of the Timer thread.
     */
    private final Runnable mCountdownTimerTick = new Runnable() {
		@Override
		public void run() {
			countdownTimerCallback();
		}
	};

    /**
     * Holder idiom: the JVM builds the instance when VotingControllerTBHolder is first loaded,
     * which makes creation lazy and thread-safe without locking.
     */
    public static VotingControllerTB getInstance() {
        return VotingControllerTBHolder.sInstance;
    }

    private static class VotingControllerTBHolder {
        static VotingControllerTB sInstance = new VotingControllerTB();
    }
    


    private void cleanupListeners() {
        if (mListeners.size() == 0)
            return;

        // Walks backwards so that remove(i-1) only shifts entries that have already been checked.
        for (int i = mListeners.size(); i > 0; i--)
        {
    		WeakReference <CommonVotingListener> l = mListeners.get(i-1);

    		if (l.get() == null)
    			mListeners.remove(i-1);
        }
    }

    /**
     * Prunes collected entries, then compares referents by identity, so adding the same listener
     * twice still gives it one callback per event.
     */
    public void addListener(CommonVotingListener l) {
        cleanupListeners();
        
        for (WeakReference <CommonVotingListener> listener : mListeners){
        	if (listener.get() == l)
        		return;
        }
        

        mListeners.add(new WeakReference <CommonVotingListener>(l));
    }

    public boolean removeListener(CommonVotingListener l) {
        // listeners are held as weak references, so match on the referent
        for (int i = mListeners.size(); i > 0; i--) {
            if (mListeners.get(i-1).get() == l) {
                mListeners.remove(i-1);
                return true;
            }
        }
        return false;
    }

    public String getDeviceID() {
        return mAndroidId;
    }

    public void onPause() {
        stopPollTimer();
    }

    public void onResume() {
        startPollTimer(true);
    }

    /**
     * Until a poll sets mInitialized, every call repeats this setup: it re-reads the id, builds a
     * new VotingHistoryDB and restarts polling.
     */
    public void initialise(Context context, String service_id) {
        if (!mInitialized) {

            mAndroidId = GameUtils.getStringPref("device_id", "");

            // With no stored id, the hardwareDeviceId setting picks Settings.Secure.ANDROID_ID or
            // a generated app id. The value is saved, so later launches reuse it.
            if (mAndroidId.isEmpty()) {
                if (SharedConfig.getInstance().getSharedConfigJson().hardwareDeviceId)
                    mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                else
                    mAndroidId = Utils.generateUniqueAppID();

                GameUtils.saveStringPref("device_id", mAndroidId);
            }

            mVotingStatus = CommonVotingInterface.VotingStatus.StatusInitializing;

            mHistoryDB = new VotingHistoryDB(context);

            // Starts polling at once, because the TimerTask is scheduled with a zero initial delay
            // and then repeats every ten seconds.
            if (!mInitialized)
                startPollTimer(true);

        }
    }

    /**
     * Maps registration_state to a status, ignoring case. For example, "REGISTERED" while a vote
     * is being sent leaves StatusSendingVote in place and sets mAuthenticated true. Failed polls
     * pass "", which falls through to StatusUnknown.
     */
    private void actionValuesFromServerRequest(int error, String device_state) {

    	mAuthenticated = false;    	

		if (device_state.equalsIgnoreCase("registered")) {
			if (mVotingStatus != CommonVotingInterface.VotingStatus.StatusSendingVote)
				mVotingStatus = CommonVotingInterface.VotingStatus.StatusReady;
			mAuthenticated = true;			
		} else if (device_state.equalsIgnoreCase("unregistered")) {
			mVotingStatus = CommonVotingInterface.VotingStatus.StatusNotRegistered;
		} else if (device_state.equalsIgnoreCase("in_progress")) {
			mVotingStatus = CommonVotingInterface.VotingStatus.StatusRegistering;
		} else if (device_state.equalsIgnoreCase("limit_reached")) {
			mVotingStatus = CommonVotingInterface.VotingStatus.StatusNotRegisteredLimitReached;
		} else {
			mVotingStatus = CommonVotingInterface.VotingStatus.StatusUnknown;
		}    	
    	

        // handles the initialisation stage until the device is registered and initialised
        if ((error != 0 || !mInitialized) || !mAuthenticated) {
            if (mVotingStatus == CommonVotingInterface.VotingStatus.StatusNotRegistered) {
                // only prompt for registration once
                if (mTryAutoRegister) {
                    mTryAutoRegister = false;

					for (WeakReference <CommonVotingListener> l : mListeners)
						if (l.get() != null)
							l.get().handleInitNotRegisterd();
                }

            } else if (mVotingStatus == CommonVotingInterface.VotingStatus.StatusRegistering) {
				for (WeakReference <CommonVotingListener> l : mListeners)
					if (l.get() != null)
						l.get().handleRegisteringInProgress();
            } else if (mVotingStatus == CommonVotingInterface.VotingStatus.StatusNotRegisteredLimitReached) {
				for (WeakReference <CommonVotingListener> l : mListeners)
					if (l.get() != null)
						l.get().handleInitLimitReached();
            } else {

                // Reached for "registered", or for an unrecognised state. For example,
                // "registered" with mInitialized false sets Ready, sets mInitialized and fires
                // handleInitCompleted once; later clean polls skip this block.
                if (error == 0) {
                    mInitialized = true;

                    mVotingStatus = CommonVotingInterface.VotingStatus.StatusReady;

					for (WeakReference <CommonVotingListener> l : mListeners)
						if (l.get() != null)
							l.get().handleInitCompleted();
                } else {
                    mVotingStatus = CommonVotingInterface.VotingStatus.StatusNotInitialized;

					for (WeakReference <CommonVotingListener> l : mListeners)
						if (l.get() != null)
							l.get().handleInitFailed(error);
                }

                // One history entry per pass through this branch, so every failed poll adds an
                // InitialisationFailed record.
                VotingHistoryItem historyItem = new VotingHistoryItem();

                if (error == 0)
                    historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeInitialisationOk);
                else
                {
                    historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeInitialisationFailed);
                    historyItem.setError("iav error code: " + String.valueOf(error));
                }

                historyItem.setUser(getDeviceID());

                mHistoryDB.addHistoryItem(historyItem);

                historyItem.logItemToFlurry();

            }
        }
    }
    
    /**
     * Linear scan of the voted-for ids, used to keep that list free of duplicates.
     */
    private boolean isIdInVotedForArray(int id)
    {
    	boolean found = false;
    	
    	for(int old_id : mVotedForArray)
    	{
    		if (old_id == id) {
    			found = true;
    			break;
    		}
    	}
    	
    	return found;
    }
    
    /**
     * Runs before actionValuesFromServerRequest, so the StatusSendingVote check here still sees
     * the status from before this update. A null state leaves every field as it was.
     */
    private void extractValuesFromServerRequest (TBVoteStateJson state) {
    
    	if (state == null) return;
    	
    	// === VOTES ===
    	if (mVotingStatus != CommonVotingInterface.VotingStatus.StatusSendingVote) {
    		    		
    		mVotedForArray.clear();
    		
    		if (state.device != null) {
    	    	if (state.device.voted_for != null) {
    				if (state.device.voted_for.length > 0) {
    					// check if we have the value already and ignore if so.
    					for(int id : state.device.voted_for) {    			
        					if (!isIdInVotedForArray(id))
        						mVotedForArray.add(id);
    					}
    				}    				
    			}    			
    		}
    		
    	}
    	

		mDevicesPerId = SharedConfig.getInstance().getSharedConfigJson().votingDevicesLimit;
		
        // === VOTE VISIBLE ===
    	boolean vote_visible_changed = false;
    	
    	// The config override forces visibility on. Once mVoteVisible is true, this branch never
    	// turns it off, and listeners hear only of actual transitions.
    	if (SharedConfig.getInstance().getSharedConfigJson().getInappVotingVoteVisibleOverride()) { 
    		if (!mVoteVisible) {
            mVoteVisible = true;
            vote_visible_changed = true;
    		}
    	} else {

        if (mVoteVisible != state.voteVisible) {
            mVoteVisible = state.voteVisible;
            vote_visible_changed = true;
        }
    	}

        if (vote_visible_changed) {
			for (WeakReference <CommonVotingListener> l : mListeners)
				if (l.get() != null)
					l.get().handleBroadcastVotingVisibleStateChanged(mVoteVisible);
        }
		

        // Listeners are told only when the open flag flips, not on every poll.
        if (mVoteOpen != state.voteEnabled) {
            mVoteOpen = state.voteEnabled;

			for (WeakReference <CommonVotingListener> l : mListeners)
				if (l.get() != null)
					l.get().handleBroadcastVotingOpenStateChanged(mVoteOpen);
        }

		mLiveMsg = "";
		
		// isNewMessage compares against the last message passed to setLiveMsgRead. While they
		// differ, every state update broadcasts again until the message is marked read.
		if (isNewMessage(getLiveMsg())) {
            mNewLiveMsgWaiting = true;

			for (WeakReference <CommonVotingListener> l : mListeners)
				if (l.get() != null)
					l.get().handleBroadcastLiveMsgChanged(mLiveMsg);
        }

        // Broadcasts 0 on every state update, which matches the fixed value from getVotesLeft.
        updateVotesLeft(0);

        // When the server sends a block with null or empty items, hasContestantPoolChanged returns
        // true, so mContestants becomes null or empty and no broadcast is sent.
        if (state.contestants_block != null)
            if (hasContestantPoolChanged(state.contestants_block.items)) {
                mContestants = state.contestants_block.items;
                
                if (mContestants != null && mContestants.length > 0)
                	for (WeakReference <CommonVotingListener> l : mListeners)
        			if (l.get() != null)
        					l.get().handleBroadcastContestantsUpdated();
            }
        
        
    }

	@Override
	public void pingVoteServer() {		
	}	
	
    private void updateVotesLeft(int votes_left) {
		for (WeakReference <CommonVotingListener> l : mListeners)
			if (l.get() != null)
				l.get().handleVotesLeftChanged(votes_left);
    }

    /**
     * Purchase-backed vote. Like the free vote, it returns silently when not initialised or
     * authenticated. Unlike the two-argument overload, it starts no timeout countdown.
     */
    public void voteForContestant(int contestant_id, String contestant_name, 
                                  String iab_order_id,
                                  String iab_order_data,
                                  String iab_order_signature,
                                  String iab_currency_code) {

        if (!mInitialized || !isAuthenticated())
            return;

        // Set before the request so that polls arriving meanwhile keep this status and do not
        // rebuild mVotedForArray.
        mVotingStatus = CommonVotingInterface.VotingStatus.StatusSendingVote;

    	if (!isIdInVotedForArray(contestant_id))
    		mVotedForArray.add(contestant_id);

                VotingHistoryItem historyItem = new VotingHistoryItem();
                historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesSent);
                historyItem.setVotes(1);
                historyItem.setContestant(contestant_name);
                mHistoryDB.addHistoryItem(historyItem);
                historyItem.logItemToFlurry();            
                
       mVoteSendRequest.postSendVote(contestant_id, contestant_name, getDeviceID(), iab_order_id, iab_order_data, iab_order_signature, iab_currency_code);             
    }
    
    /**
     * Free vote: the purchase fields are sent as empty strings, and the countdown is started
     * before the request is posted.
     */
    public void voteForContestant(int contestant_id, String contestant_name) {

    	if (!mInitialized || !isAuthenticated())
            return;

        mVotingStatus = CommonVotingInterface.VotingStatus.StatusSendingVote;
   	
    	if (!isIdInVotedForArray(contestant_id))
    		mVotedForArray.add(contestant_id);
    	
            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesSent);
            historyItem.setVotes(1);
            historyItem.setContestant(contestant_name);
            mHistoryDB.addHistoryItem(historyItem);
            historyItem.logItemToFlurry();            
            
	    startTimeoutTimer();
	    
	    mVoteSendRequest.postSendVote(contestant_id, contestant_name, getDeviceID(), "", "", "", "");    	
    }

    /**
     * Fires handleInitNotRegisterd on demand, whatever mTryAutoRegister holds.
     */
    public void informListenersStartRegistration() {
		for (WeakReference <CommonVotingListener> l : mListeners)
			if (l.get() != null)
				l.get().handleInitNotRegisterd();
    }
     
    public void registerLicense(String signature, String base64_license) {

         // While a registration is in flight, or the server last reported "in_progress", another
         // call sends nothing and notifies no one.
         if (mVotingStatus != CommonVotingInterface.VotingStatus.StatusRegistering) {
              mVotingStatus = CommonVotingInterface.VotingStatus.StatusRegistering;

              mVoteRegisterRequest.postRegisterVote(base64_license, signature, getDeviceID());


			for (WeakReference <CommonVotingListener> l : mListeners)
				if (l.get() != null)
					l.get().handleRegisteringInProgress();
         }
    }

    /**
     * A failure callback passes null, so device_state stays "unknown" and the failed branch runs.
     * For example, error 401 with "denied" gives "401, denied". A success whose state is neither
     * "in_progress" nor "registered" also fails, with message "0, ".
     */
    private void processRegistrationResponse(TBVoteStateJson result, int error_code, String error_message) {
 
         String device_state = "unknown";
         
         if (result != null)
        	 if (result != null)
        		 if (result.device != null)
        			 if (result.device.registration_state != null)
        				 device_state = result.device.registration_state;

         if (result != null && device_state.equalsIgnoreCase("in_progress")) {
               mVotingStatus = CommonVotingInterface.VotingStatus.StatusRegistering;
               mAuthenticated = false;
         } else if (result != null && device_state.equalsIgnoreCase("registered")) {
             mAuthenticated = true;
             mVotingStatus = CommonVotingInterface.VotingStatus.StatusReady;

                  VotingHistoryItem historyItem = new VotingHistoryItem();
                  historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLoginOK);
                  mHistoryDB.addHistoryItem(historyItem);
                  historyItem.logItemToFlurry();

					for (WeakReference <CommonVotingListener> l : mListeners)
						if (l.get() != null)
							l.get().handleRegistrationLoginOK();
         } else {

             mVotingStatus = CommonVotingInterface.VotingStatus.StatusNotRegistered;
             mAuthenticated = false;

             String err_msg = error_code + ", " + error_message;

             VotingHistoryItem historyItem = new VotingHistoryItem();
             historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLoginFailed);
             historyItem.setError(err_msg);
             mHistoryDB.addHistoryItem(historyItem);
             historyItem.logItemToFlurry();

					for (WeakReference <CommonVotingListener> l : mListeners)
						if (l.get() != null)
							l.get().handleRegistrationLoginFailed(err_msg);
         }
    }

 	
 	



    /**
     * The status is set before parsing. If report lacks "name", "email" or "phone", getString
     * throws JSONException, nothing is posted, and StatusSendingReport stays until another path
     * changes it.
     */
    public void sendReport(JSONObject report, String question) {
        if (!mInitialized)
            return;

        mVotingStatus = CommonVotingInterface.VotingStatus.StatusSendingReport;

        // get report values
        try
        {

            String human_question = question;

            mReportQuestion = human_question;

            // With two history entries reading A and B, the body becomes question + " ---- REPORT
            // START ---- A * B *  ---- REPORT END ---- ", since each item is followed by " * ".
            String history_string = " ---- REPORT START ---- ";

            List<VotingHistoryItem> entries = mHistoryDB.getAllHistory(999);

            if (entries != null && entries.size() > 0) {
                for (VotingHistoryItem item : entries) {
                    history_string += item.getReadableText() + " * ";
                }
            }

            history_string += " ---- REPORT END ---- ";

            String name = report.getString("name");
            String email = report.getString("email");
            String phone = report.getString("phone");

            mVoteReportRequest.postSendReport(name, email, phone, human_question + history_string, "",getDeviceID());            
 
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
     
    
    /**
     * Same size, and every new contestant found by id with an equal edit_datetime (ignoring case),
     * gives false. Any other result means the caller replaces the pool.
     */
    private boolean hasContestantPoolChanged(ContestantJson[] pool) {
        // Empty or null on either side always counts as a change, as does a change in pool size.
        if (mContestants == null || mContestants.length == 0 || pool == null || pool.length == 0)
            return true;

        if (pool.length != mContestants.length)
            return true;

        for (ContestantJson contestant : pool) { // loop through new contestants
            if (hasContestantChanged(contestant)) return true;
        }

        return false;
    }
    
    /**
     * A null entry counts as unchanged. A missing old contestant, or a null edit_datetime on
     * either side, counts as changed.
     */
    private boolean hasContestantChanged(ContestantJson new_contestant) {
        boolean changed = false;

        if (new_contestant != null) {
            ContestantJson old_contestant = getContestantByID(new_contestant.id);

            if (old_contestant == null || old_contestant.edit_datetime == null || new_contestant.edit_datetime == null || !old_contestant.edit_datetime.equalsIgnoreCase(new_contestant.edit_datetime)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Returns the first contestant in the current pool whose id matches, or null when the pool is
     * empty.
     */
    private ContestantJson getContestantByID(int id) {
        if (mContestants == null || mContestants.length == 0) return null;

        for (ContestantJson json : mContestants) {
              if (json.id == id)
                  return json;
        }
        
        return null;
    }

    public boolean isContestantVotable(ContestantJson contestant) {
    	if (contestant == null) return false;
    	    	
    	return contestant.voteable;
    }

    /**
     * A null contestant counts as already voted for. Otherwise the id is looked up in the list
     * built from server state and local votes.
     */
    public boolean hasContestantBeenVotedFor(ContestantJson contestant) {
    	if (contestant == null) return true;
    	
    	for(int id : mVotedForArray) {    			
					if (id == contestant.id)
						return true;
			}
    
    	return false;
    }

        /**
         * An empty pool makes the loop run zero times and returns false. Only an entry with
         * non-null data and winner set returns true.
         */
        public boolean isContestantWinnerPresent() {
            if (mContestants == null || mContestants.length < 0) return false;

            for (ContestantJson contestant : mContestants)
                // check null on all levels before reading the winner flag
                if (contestant != null)
                    if (contestant.data != null)
                        if (contestant.data.winner == true)
                            return true;

        return false;
    }

     public boolean isAuthenticated() {
         return mAuthenticated;
     }

     /**
      * Fixed values follow: 0 votes left, 1 max, 1 unlocked, 0 locked. setNumberOfLockedVotes
      * ignores its argument.
      */
     public int getVotesLeft() {
         return 0;
     }

	public int getMaxVotes() {
         return 1;
     }

     public int getDevicesPerId() {
         return mDevicesPerId;
     }

     public boolean isVoteVisible() {
         return mVoteVisible;
     }

     public boolean isVoteOpen() {
         return mVoteOpen;
     }

     public String getLiveMsg() {
        return mLiveMsg;
     }

     public CommonVotingInterface.VotingStatus getVotingStatus() {
         return mVotingStatus;
     }

     public VotingHistoryDB getVotingHistoryDB() {
         return mHistoryDB;
     }

    public boolean isNewLiveMsg() {
        return mNewLiveMsgWaiting;
    }

	/**
	 * Compared ignoring case with the stored last-read message; with nothing stored, the default
	 * "" is used.
	 */
	private boolean isNewMessage(String message) {
		String last_msg = GameUtils.getStringPref("iav_last_live_msg_read", "");
		return !last_msg.equalsIgnoreCase(message);
	}

     /**
      * Persisting the message makes isNewMessage report it as seen on later polls and across
      * launches.
      */
     public void setLiveMsgRead(String message) {
         mNewLiveMsgWaiting = false;
		GameUtils.saveStringPref("iav_last_live_msg_read", message);
     }

     public boolean isAdsEnabled() {
         return false;
     }

     public int getUnlockedVotesLeft() {
         // there is always one vote to send.
         return 1;
     }

     public int getVotesLocked() {
         return 0;
     }
     public void setNumberOfLockedVotes(int num_locked) { }



     //
     // Poll Timer
     //
     private synchronized void stopPollTimer() {
    	 // Both are cancelled, but mPollTimer stays non-null, so polling resumes only through
    	 // startPollTimer with restart true, as onResume does.
    	 if (mPollTimer != null) mPollTimer.cancel();
    	 if (mPollTimerTask != null) mPollTimerTask.cancel();
     }

     private synchronized void startPollTimer(boolean restart) {
    	 // Ten is the period in seconds.
    	 startPollTimer(restart, 10); 
     }
     
     /**
      * delay is the repeat period in seconds (10 gives 10000 ms); the first run is immediate.
      * Without restart, an existing timer is kept as it is.
      */
     private synchronized void startPollTimer(boolean restart, int delay) {
         if (restart) stopPollTimer();

         // Set before scheduling so that the immediate first run sees it.
         mForceFirstGetSate = restart;
         
			if (mPollTimer == null || restart) {
				mPollTimer = new Timer();

				mPollTimerTask = new TimerTask() {
					@Override
					public void run() {

						// Runs on the Timer's own background thread, not on the handler's thread.
						mVoteStateRequest.getVoteState(getDeviceID(),mForceFirstGetSate);
						mForceFirstGetSate = false; // only forced on the first poll after a restart.
					}
				};

				mPollTimer.schedule(mPollTimerTask, 0, delay * 1000);
			}
     }

     /**
      * The configured timeout only has to be positive; its value does not set the countdown, which
      * ticks every second until something stops it.
      */
     private void startTimeoutTimer() {
         boolean timeout_enabled = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecVoteTimeoutEnabled;
         int timeout_in_mseconds = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecVoteTimeout;

         if (timeout_enabled && timeout_in_mseconds > 0) startCountdownTimer();
     }

     public void stopTimeout() {
         stopCountdownTimer();
     }

     /**
      * removeCallbacks drops ticks that were posted but have not run yet, so listeners get no
      * further elapsed-seconds reports after a stop.
      */
     private synchronized void stopCountdownTimer() {
         if (mCountdownHandler != null)
             mCountdownHandler.removeCallbacks(mCountdownTimerTick);

         if (mCountdownTimer != null) {
             mCountdownTimer.cancel();
             mCountdownTimer = null;
         }

         if (mCountdownTimerTask != null) {
             mCountdownTimerTask.cancel();
             mCountdownTimerTask = null;
         }

     }

     /**
      * Always restarts from zero. The first tick fires at once, so listeners see 1, 2, 3 at about
      * 0, 1 and 2 seconds.
      */
     private synchronized void startCountdownTimer() {
         stopCountdownTimer();

			if (mCountdownTimer == null) {
				mCountdownTimer = new Timer();

				mCountdownTimerTask = new TimerTask() {

					@Override
					public void run() {

						mCountdownHandler.post(mCountdownTimerTick);
					}
				};
				seconds_since_vote_sent = 0;
				mCountdownTimer.schedule(mCountdownTimerTask, 0, 1000);
			}
     }

     /**
      * Only reports the count; the controller itself applies no limit. Counting ends on send
      * success, send failure, handleVoteDidTimeOut or stopTimeout.
      */
     private void countdownTimerCallback() {
         seconds_since_vote_sent++;

				for (WeakReference <CommonVotingListener> l : mListeners)
					if (l.get() != null)
						l.get().handleVoteTimedOut(seconds_since_vote_sent);
     }
     
 	//
 	// Request callbacks
 	//
 	@Override
	public void handleVoteStateUpdated(TBVoteStateJson state) {
 		mState = state;
 		
 		String device_state = "";
 	   	if (mState != null)
	   		 if (mState.device != null)
	   			 if (mState.device.registration_state != null)
	   				 device_state = mState.device.registration_state;
 	   	
         extractValuesFromServerRequest(mState);
         
         actionValuesFromServerRequest(0, device_state); 
	}
	
	@Override
	public void handleVoteStateUpdateFailed(int error_code, String error_message) {
		// Clears the cached state and runs the state machine with the error code and an empty
		// state.
		mState = null;		
		 actionValuesFromServerRequest(error_code, "");		
	}

	@Override
	public void handleVoteRegisterPostSuccess(TBVoteStateJson result) {
		processRegistrationResponse(result, 0, "");		
	}
	
	@Override
	public void handleVoteRegisterPostFailed(int error_code, String error_message) { 
		processRegistrationResponse(null, error_code, error_message);
	}
	
	/**
	 * The status is set to Ready before handleVoteStateUpdated runs, so extraction rebuilds
	 * mVotedForArray from the returned device state instead of keeping the local list.
	 */
	@Override
	public void handleVoteSendPostSuccess(TBVoteStateJson result, int contestant_id, String contestant_name, String iab_order_id) {
		
		mVotingStatus = CommonVotingInterface.VotingStatus.StatusReady;

        stopTimeout();

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesConfirmed);
        historyItem.setVotes(1);
        historyItem.setContestant(contestant_name);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
  
			for (WeakReference <CommonVotingListener> l : mListeners)
				if (l.get() != null)
					l.get().handleVoteCompleted(contestant_name, iab_order_id);   	 
		
		// handle device state.
		handleVoteStateUpdated(result);
	}
	
	@Override
	public void handleVoteSendPostFailed(int error_code, String error_message, int contestant_id, String contestant_name, String iab_order_id) { 
		
		mVotingStatus = CommonVotingInterface.VotingStatus.StatusReady;

        stopTimeout();

        String history_msg = "";
        String err_msg;

        // Only 400 maps to "game closed"; every other code, including 0 or 401, reaches listeners
        // as "5xx". The history entry keeps the raw code and message.
        if (error_code == 400)
            err_msg = "game closed";
        else
            err_msg = "5xx";

        history_msg = error_code + ", " + error_message;

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesFailed);
        historyItem.setVotes(1);
        historyItem.setContestant(contestant_name);
        historyItem.setError(history_msg);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();   
        
			for (WeakReference <CommonVotingListener> l : mListeners)
				if (l.get() != null)
					l.get().handleVoteFailedWithMessage(err_msg, error_code, contestant_id, contestant_name, iab_order_id);  
	}
	
	@Override
	public void handleVoteReportPostSuccess(TBVoteReportJson result) {
		mVotingStatus = CommonVotingInterface.VotingStatus.StatusReady;

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeReportSent);
        historyItem.setText(mReportQuestion);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();  
        
			for (WeakReference <CommonVotingListener> l : mListeners)
				if (l.get() != null)
					l.get().handleReportCompleted();   	 		
	}
	
	/**
	 * Listeners always receive the fixed message and code 201; the server's code and message are
	 * not passed on.
	 */
	@Override
	public void handleVoteReportPostFailed(int error_code, String error_message) {
		mVotingStatus = CommonVotingInterface.VotingStatus.StatusReady;

        String err_msg = "report failed";

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeReportSentFailed);
        historyItem.setError(err_msg);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
        
			for (WeakReference <CommonVotingListener> l : mListeners)
				if (l.get() != null)
					l.get().handleReportFailed(err_msg, 201);    	 		
	}
	 
    /**
     * Stops the countdown and records a timeout without a contestant; listeners are not notified
     * and the status is left as it is.
     */
    @Override
    public void handleVoteDidTimeOut() {
    	stopTimeout();

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesTimeout);
        historyItem.setVotes(1);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }
	

 

    /**
     * Each purchase log needs initialise to have created mHistoryDB first.
     */
    public void logInAppPurchaseStarted(String sku) {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPStarted);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    public void logInAppPurchaseCompleted(String sku) {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPCompleted);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    public void logInAppPurchaseFailed(String sku) {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPFailed);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

	@Override
	public boolean isInitialized() { return mInitialized; }

/**
 * Ignores its parameter and sorts the stored pool. Arrays.asList returns a view backed by the
 * array, so sorting reorders mContestants itself. Returns null when the pool is null or empty.
 */
@Override
public List<ContestantJson> generateCompleteContestantList(ContestantJson[] pTBContestants)
{
	ContestantJson[] contestants_local = mContestants;
		
    List<ContestantJson> convertedList = null;

    if (contestants_local != null && contestants_local.length != 0) {
             convertedList = Arrays.asList(contestants_local);
 
        Collections.sort(convertedList, new Comparator<ContestantJson >() {
             public int compare(ContestantJson obj1, ContestantJson obj2) {
                 // voteable contestants first, then by display order
                 if (obj1.voteable == obj2.voteable) {
                     if (obj1.display_order < obj2.display_order)
                         return -1;
                     else if (obj1.display_order > obj2.display_order)
                         return 1;
                     else
                         return 0;
                 }

				if (!obj1.voteable)
					return 1;

				return -1;
             }
         });
     }       
	
	return convertedList;
}
}
