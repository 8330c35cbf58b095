package com.drarivex.inappvoting.engine.iab;

/**
 * Outcome of an IabHelper operation: a response code (0 is success; the billing service's codes
 * are positive, IabHelper's own are negative) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
