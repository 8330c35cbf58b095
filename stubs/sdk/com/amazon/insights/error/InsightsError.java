// Stand-in of the Amazon Insights SDK (not served by any registry). Here it is the error
// an InsightsCallback hears when a request fails.
package com.amazon.insights.error;

/**
 * Why a request failed.
 */
public class InsightsError {

    private final String mMessage;

    public InsightsError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
