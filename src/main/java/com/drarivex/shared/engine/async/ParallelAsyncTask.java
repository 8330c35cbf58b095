/*
 * Base for AsyncTask subclasses whose executeInParallel runs them on the shared thread pool
 * instead of the serial default executor.
 */
package com.drarivex.shared.engine.async;

import android.os.AsyncTask;

public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public final AsyncTask<Params, Progress, Result> executeInParallel(Params... params){
        return this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
