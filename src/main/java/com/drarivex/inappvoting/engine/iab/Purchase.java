package com.drarivex.inappvoting.engine.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: the signed purchase JSON and its signature.
 */
public class Purchase {
	private final String mItemType;
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	/**
	 * @param itemType  product type, e.g. "inapp"
	 * @param jsonPurchaseInfo purchase JSON with orderId, productId, developerPayload and
	 *                  purchaseToken
	 * @param signature signature of jsonPurchaseInfo
	 * @throws JSONException if jsonPurchaseInfo is not a JSON object
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	/**
	 * The token a consume names the purchase by.
	 */
	String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
