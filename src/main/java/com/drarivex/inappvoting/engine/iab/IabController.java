/*
 * Sells vote packs through in-app billing using one shared instance returned by getInstance.
 * initiateConnection and then startSetup create the billing helper, read four product ids from
 * config and query the inventory; that query fills each option's title and price and resends any
 * purchase still owned. launchPurchase saves the chosen contestant to preferences and starts the
 * purchase flow, and a finished purchase is handed to VotingController. The two handleVotes
 * callbacks then re-query the inventory and consume an owned pack. The enabled state and progress
 * go to two optional listeners, and the activity must forward results to handleActivityResult so
 * the purchase listener runs.
 */
package com.drarivex.inappvoting.engine.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Every field below is state of the single object from getInstance, so values set while one
 * activity is attached stay visible to later callers until they are overwritten.
 */
public class IabController {
	
	/**
	 * Null before initiateConnection and after disposeOfHelper; each asynchronous callback checks
	 * it first and returns without acting when it is null.
	 */
	IabHelper mHelper;
	/**
	 * Host activity used to launch the purchase flow, show dialogs and open the preferences that
	 * the savePurchase methods write, so it must be set before a purchase can finish.
	 */
	Activity mActivity;
	static IabController mController;
	
	/**
	 * While false, complain only logs; when true it also shows a dialog on mActivity.
	 */
	boolean mAlertEnabled = false;
	
	/**
	 * Request codes that callers pass to launchPurchase; the helper matches them again inside
	 * handleActivityResult.
	 */
	public static final int RC_REQUEST_ONE = 10001;
	public static final int RC_REQUEST_TWO = 10002;
	public static final int RC_REQUEST_THREE = 10003;
	public static final int RC_REQUEST_FOUR = 10004;
	
	/**
	 * Product ids taken from config.votingOptions entries 0 to 3 in initiateConnection; while they
	 * are still null, launchPurchase(Option) does nothing.
	 */
	public String SKU_OPTION_ONE = null;
	public String SKU_OPTION_TWO = null;
	public String SKU_OPTION_THREE = null;
	public String SKU_OPTION_FOUR = null;
	
	/**
	 * Set only by the first inventory query: true when the inventory holds a purchase for that id
	 * and the payload check passes.
	 */
	boolean optionOneOwned = false;
	boolean optionTwoOwned = false;
	boolean optionThreeOwned = false;
	boolean optionFourOwned = false;
	
	/**
	 * Display titles built by getOptionValues; they stay null until an inventory query succeeds.
	 */
	String optionOneTitle = null;
	String optionTwoTitle = null;
	String optionThreeTitle = null;
	String optionFourTitle = null;
	
	/**
	 * Localised price strings from the store's SkuDetails; each stays null if no details came back
	 * for its id.
	 */
	String optionOnePrice = null;
	String optionTwoPrice = null;
	String optionThreePrice = null;
	String optionFourPrice = null;
	
	/**
	 * Currency code of option one's details; it selects per-currency vote counts in
	 * getAppropriateVoteNumber and is sent with every vote.
	 */
	String mCurrencyCode= "";
	
	// purchase flag
	private boolean purchaseInProgress = false;
	/**
	 * True from launchPurchase until a failure, a finished consumption or any call of
	 * setVotePurchaseEnabled(true).
	 */
	public boolean isPurchaseInProgress() {
		return purchaseInProgress;
	}

	public enum Option {
		ONE,
		TWO,
		THREE,
		FOUR
	}
	
// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // Runs after the setup query: it records ownership, title and price for each option in
	    // order ONE to FOUR, then resends at most one leftover purchase.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	       Log.debug(this.getClass(),"Query inventory finished.");
	
	       // Have we been disposed of in the meantime? If so, quit.
	       if (mHelper == null) return;
	
	       // Is it a failure?
	       if (result.isFailure()) {
	          complain("Failed to query inventory: " + result);
	          return;
	       } else {
	    	   Log.debug(this.getClass(),"Query inventory was successful.");
	       }
	
