// Stand-in of the Google Play in-app billing service (the Play Store app's billing service cannot
// be had here). IabHelper calls it in place of binding to the real service. It holds a product
// for every SKU a caller asks about, with a price in the device locale's currency, and answers
// product queries from them. It answers every purchase as NOT paid (user cancelled) and keeps no
// purchases, so there is never anything owned or to consume. Nothing is sent anywhere.
// The only way to another answer is the package-private setPurchaseResponder seam, for tests.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * In-process billing service: products, queries and purchase answers.
 */
public class BillingServiceStandIn {

	/** Response codes, as found under RESPONSE_CODE. */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Only API version 3 is served. */
	public static final int API_VERSION = 3;

	public static final String ITEM_TYPE_INAPP = "inapp";

	/** Bundle keys. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Price of the first product; each product added later costs one unit more
	 * (0.99, 1.99, 2.99, ...).
	 */
	private static final BigDecimal FIRST_PRICE = new BigDecimal("0.99");

	/**
	 * Answers a purchase once the product is known to exist.
	 */
	public interface PurchaseResponder {
		/**
		 * @return a Bundle with RESPONSE_CODE and, for a paid purchase, INAPP_PURCHASE_DATA and
		 *         INAPP_DATA_SIGNATURE
		 */
		Bundle answerPurchase(String packageName, Product product, String developerPayload);
	}

	/**
	 * The user never pays: every purchase ends as cancelled.
	 */
	private static final PurchaseResponder UNPAID = new PurchaseResponder() {
		@Override
		public Bundle answerPurchase(String packageName, Product product, String developerPayload) {
			return responseBundle(RESULT_USER_CANCELED);
		}
	};

	private static BillingServiceStandIn sInstance;
	private static PurchaseResponder sResponder = UNPAID;

	/** Products by SKU, in the order they were first asked about. */
	private final Map<String, Product> mProducts = new LinkedHashMap<>();

	/**
	 * Test seam: replaces how purchases are answered. Null restores the unpaid answer.
	 */
	static synchronized void setPurchaseResponder(PurchaseResponder responder) {
		sResponder = responder != null ? responder : UNPAID;
	}

	/**
	 * Connects to the service; there is one per process.
	 */
	public static synchronized BillingServiceStandIn bind(Context context) {
		if (sInstance == null) {
			sInstance = new BillingServiceStandIn();
		}
		return sInstance;
	}

	/**
	 * @return RESULT_OK for in-app products on API version 3, RESULT_BILLING_UNAVAILABLE otherwise
	 */
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		if (apiVersion != API_VERSION || packageName == null || !ITEM_TYPE_INAPP.equals(type)) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		return RESULT_OK;
	}

	/**
	 * Details of the SKUs listed under ITEM_ID_LIST in skusBundle. A SKU not seen before becomes a
	 * product here, priced one step above the product added before it.
	 * @return RESPONSE_CODE and DETAILS_LIST (one JSON string per SKU)
	 */
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
			return responseBundle(RESULT_BILLING_UNAVAILABLE);
		}
		ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList(ITEM_ID_LIST) : null;
		if (skus == null) {
			return responseBundle(RESULT_DEVELOPER_ERROR);
		}

		ArrayList<String> details = new ArrayList<>();
		for (String sku : skus) {
			if (sku == null || sku.isEmpty()) {
				continue;
			}
			Product product = mProducts.get(sku);
			if (product == null) {
				product = new Product(sku, type, FIRST_PRICE.add(BigDecimal.valueOf(mProducts.size())), Locale.getDefault());
				mProducts.put(sku, product);
			}
			details.add(product.toJson());
		}

		Bundle bundle = responseBundle(RESULT_OK);
		bundle.putStringArrayList(DETAILS_LIST, details);
		return bundle;
	}

	/**
	 * Owned products. No purchase is ever kept, so the lists are always empty.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
			return responseBundle(RESULT_BILLING_UNAVAILABLE);
		}
		Bundle bundle = responseBundle(RESULT_OK);
		bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
		bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return bundle;
	}

	/**
	 * Runs a purchase as the purchase screen would and returns its outcome. Only products known
	 * from getSkuDetails can be bought.
	 * @return RESPONSE_CODE, RESULT_USER_CANCELED unless a test responder says otherwise
	 */
	public Bundle purchase(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Product product;
		PurchaseResponder responder;
		synchronized (this) {
			if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
				return responseBundle(RESULT_BILLING_UNAVAILABLE);
			}
			product = mProducts.get(sku);
			if (product == null) {
				return responseBundle(RESULT_ITEM_UNAVAILABLE);
			}
		}
		synchronized (BillingServiceStandIn.class) {
			responder = sResponder;
		}
		Bundle answer = responder.answerPurchase(packageName, product, developerPayload);
		return answer != null ? answer : responseBundle(RESULT_USER_CANCELED);
	}

	/**
	 * Nothing is ever owned, so there is nothing to consume.
	 */
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (apiVersion != API_VERSION || packageName == null) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle responseBundle(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, responseCode);
		return bundle;
	}

	/**
	 * A product on sale: SKU, type, title and price.
	 */
	public static class Product {
		private final String mSku;
		private final String mType;
		private final BigDecimal mPrice;
		private final String mCurrencyCode;
		private final String mFormattedPrice;

		/**
		 * The price is in the currency of the locale's country, or euros when the locale has no
		 * country with a currency.
		 */
		Product(String sku, String type, BigDecimal price, Locale locale) {
			mSku = sku;
			mType = type;
			mPrice = price;

			Currency currency;
			try {
				currency = Currency.getInstance(locale);
			} catch (IllegalArgumentException e) {
				currency = null;
			}
			if (currency == null) {
				currency = Currency.getInstance("EUR");
			}
			mCurrencyCode = currency.getCurrencyCode();

			NumberFormat format = NumberFormat.getCurrencyInstance(locale);
			format.setCurrency(currency);
			mFormattedPrice = format.format(price);
		}

		public String getSku() {
			return mSku;
		}

		public String getCurrencyCode() {
			return mCurrencyCode;
		}

		public String getFormattedPrice() {
			return mFormattedPrice;
		}

		/**
		 * The product as a DETAILS_LIST entry.
		 */
		String toJson() {
			try {
				JSONObject json = new JSONObject();
				json.put("productId", mSku);
				json.put("type", mType);
				json.put("price", mFormattedPrice);
				json.put("price_amount_micros", mPrice.movePointRight(6).longValue());
				json.put("price_currency_code", mCurrencyCode);
				json.put("title", mSku);
				json.put("description", mSku);
				return json.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
