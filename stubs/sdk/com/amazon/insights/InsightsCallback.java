// Stand-in of the Amazon Insights SDK (not served by any registry). Here it is the
// callback the app gives for an asynchronous answer.
package com.amazon.insights;

import android.util.Log;

import com.amazon.insights.error.InsightsError;

/**
 * Hears the answer of one request.
 */
public abstract class InsightsCallback<T> {

    public abstract void onComplete(T result);

    /** Logs the error; callers that override it may call this first. */
    public void onError(InsightsError error) {
        Log.w("AmazonInsights", "Request failed: " + error.getMessage());
    }
}
