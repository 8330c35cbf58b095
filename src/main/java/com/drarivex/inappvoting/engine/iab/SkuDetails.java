package com.drarivex.inappvoting.engine.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product on sale, read from the JSON the billing service returns for it.
 */
public class SkuDetails {
	private final String mItemType;
	private final String mSku;
	private final String mPrice;
	private final String mCurrencyCode;
	private final String mJson;

	SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mCurrencyCode = o.optString("price_currency_code");
	}

	String getSku() {
		return mSku;
	}

	/**
	 * @return the formatted price, e.g. "€0.99"
	 */
	public String getPrice() {
		return mPrice;
	}

	/**
	 * @return the ISO 4217 code of the price's currency, e.g. "EUR"
	 */
	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	@Override
	public String toString() {
		return "SkuDetails(" + mItemType + "):" + mJson;
	}
}
