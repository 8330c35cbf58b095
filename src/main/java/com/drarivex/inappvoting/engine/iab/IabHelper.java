package com.drarivex.inappvoting.engine.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.drarivex.shared.engine.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the in-app billing service for one activity: setup, inventory queries, the purchase
 * flow and consumption. Queries and consumption run on a worker thread; every listener is called
 * on the main thread. Purchases are accepted only if their signature verifies against the app's
 * base64-encoded public key.
 *
 * The service here is BillingServiceStandIn (the Play billing service cannot be had); it answers
 * every purchase as not paid.
 */
public class IabHelper {

	/** Billing service response codes used here. */
	public static final int BILLING_RESPONSE_RESULT_OK = BillingServiceStandIn.RESULT_OK;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = BillingServiceStandIn.RESULT_USER_CANCELED;

	/** IabHelper's own error codes. */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	public static final String ITEM_TYPE_INAPP = BillingServiceStandIn.ITEM_TYPE_INAPP;

	private static final int API_VERSION = BillingServiceStandIn.API_VERSION;

	/**
	 * Thrown when the helper is used after dispose(), before setup, or while another
	 * asynchronous operation is still running.
	 */
	public static class MyIllegalStateException extends IllegalStateException {
		private static final long serialVersionUID = 1L;

		public MyIllegalStateException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private BillingServiceStandIn mService;
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	// State of the purchase flow in progress
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param ctx             context; its package is the one billed
	 * @param base64PublicKey the app's public key, which purchase signatures are checked against
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		checkNotDisposed();
		mDebugLog = enable;
	}

	/**
	 * Connects to the billing service and checks that in-app billing is supported. The listener
	 * is told the outcome on the main thread.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) {
			throw new MyIllegalStateException("IAB helper is already set up.");
		}

		logDebug("Starting in-app billing setup.");
		mService = BillingServiceStandIn.bind(mContext);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDisposed || mService == null) {
					return;
				}
				int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				IabResult result;
				if (response == BILLING_RESPONSE_RESULT_OK) {
					mSetupDone = true;
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
				} else {
					result = new IabResult(response, "Error checking for billing v3 support.");
				}
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		});
	}

	/**
	 * Finds the owned purchases and, if querySkuDetails is set, the details of the owned SKUs and
	 * of moreSkus (may be null). The listener gets a null inventory on failure.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");

		final BillingServiceStandIn service = mService;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				int response = queryPurchases(service, inv);
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
					response = querySkuDetails(service, inv, moreSkus);
				}
				final IabResult result = response == BILLING_RESPONSE_RESULT_OK
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
						: new IabResult(response, "Error refreshing inventory (querying owned items).");
				final Inventory found = result.isSuccess() ? inv : null;

				flagEndAsync();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null) {
							listener.onQueryInventoryFinished(result, found);
						}
					}
				});
			}
		}, "IabHelper-inventory").start();
	}

	/**
	 * Starts buying sku. The outcome arrives through handleActivityResult with requestCode and is
	 * passed to the listener.
	 *
	 * @param extraData developer payload stored with the purchase
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);
		Bundle answer = mService.purchase(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = getResponseCode(answer);

		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mPurchasingItemType = ITEM_TYPE_INAPP;

		// The service's answer comes back the way the purchase screen's result would.
		final Intent data = new Intent();
		data.putExtra(BillingServiceStandIn.RESPONSE_CODE, response);
		if (answer != null) {
			data.putExtra(BillingServiceStandIn.INAPP_PURCHASE_DATA, answer.getString(BillingServiceStandIn.INAPP_PURCHASE_DATA));
			data.putExtra(BillingServiceStandIn.INAPP_DATA_SIGNATURE, answer.getString(BillingServiceStandIn.INAPP_DATA_SIGNATURE));
		}
		final int resultCode = response == BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		final int code = requestCode;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					handleActivityResult(code, resultCode, data);
				}
			}
		});
	}

	/**
	 * Finishes the purchase flow started with the same request code.
	 *
	 * @return false if requestCode is not the purchase flow's, true if it was handled here
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		flagEndAsync();

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		int responseCode = data.getIntExtra(BillingServiceStandIn.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		String purchaseData = data.getStringExtra(BillingServiceStandIn.INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(BillingServiceStandIn.INAPP_DATA_SIGNATURE);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				Log.error(IabHelper.class, "Purchase signature verification FAILED.");
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			} catch (JSONException e) {
				Log.error(IabHelper.class, "Failed to parse purchase data.");
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			logDebug("Purchase successful.");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : responseCode, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Consumes an owned purchase so it can be bought again. The listener is told on the main
	 * thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");

		final BillingServiceStandIn service = mService;
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				String token = purchase.getToken();
				if (TextUtils.isEmpty(token)) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
					result = response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
							: new IabResult(response, "Error consuming sku " + purchase.getSku());
				}
				final IabResult consumeResult = result;

				flagEndAsync();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null) {
							listener.onConsumeFinished(purchase, consumeResult);
						}
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/**
	 * Disconnects from the service. The helper can't be used afterwards, and pending results are
	 * dropped.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		mService = null;
		mPurchaseListener = null;
	}

	private int queryPurchases(BillingServiceStandIn service, Inventory inv) {
		Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = getResponseCode(ownedItems);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}

		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(BillingServiceStandIn.INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatureList = ownedItems.getStringArrayList(BillingServiceStandIn.INAPP_DATA_SIGNATURE_LIST);
		if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
			return IABHELPER_BAD_RESPONSE;
		}

		for (int i = 0; i < purchaseDataList.size(); i++) {
			String purchaseData = purchaseDataList.get(i);
			String signature = signatureList.get(i);
			if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
				Log.error(IabHelper.class, "Owned purchase signature verification FAILED.");
				return IABHELPER_VERIFICATION_FAILED;
			}
			try {
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
			} catch (JSONException e) {
				return IABHELPER_BAD_RESPONSE;
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(BillingServiceStandIn service, Inventory inv, List<String> moreSkus) {
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (sku != null && !skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		if (skuList.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(BillingServiceStandIn.ITEM_ID_LIST, skuList);
		Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCode(skuDetails);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}

		ArrayList<String> responseList = skuDetails.getStringArrayList(BillingServiceStandIn.DETAILS_LIST);
		if (responseList == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (String json : responseList) {
			try {
				inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
			} catch (JSONException e) {
				return IABHELPER_BAD_RESPONSE;
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private static int getResponseCode(Bundle b) {
		if (b == null || !b.containsKey(BillingServiceStandIn.RESPONSE_CODE)) {
			return IABHELPER_BAD_RESPONSE;
		}
		return b.getInt(BillingServiceStandIn.RESPONSE_CODE);
	}

	/**
	 * Checks that signature is a valid SHA1withRSA signature of signedData under the
	 * base64-encoded X.509 public key. Anything missing or malformed fails.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// A key or signature that does not decode, or an unknown algorithm
			Log.error(IabHelper.class, "Signature check failed: " + e.getMessage());
			return false;
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new MyIllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new MyIllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private synchronized void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new MyIllegalStateException("Can't start async operation (" + operation + ") because another async operation ("
					+ mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.debug(IabHelper.class, msg);
		}
	}
}
