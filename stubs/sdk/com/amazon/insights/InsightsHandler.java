// Stand-in of the Amazon Insights SDK (not served by any registry). Here it carries the
// answer of an asynchronous request to the callback the app sets, on the main looper. Requests
// here never fail, so only onComplete is ever called.
package com.amazon.insights;

import android.os.Handler;
import android.os.Looper;

/**
 * The pending answer of one request.
 */
public class InsightsHandler<T> {

    private InsightsCallback<T> mCallback;
    private boolean mDone;
    private T mResult;

    InsightsHandler() {
    }

    /** The callback hears the answer once, even when the answer came before it was set. */
    public synchronized void setCallback(InsightsCallback<T> callback) {
        mCallback = callback;
        deliverIfReady();
    }

    synchronized void complete(T result) {
        mResult = result;
        mDone = true;
        deliverIfReady();
    }

    private void deliverIfReady() {
        if (!mDone || mCallback == null) {
            return;
        }
        final InsightsCallback<T> callback = mCallback;
        final T result = mResult;
        mCallback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }
}