	       Purchase optionOne = inventory.getPurchase(SKU_OPTION_ONE);
	       optionOneOwned = (optionOne != null && verifyDeveloperPayload(optionOne));
	       Log.debug(this.getClass(),"User " + (optionOneOwned ? "owns " : "does not own ") + SKU_OPTION_ONE);
	       getOptionValues(inventory, Option.ONE);
	       
	       Purchase optionTwo = inventory.getPurchase(SKU_OPTION_TWO);
	       optionTwoOwned = (optionTwo != null && verifyDeveloperPayload(optionTwo));
	       Log.debug(this.getClass(),"User " + (optionTwoOwned ? "owns " : "does not own ") + SKU_OPTION_TWO);
	       getOptionValues(inventory, Option.TWO);
	       
	       Purchase optionThree = inventory.getPurchase(SKU_OPTION_THREE);
	       optionThreeOwned = (optionThree != null && verifyDeveloperPayload(optionThree));
	       Log.debug(this.getClass(),"User " + (optionThreeOwned ? "owns " : "does not own ") + SKU_OPTION_THREE);
	       getOptionValues(inventory, Option.THREE);
	       
	       Purchase optionFour = inventory.getPurchase(SKU_OPTION_FOUR);
	       optionFourOwned = (optionFour != null && verifyDeveloperPayload(optionFour));
	       Log.debug(this.getClass(),"User " + (optionFourOwned ? "owns " : "does not own ") + SKU_OPTION_FOUR);
	       getOptionValues(inventory, Option.FOUR);
	       
	       // Buying stays disabled while a leftover purchase is resent; it is re-enabled at once
	       // only when no option is owned.
	       setVotePurchaseEnabled(false);
	       
	       // Only the first owned option in order ONE to FOUR is resent here; its outcome returns
	       // through handleVotesSentToDrarivex or handleVotesNotSentToDrarivex.
	       if (optionOneOwned) {
	    	   sendVotesToDrarivex(Option.ONE, optionOne.getOrderId(), optionOne.getOriginalJson(), optionOne.getSignature());
	       } else if (optionTwoOwned) {
	    	   sendVotesToDrarivex(Option.TWO, optionTwo.getOrderId(), optionTwo.getOriginalJson(), optionTwo.getSignature());
	       } else if (optionThreeOwned) {
	    	   sendVotesToDrarivex(Option.THREE, optionThree.getOrderId(), optionThree.getOriginalJson(), optionThree.getSignature());
	       } else if (optionFourOwned) {
	    	   sendVotesToDrarivex(Option.FOUR, optionFour.getOrderId(), optionFour.getOriginalJson(), optionFour.getSignature());
	       } else {
	    	   setVotePurchaseEnabled(true);
	       }
	       
