/*
 * Exposes one process-wide controller that implements CommonVotingInterface by passing each call,
 * unchanged, to one of two engine singletons, VotingControllerTB or VotingControllerTEC. The
 * choice is held in mVoteEngine and set through setupVoteEngine. voteEngine() resolves it again on
 * every forwarded call rather than keeping a reference. So an engine must be selected before any
 * forwarding method, initialise included, and a later switch sends all following calls to the
 * other engine. getInstance also publishes the singleton through sControllerInitialiser, from
 * where it can be initialised via initialiseVotingController.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;

import com.drarivex.shared.engine.VotingControllerBase;
import com.drarivex.shared.engine.VotingControllerInitialiser;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.List;

import org.json.JSONObject;

public class VotingController extends VotingControllerBase implements CommonVotingInterface,VotingControllerInitialiser  {

	/**
	 * Each call reassigns sControllerInitialiser to the same singleton before returning it.
	 */
	public static VotingController getInstance() {
		sControllerInitialiser = VotingControllerHolder.sInstance;
		return VotingControllerHolder.sInstance;
	}

	/**
	 * Passes license_key on as the service_id of initialise, so it reaches only the engine
	 * selected when this runs.
	 */
	@Override
	public void initialiseVotingController(Context context,
			String license_key) {
		this.initialise(context, license_key);
	}
	
	/**
	 * voteEngine() maps each constant except None to one engine singleton; None maps to no engine.
	 */
	public static enum VoteEngine{
		DrariVex,
		Tectonic, 
		None
	};
	
	/**
	 * Starts as None, for which voteEngine() returns null; setupVoteEngine with DrariVex or
	 * Tectonic must come before any forwarding call.
	 */
	private VoteEngine mVoteEngine = VoteEngine.None;
	
	/**
	 * Accepts any constant, None included, and takes effect on the next forwarded call because
	 * nothing is cached.
	 */
	public void setupVoteEngine(VoteEngine useVoteEngine)
	{
		mVoteEngine = useVoteEngine;
	}
	
	public VoteEngine voteEngineType()
	{
		return mVoteEngine;
	}
	
	/**
	 * Resolved per call, so the result always follows the latest setupVoteEngine.
	 */
	private CommonVotingInterface voteEngine()
	{
		CommonVotingInterface interface_ref = null;
		
		switch(mVoteEngine)
		{
		case DrariVex:
			interface_ref = VotingControllerTB.getInstance();
			break;
		case Tectonic:
			interface_ref = VotingControllerTEC.getInstance();
			break;
			
		}
		return interface_ref;
	}

	// the holder
	private static class VotingControllerHolder {
		/**
		 * Holder idiom: the JVM creates sInstance when VotingControllerHolder is first used, in
		 * getInstance, and class initialisation guarantees a single instance across threads.
		 */
		static VotingController sInstance = new VotingController();
	}

	/**
	 * Only the engine selected at call time is initialised; if the other engine is selected
	 * afterwards, later calls go to one that this call never reached.
	 */
	@Override
	public void initialise(Context context, String service_id) {
		voteEngine().initialise(context, service_id);
	}

	@Override
	public boolean isInitialized() {
		return voteEngine().isInitialized();
	}

	@Override
	public void addListener(CommonVotingListener l) {
		// The listener is registered only with the current engine; after a switch, removeListener
		// asks the newly selected engine instead.
		voteEngine().addListener(l);
	}

	@Override
	public boolean removeListener(CommonVotingListener l) {
		return voteEngine().removeListener(l);
	}

	@Override
	public void onPause() {
		voteEngine().onPause();
	}

	@Override
	public void onResume() {
		voteEngine().onResume();
	}

	@Override
	public String getDeviceID() {
		return voteEngine().getDeviceID();
	}

	@Override
	public void pingVoteServer() {
		voteEngine().pingVoteServer();
	}

	@Override
	public void informListenersStartRegistration() {
		voteEngine().informListenersStartRegistration();
	}

	@Override
	public void registerLicense(String signature, String base64_license) {
		voteEngine().registerLicense(signature, base64_license);
	}

	@Override
	public void voteForContestant(int contestant_id, String contestant_name) {
		voteEngine().voteForContestant(contestant_id, contestant_name);
	}

	/**
	 * Overload that carries the iab_ order fields; both overloads forward their arguments as
	 * given.
	 */
	@Override
	public void voteForContestant(int contestant_id, String contestant_name,
			String iab_order_id, String iab_order_data,
			String iab_order_signature, String iab_currency_code) {
		voteEngine().voteForContestant(contestant_id, contestant_name, iab_order_id, iab_order_data, iab_order_signature, iab_currency_code);	
	}

	@Override
	public void sendReport(JSONObject report, String jsonMsg) {
		voteEngine().sendReport(report, jsonMsg);
	}

	@Override
	public boolean isContestantVotable(ContestantJson contestant) {
		return voteEngine().isContestantVotable(contestant);
	}

	@Override
	public boolean hasContestantBeenVotedFor(ContestantJson contestant) {
		return voteEngine().hasContestantBeenVotedFor(contestant);
	}

	@Override
	public boolean isContestantWinnerPresent() {
		return voteEngine().isContestantWinnerPresent();
	}

	@Override
	public List<ContestantJson> generateCompleteContestantList(
			ContestantJson[] contestants) {
		return voteEngine().generateCompleteContestantList(contestants);
	}

	@Override
	public boolean isAuthenticated() {
		return voteEngine().isAuthenticated();
	}

	@Override
	public int getVotesLeft() {
		return voteEngine().getVotesLeft();
	}

	@Override
	public int getMaxVotes() {
		return voteEngine().getMaxVotes();
	}

	@Override
	public int getDevicesPerId() {
		return voteEngine().getDevicesPerId();
	}

	@Override
	public boolean isVoteVisible() {
		return voteEngine().isVoteVisible();
	}

	@Override
	public boolean isVoteOpen() {
		return voteEngine().isVoteOpen();
	}

	@Override
	public String getLiveMsg() {
		return voteEngine().getLiveMsg();
	}

	@Override
	public boolean isNewLiveMsg() {
		return voteEngine().isNewLiveMsg();
	}

	@Override
	public boolean isAdsEnabled() {
		return voteEngine().isAdsEnabled();
	}

	@Override
	public int getUnlockedVotesLeft() {
		return voteEngine().getUnlockedVotesLeft();
	}

	@Override
	public void setNumberOfLockedVotes(int num_locked) {
		voteEngine().setNumberOfLockedVotes(num_locked);
	}

	@Override
	public int getVotesLocked() {
		return voteEngine().getVotesLocked();
	}

	@Override
	public void setLiveMsgRead(String message) {
		voteEngine().setLiveMsgRead(message);
	}

	@Override
	public CommonVotingInterface.VotingStatus getVotingStatus() {
		return voteEngine().getVotingStatus();
	}

	@Override
	public VotingHistoryDB getVotingHistoryDB() {
		// Returns whatever VotingHistoryDB the selected engine supplies.
		return voteEngine().getVotingHistoryDB();
	}

	@Override
	public void handleVoteDidTimeOut() {
		voteEngine().handleVoteDidTimeOut();
	}

	@Override
	public void logInAppPurchaseStarted(String sku) {
		voteEngine().logInAppPurchaseStarted(sku);
	}

	@Override
	public void logInAppPurchaseCompleted(String sku) {
		voteEngine().logInAppPurchaseCompleted(sku);
	}

	@Override
	public void logInAppPurchaseFailed(String sku) {
		voteEngine().logInAppPurchaseFailed(sku);
	}

	
}