	       Log.debug(this.getClass(),"Initial inventory query finished");
	    }
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Called by the helper once handleActivityResult passes on the purchase activity's result.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.debug(this.getClass(),"Purchase finished: " + result + ", purchase: " + purchase);
			
			if(mHelper == null) {
				return;
			}

			// Both early exits clear the in-progress flag and re-enable buying so the user can try
			// again.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				purchaseInProgress = false;
				setVotePurchaseEnabled(true);
				return;
			}
			
			if(!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				purchaseInProgress = false;
				setVotePurchaseEnabled(true);
				return;
			}
			
			if(purchase != null){
				//log operation via VotingController
				VotingController.getInstance().logInAppPurchaseStarted(purchase.getSku());
			}
			
			Log.debug(this.getClass(), "Purchase successful.");
			
			// The order is recorded in preferences before the vote upload starts, so a pending
			// order id is kept on disk during the upload; onVoteSuccess removes it.
			savePurchaseMadeButNotSent(true, purchase.getOrderId());
			savePurchaseConsumed(false, purchase.getOrderId());
			
			// Maps the returned product id back to an option; an id matching none of the four
			// leaves option null, so nothing is sent and no progress is reported.
			Option option = null;
			if (purchase.getSku().equals(SKU_OPTION_ONE)) {
				option = Option.ONE;
				Log.debug(this.getClass(),"Purchase is option one. Starting consumption.");
			} else if (purchase.getSku().equals(SKU_OPTION_TWO)) {
				option = Option.TWO;
				Log.debug(this.getClass(),"Purchase is option two. Starting consumption.");
			} else if (purchase.getSku().equals(SKU_OPTION_THREE)) {
				option = Option.THREE;
				Log.debug(this.getClass(),"Purchase is option three. Starting consumption.");
			} else if (purchase.getSku().equals(SKU_OPTION_FOUR)) {
				option = Option.FOUR;
				Log.debug(this.getClass(),"Purchase is option four. Starting consumption.");
			}
			
			if(option != null){
				final String sku = purchase.getSku();
				
				sendVotesToDrarivex(option, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
				
				// STARTED is reported after the vote request is issued, with the contestant name
				// saved by launchPurchase and the vote count for this product in the current
				// currency.
				setVotePurchaseProgressState(VotePurchaseProgress.STARTED, loadSavedContestantName(), getAppropriateVoteNumber(sku));
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Reached through consumeAsync in onVoteSuccess. Success stores the consumed flag and logs
		// completion, and failure logs a failed purchase. Either way it clears the in-progress
		// flag, re-enables buying and reports COMPLETED.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.debug(this.getClass(),"Consumption finished. Purchase: " + purchase + ", result: " + result);

		    if(mHelper == null) {
		    	return;
		    }

		    if (result.isSuccess()) {
		    	savePurchaseConsumed(true, purchase.getOrderId());
		    	if(purchase != null) {
		    		VotingController.getInstance().logInAppPurchaseCompleted(purchase.getSku());
		    	}
		    }else{
		    	if(purchase != null){
		    		//log failed purchase via VotingController
		    		VotingController.getInstance().logInAppPurchaseFailed(purchase.getSku());
		    	}
		    }
		    
		    String sku = purchase.getSku();
		    
		    purchaseInProgress = false;
			
			Log.debug(this.getClass(),"OnConsumeFinishedListener success");
			
			setVotePurchaseEnabled(true);
			setVotePurchaseProgressState(VotePurchaseProgress.COMPLETED, loadSavedContestantName(), getAppropriateVoteNumber(sku));
		 }
	};
	
	/**
	 * Compares the id with the four product ids, ignoring case, in order; an id matching none
	 * gives 0. For example, an id equal to SKU_OPTION_THREE returns pack 3's count for
	 * mCurrencyCode.
	 */
	private int getAppropriateVoteNumber(String sku) {
		int result = 0;
		
		if(sku.equalsIgnoreCase(SKU_OPTION_ONE)) {
			result = getAppropriateVoteNumber(Option.ONE);
		}else if(sku.equalsIgnoreCase(SKU_OPTION_TWO)) {
			result = getAppropriateVoteNumber(Option.TWO);
		}else if(sku.equalsIgnoreCase(SKU_OPTION_THREE)) {
			result = getAppropriateVoteNumber(Option.THREE);
		}else if(sku.equalsIgnoreCase(SKU_OPTION_FOUR)) {
			result = getAppropriateVoteNumber(Option.FOUR);
		}
		
		return result;
	}
	
	/**
	 * Fills one option's title and price. A count of -1 (no pack configured) gives the plural text
	 * with "%d" replaced by "?"; a count of 1 uses the singular format; any other count uses the
	 * plural format. For example, a plural text "Send %d votes" with 5 gives "Send 5 votes".
	 */
	private void getOptionValues(Inventory inventory, Option option) {
		SkuDetails skuDetails;
		
		ConfigJson config = Config.getInstance().getConfigJson();
		StringsConfig.getInstance().getJson();
		
		switch(option) {
			case ONE :
				skuDetails = inventory.getSkuDetails(SKU_OPTION_ONE);
				if (skuDetails != null) {
					// Only option one sets mCurrencyCode. The inventory listener handles ONE
					// first, so the counts for options two to four use the same currency.
					mCurrencyCode = skuDetails.getCurrencyCode();
				}
				int availableVoteNumber = getAppropriateVoteNumber(Option.ONE);
				if (availableVoteNumber == -1) {
					optionOneTitle = config.votingSendTextPlural.replace("%d", "?");
				} else {
					if (availableVoteNumber == 1) {
						optionOneTitle = String.format(config.votingSendText, availableVoteNumber);
					} else {
						optionOneTitle = String.format(config.votingSendTextPlural, availableVoteNumber);
					}
				}

				// A missing details entry keeps the price from an earlier query, or null.
				if (skuDetails != null) {
					optionOnePrice = skuDetails.getPrice();
				}
				break;
			case TWO :
				skuDetails = inventory.getSkuDetails(SKU_OPTION_TWO);
				availableVoteNumber = getAppropriateVoteNumber(Option.TWO);
				if (availableVoteNumber == -1) {
					optionTwoTitle = config.votingSendTextPlural.replace("%d", "?");
				} else {
					if (availableVoteNumber == 1) {
						optionTwoTitle = String.format(config.votingSendText, availableVoteNumber);
					} else {	
						optionTwoTitle = String.format(config.votingSendTextPlural, availableVoteNumber);
					}
				}
				
				if (skuDetails != null) {
					optionTwoPrice = skuDetails.getPrice();
				}
				break;
			case THREE :
				skuDetails = inventory.getSkuDetails(SKU_OPTION_THREE);
				availableVoteNumber = getAppropriateVoteNumber(Option.THREE);
				if (availableVoteNumber == -1) {
					optionThreeTitle = config.votingSendTextPlural.replace("%d", "?");
				} else {
					if (availableVoteNumber == 1) {
						optionThreeTitle = String.format(config.votingSendText, availableVoteNumber);
					} else {
						optionThreeTitle = String.format(config.votingSendTextPlural, availableVoteNumber);
					}
				}
				
				if (skuDetails != null) {
					optionThreePrice = skuDetails.getPrice();
				}
				break;
			case FOUR :
				skuDetails = inventory.getSkuDetails(SKU_OPTION_FOUR);
				availableVoteNumber = getAppropriateVoteNumber(Option.FOUR);
				if (availableVoteNumber == -1) {
					optionFourTitle = config.votingSendTextPlural.replace("%d", "?");
				} else {
					if (availableVoteNumber == 1) {
						optionFourTitle = String.format(config.votingSendText, availableVoteNumber);
					} else {
						optionFourTitle = String.format(config.votingSendTextPlural, availableVoteNumber);
					}
				}
				if (skuDetails != null) {
					optionFourPrice = skuDetails.getPrice();
				}
				break;
		}
	}	
	
	/**
	 * Takes the config pack for the option and returns the value of the first entry whose name
	 * matches mCurrencyCode, ignoring case. With no match it returns the pack's last entry, and -1
	 * when the pack is null or empty. For example, with entries EUR=10 and USD=12, "eur" gives 10
	 * and "GBP" gives 12.
	 */
	private int getAppropriateVoteNumber(Option option) {
		ConfigJson config = Config.getInstance().getConfigJson();
		ConfigJson.Country[] votePack = null;
		
		switch(option) {
			case ONE :
				votePack = config.votingVotesLookup.votingPack1;
				break;
			case TWO : 
				votePack = config.votingVotesLookup.votingPack2;
				break;
			case THREE :
				votePack = config.votingVotesLookup.votingPack3;
				break;
			case FOUR :
				votePack = config.votingVotesLookup.votingPack4;
				break;
		}
		
		if (votePack != null) {
			for(ConfigJson.Country country : votePack){
				Log.debug(this.getClass(), "country == " + country + ", currency == " + mCurrencyCode);
				if(country.name.equalsIgnoreCase(mCurrencyCode)){
					return country.value;
				}
			}
		}
		
		// fall back to the last entry of the pack
		if (votePack != null && votePack.length > 0) {
			ConfigJson.Country country = votePack[votePack.length-1];
			return country.value;
		} else {
			return -1;
		}
		
	}
	
	/**
	 * Creates the instance on the first call; every later call returns the same object.
	 */
	public static IabController getInstance() {
		if (IabController.mController != null) {
			return IabController.mController;
		} else {
			IabController.mController = new IabController();
			return IabController.mController;
		}
	}
	
	/**
	 * Setting mHelper to null makes pending callbacks, which all check it, return without touching
	 * state.
	 */
	public void disposeOfHelper() {
		if(mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	/**
	 * Must run before startSetup. It builds the helper from the public key stored in resources and
	 * then reads the four product ids. If enableDebugLogging throws, it returns before reading the
	 * ids, so they keep their previous values. votingOptions needs at least four entries, or the
	 * indexing throws.
	 */
	public void initiateConnection(Activity activity) {
		mActivity = activity;
		
		String base64EncodedPublicKey = mActivity.getResources().getString(R.string.google_play_iab_signature);
		
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
		
		try {
			mHelper.enableDebugLogging(false);
		} catch (IabHelper.MyIllegalStateException msg) {
			Log.error(this.getClass(),"Error enableDebugLogging. Illegal disposal prior to method call. msg = " + msg.getMessage());
			msg.printStackTrace();
			return;
		}

		ConfigJson config = Config.getInstance().getConfigJson();
		SKU_OPTION_ONE = config.votingOptions[0];
		SKU_OPTION_TWO = config.votingOptions[1];
		SKU_OPTION_THREE = config.votingOptions[2];
		SKU_OPTION_FOUR = config.votingOptions[3];
	}	
	
	/**
	 * Does nothing until initiateConnection has created the helper. Setup is asynchronous; on
	 * success it queries owned items plus details for the four ids, which calls
	 * mGotInventoryListener.
	 */
	public void startSetup() {
		if (mHelper != null) {
			try {
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					public void onIabSetupFinished(IabResult result) {
						if(!result.isSuccess()) {
							complain("Problem setting up in-app billing: " + result);
						} else {
							if(mHelper != null) {
								Log.debug(this.getClass(),"Setup successful. Querying inventory.");
								
								List<String> additionalSkuList = new ArrayList<String>();
								additionalSkuList.add(SKU_OPTION_ONE);
								additionalSkuList.add(SKU_OPTION_TWO);
								additionalSkuList.add(SKU_OPTION_THREE);
								additionalSkuList.add(SKU_OPTION_FOUR);
								
								try {
									mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
								} catch (IabHelper.MyIllegalStateException msg) {
									Log.error(this.getClass(), "Error in queryInvenctoryAsync(). msg = " + msg.getMessage());
									msg.printStackTrace();
								}
							}
						}
					}
				});
			} catch(IabHelper.MyIllegalStateException msg) {
				Log.error(this.getClass(),"#$# could not startSetup(), msg = " + msg.getMessage());
				msg.printStackTrace();
			}
		}
	}	
	
	/**
	 * The contestant id and name are read back from the preferences that launchPurchase wrote, and
	 * the receipt, signature and currency code travel with them; the handle methods below are the
	 * return paths.
	 */
	public void sendVotesToDrarivex(Option option, String transactionId, String receipt, String signature) {
		VotingController.getInstance().voteForContestant(loadSavedContestantId(), loadSavedContestantName(), transactionId, receipt, signature, mCurrencyCode);
	}
	
	/**
	 * The upload succeeded, so the pending record is cleared and the purchase consumed.
	 */
	public void handleVotesSentToDrarivex(String transactionId) {
		onVoteSuccess(transactionId, false);
	}
	
	/**
	 * Even when the upload fails, the pending record is cleared and the purchase consumed; FAILED
	 * is then reported with a vote count of 0.
	 */
	public void handleVotesNotSentToDrarivex(String transactionId) {
		onVoteSuccess(transactionId, true);
		setVotePurchaseProgressState(VotePurchaseProgress.FAILED, loadSavedContestantName(), 0);
	}
	
	/**
	 * Removes the pending-order record, then re-queries owned items without details. It consumes
	 * the first owned option in order ONE to FOUR, which ends in mConsumeFinishedListener; with
	 * nothing owned it only re-enables buying.
	 */
	private void onVoteSuccess(String transactionId, final boolean alert) {
		//clear the pending purchase data
		savePurchaseMadeButNotSent(false, transactionId);
		
		//re-query inventory to see if we need to consume
		try {
			mHelper.queryInventoryAsync(true, null, new IabHelper.QueryInventoryFinishedListener(){
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			       Log.debug(this.getClass(),"Query inventory finished.");
			
			       // Have we been disposed of in the meantime? If so, quit.
			       if (mHelper == null) return;
			
			       // Is it a failure?
			       if (result.isFailure()) {
			          complain("Failed to query inventory: " + result);
			          return;
			       } else {
			    	   Log.debug(this.getClass(),"Query inventory was successful.");
			       }
			
			       Purchase optionOne = inventory.getPurchase(SKU_OPTION_ONE);
			       Purchase optionTwo = inventory.getPurchase(SKU_OPTION_TWO);
			       Purchase optionThree = inventory.getPurchase(SKU_OPTION_THREE);
			       Purchase optionFour = inventory.getPurchase(SKU_OPTION_FOUR);
			       
			       //find first available purchase to consume
			       Purchase purchaseToConsume = null;
			       if (optionOne != null) {
			    	   purchaseToConsume = optionOne;
			       } else if (optionTwo != null) {
			    	   purchaseToConsume = optionTwo;
			       } else if (optionThree != null) {
			    	   purchaseToConsume = optionThree;
			       } else if (optionFour != null) {
			    	   purchaseToConsume = optionFour;
			       }
			       
			       //consume the purchase if it exists
			       if (purchaseToConsume != null) {
			    	   try {
							mHelper.consumeAsync(purchaseToConsume, mConsumeFinishedListener);
						} catch(IabHelper.MyIllegalStateException msg) {
							Log.error(this.getClass(),"Could not consumeAsync(). msg = " + msg.getMessage());
							msg.printStackTrace();
						}
			       } else {
			    	   setVotePurchaseEnabled(true);
			       }
			    }
			});
		} catch (IabHelper.MyIllegalStateException msg) {
			Log.error(this.getClass(),"Error in queryInvenctoryAsync(). msg = " + msg.getMessage());
			msg.printStackTrace();
		}
	}
	
	/**
	 * Every error is logged; a dialog is added only when mAlertEnabled is true.
	 */
	void complain(String message) {
		Log.error(IabController.class,"**** IabController Error: " + message);
		if (mAlertEnabled) {
			alert("Error: " + message);
		}
	}
	
	/**
	 * Builds the dialog on mActivity with one neutral OK button that only closes it.
	 */
	void alert(String message) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    Log.debug(this.getClass(),"Showing alert dialog: " + message);
	    bld.create().show();
	}	

	//The developer payload is read but not checked; every purchase is accepted.
	boolean verifyDeveloperPayload(Purchase p) {
	   p.getDeveloperPayload();
	   return true;
	}
	
	/**
	 * Sets the in-progress flag and disables buying before anything else. It saves the contestant
	 * so later callbacks can read it from preferences, and passes the locale's country code as the
	 * last argument of the purchase flow. If the helper, activity or id is missing, it re-enables
	 * buying, rebuilds the connection with the current mActivity, restarts setup and logs which
	 * value was null, without retrying the purchase.
	 */
	public void launchPurchase(String sku, final int requestCode, ContestantJson info) {
		purchaseInProgress = true;
		setVotePurchaseEnabled(false);
	
		saveContestant(info);
		
		if(mHelper != null && mActivity != null && sku != null && mPurchaseFinishedListener != null) {
			try {
				mHelper.launchPurchaseFlow(mActivity, sku, requestCode, mPurchaseFinishedListener, mActivity.getResources().getConfiguration().locale.getCountry());						
			
			} catch (IabHelper.MyIllegalStateException msg) {
				Log.error(this.getClass(),"#$# could not startSetup(), msg = " + msg.getMessage());
				msg.printStackTrace();
			}
		} else {
			setVotePurchaseEnabled(true);
			
			initiateConnection(mActivity);
			
			startSetup();
			
			setVotePurchaseProgressListener(mVotePurchaseProgressListener);
			
			if(mHelper == null) Log.debug(this.getClass(),"#$# mHelper == null");
			if(mActivity == null) Log.debug(this.getClass(),"#$# mActivity == null");
			if(sku == null) Log.debug(this.getClass(),"#$# sku == null");
			if(mPurchaseFinishedListener == null) Log.debug(this.getClass(),"#$# mPurchaseFinishedListener == null");
			if(mVotePurchaseProgressListener == null) Log.debug(this.getClass(),"#$# mVotePurchaseProgressListener == null");
		}
	}

	/**
	 * With true it stores the flag and the order id; with false it removes both keys. The
	 * "orderId" key is shared with savePurchaseConsumed, so the last write wins, and a removal
	 * here also drops the id stored there. commit writes synchronously.
	 */
	private void savePurchaseMadeButNotSent(boolean inProgress, String orderId) {
		SharedPreferences.Editor spe = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
		if (inProgress) {
			spe.putBoolean("purchaseMadeButNotSent", inProgress);
			spe.putString("orderId", orderId);
			Log.debug(this.getClass(),"Saved data: purchaseMadeButNotSent : " + inProgress);
		} else {
			spe.remove("purchaseMadeButNotSent");
			spe.remove("orderId");
			Log.debug(this.getClass(),"Removed data: purchaseMadeButNotSent : " + inProgress);
		}
		spe.commit();
	}
	
	/**
	 * Always writes both keys, overwriting any order id stored by savePurchaseMadeButNotSent.
	 */
	private void savePurchaseConsumed(boolean consumed, String orderId) {
		SharedPreferences.Editor spe = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
		spe.putBoolean("purchaseConsumed", consumed);
		spe.putString("orderId", orderId);
		Log.debug(this.getClass(),"Saved data: purchaseConsumed : " + consumed);
		spe.commit();
	}
	
	/**
	 * A null contestant is stored as id -1 and an empty name, the same values the load methods
	 * below return as defaults.
	 */
	private void saveContestant(ContestantJson info) {
		if (info != null) {
			GameUtils.saveIntPref("purchaseForContestantId", info.id);
			GameUtils.saveStringPref("purchaseForContestantName", info.name);
		}else{
			GameUtils.saveIntPref("purchaseForContestantId", -1);
			GameUtils.saveStringPref("purchaseForContestantName", "");
		}
	}
	
	private int loadSavedContestantId() {
		return GameUtils.getIntPref("purchaseForContestantId", -1);
	}

	private String loadSavedContestantName() {
		return GameUtils.getStringPref("purchaseForContestantName", "");
	}
	
	/**
	 * Returns false when no helper exists or the helper did not recognise the request code, so the
	 * caller handles the result itself. Otherwise it returns true, even when the helper threw
	 * MyIllegalStateException.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean mHandled = false;
		
        if(mHelper == null) {
			// not handled, so handle it ourselves
        	return mHandled;
        }

        try {
        	if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        		return mHandled;
        	}
        	Log.debug(IabController.class, "onActivityResult handled by IABHelper.");
        } catch (IabHelper.MyIllegalStateException msg) {
    		Log.error(this.getClass(),"Error handleActivityResult. msg = " + msg.getMessage());
			msg.printStackTrace();
        }
        
        // also reported as handled when the helper threw
        mHandled = true;
        return mHandled;
	}

	/**
	 * These getters return null until an inventory query has filled the option values.
	 */
	public String getOptionOneTitle() {
		return optionOneTitle;
	}

	public String getOptionTwoTitle() {
		return optionTwoTitle;
	}

	public String getOptionThreeTitle() {
		return optionThreeTitle;
	}

	public String getOptionFourTitle() {
		return optionFourTitle;
	}

	public String getOptionOnePrice() {
		return optionOnePrice;
	}

	public String getOptionTwoPrice() {
		return optionTwoPrice;
	}

	public String getOptionThreePrice() {
		return optionThreePrice;
	}

	public String getOptionFourPrice() {
		return optionFourPrice;
	}

	/**
	 * Ignored while a purchase is in progress. It maps the option to its stored product id; before
	 * initiateConnection the id is null and the call does nothing.
	 */
	public void launchPurchase(Option option, int requestCode, ContestantJson info) {
		if(!isPurchaseInProgress()) {
			String sku = null;
			
			switch(option) {
				case ONE : 
					sku = SKU_OPTION_ONE;
					break;
				case TWO :
					sku = SKU_OPTION_TWO;
					break;
				case THREE :
					sku = SKU_OPTION_THREE;
					break;
				case FOUR :
					sku = SKU_OPTION_FOUR;
					break;
			}
			
			if (sku != null) {
				launchPurchase(sku, requestCode, info);
			}
		}
	}
	
	//=== VOTE PURCHASE INTERFACES ===
	
	public enum VotePurchaseProgress {
		/**
		 * STARTED follows the vote request, FAILED follows a failed upload, and COMPLETED follows
		 * a consumption attempt whether it succeeded or not.
		 */
		STARTED,
		FAILED,
		COMPLETED
	}
	
	/**
	 * Told the new value on every call of setVotePurchaseEnabled, even when it is unchanged.
	 */
	public interface VotePurchaseEnabledListener {
		void handleVotePurchaseEnabled(boolean enabled);
	}
	/**
	 * Gets each progress state with the saved contestant name and vote count; the count is 0 for
	 * FAILED or an unknown product id.
	 */
	public interface VotePurchaseProgressListener {
		void handleVotePurchaseProgressChanged(VotePurchaseProgress state, String contestantName, int numVotes);
	}
	
	//=== VOTE PURCHASE VARS ===
	
	private VotePurchaseEnabledListener mVotePurchaseEnabledListener;
	private VotePurchaseProgressListener mVotePurchaseProgressListener;
	/**
	 * Starts false, so buying stays disabled until an inventory query finds nothing to resend or
	 * another path re-enables it.
	 */
	private boolean votePurchaseEnabled = false;
	
	//=== VOTE PURCHASE METHODS ===
	
	private void setVotePurchaseEnabled(boolean enabled) {
		// Enabling also clears purchaseInProgress, so every path that re-enables buying also
		// unblocks launchPurchase(Option); disabling leaves the flag as it is.
		votePurchaseEnabled = enabled;
		if (enabled) {
			purchaseInProgress = false;
		}
		notifyListenerVotePurchaseEnabled();
	}
	
	public boolean isVotePurchaseEnabled() {
		return votePurchaseEnabled;
	}
	
	public void setVotePurchaseEnabledListener(VotePurchaseEnabledListener l) {
		mVotePurchaseEnabledListener = l;
	}
	
	private void notifyListenerVotePurchaseEnabled() {
		if (mVotePurchaseEnabledListener != null) {
			mVotePurchaseEnabledListener.handleVotePurchaseEnabled(votePurchaseEnabled);
		}
	}
	
	public void setVotePurchaseProgressListener(VotePurchaseProgressListener l) {
		mVotePurchaseProgressListener = l;
	}
	
	/**
	 * With no listener registered, progress updates are dropped, not queued.
	 */
	private void setVotePurchaseProgressState(VotePurchaseProgress state, String contestant_name, int num_votes) {
		if (mVotePurchaseProgressListener != null) {
			mVotePurchaseProgressListener.handleVotePurchaseProgressChanged(state, contestant_name, num_votes);
		}
	}
	
	/**
	 * Builds a purchase from a fixed JSON record with an empty signature and consumes it, ignoring
	 * the result; a JSON parse error or a helper state error is only printed.
	 */
	private void manuallyDeleteTestPurchase() {
        try {
			Purchase tempPurchase = new Purchase("inapp", "{\"packageName\":\"com.drarivex.talent.croatia\",\"orderId\":\"transactionId.android.test.purchased\",\"productId\":\"android.test.purchased\",\"developerPayload\":\"GB\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"inapp:com.drarivex.talent.croatia:android.test.purchased\"}", "");
			try {
				mHelper.consumeAsync(tempPurchase,  new IabHelper.OnConsumeFinishedListener() {
					
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						// do  nothing
					}
				});
			} catch(IabHelper.MyIllegalStateException msg) {
				msg.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
