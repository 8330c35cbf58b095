/*
 * Runs ServerRequests on a ParallelAsyncTask and relays their callbacks away from the background
 * thread. doInBackground executes each request in turn after swapping its listener for the task
 * itself. Every callback is wrapped in a ServerRequestTaskProgress and published, and
 * onProgressUpdate replays it to the request's saved original listener. Results go to a separate,
 * weakly held task listener: results of all but the last request arrive as onResult progress, the
 * last one through onPostExecute, and null results are never delivered. cancel runs on a new
 * thread, so the disconnect happens off the caller's thread.
 */
package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.async.ParallelAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class ServerRequestTask<Result> extends ParallelAsyncTask<ServerRequest<Result>, ServerRequestTask.ServerRequestTaskProgress<Result>, Result> implements ServerRequest.ServerRequestListener<Result> {

    /**
     * Held weakly, so if the caller drops its listener, results are discarded.
     */
    private final WeakReference<ServerRequestTaskListener<Result>> mListener;
    /**
     * Volatile because cancel's thread reads the request that doInBackground is currently running.
     */
    private volatile ServerRequest<Result> mRequest;
    /**
     * Holds only the most recent request's listener; onProgressUpdate uses the map below.
     */
    private WeakReference<ServerRequest.ServerRequestListener<Result>> mWrappedListener;
    /**
     * Keyed by object identity and synchronized, because doInBackground writes it on the
     * background thread and onProgressUpdate reads it on the delivery thread.
     */
    private final Map<ServerRequest<Result>, WeakReference<ServerRequest.ServerRequestListener<Result>>> mWrappedListeners =
            Collections.synchronizedMap(new IdentityHashMap<ServerRequest<Result>, WeakReference<ServerRequest.ServerRequestListener<Result>>>());

    public static interface ServerRequestTaskListener<Result> {
        void onResult(ServerRequest<Result> serverRequest, final Result result);
    }

    public ServerRequestTask(final ServerRequestTaskListener<Result> listener) {
        super();
        mListener = new WeakReference<ServerRequestTaskListener<Result>>(listener);
    }

    /**
     * Wraps the single request in an array for the varargs execute.
     */
    public void execute(ServerRequest<Result>serverRequest) {
        execute(new ServerRequest[]{serverRequest});
    }

    public void executeInParallel(ServerRequest<Result>serverRequest) {
        executeInParallel(new ServerRequest[]{serverRequest});
    }

    public void cancel() {
        // The request's cancel disconnects the HTTP connection; the new thread keeps that off the
        // caller's thread, and cancel(false) then cancels the task without interrupting it.
        new Thread(){
            public void run() {
                // Only the request currently running is cancelled.
                if (mRequest != null) {
                    mRequest.cancel();
                }
                cancel(false);
            }
        }.start();
    }

    /**
     * Returns the result of the last request, so the value of each earlier request reaches the
     * caller only through progress.
     */
    @Override
    protected Result doInBackground(ServerRequest<Result>... params) {
        Result result = null;

        final int count = params.length;
        for (int i = 0; i < count; i++) {
            mRequest = params[i];
            // Each request's own listener is saved per request, so onProgressUpdate delivers
            // events to the listener of the request that raised them.
            mWrappedListener = mRequest.getListener();
            mWrappedListeners.put(mRequest, mWrappedListener);
            // The request now calls back into this task, so its callbacks are published rather
            // than run on the background thread.
            mRequest.setListener(this);

            result = mRequest.execute();

            // For three requests, requests 0 and 1 publish onResult here, and request 2's result
            // is returned to onPostExecute, so each non-null result is delivered once.
            final boolean fActuallyPublishResult = i < count - 1;
            if (fActuallyPublishResult) {
                publishProgress(new ServerRequestTaskProgress<Result>(mRequest, result));
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(ServerRequestTaskProgress<Result>... args) {
        // If the request's saved listener is gone, its progress events are dropped, except
        // intermediate onResult calls, which go to the task listener.
        final ServerRequest.ServerRequestListener<Result> listener = args.length > 0 ? getWrappedListener(args[0].getServerRequest()) : null;

        // The onResult case does not use the request's listener, so it runs even when that
        // listener is null.
        if (listener != null || (args.length > 0 && args[0].getType() == ServerRequestTaskProgress.ProgressType.onResult)) {
            if (args.length > 0) {
                ServerRequestTaskProgress<Result> progress = args[0];
                switch (progress.getType()) {
                    case onRequestStarted:
                        listener.onRequestStarted(progress.getServerRequest());
                        break;
                    case onError:
                        listener.onError(progress.getServerRequest(), progress.getErrorType(), progress.getException());
                        break;
                    case onCancelled:
                        listener.onCancelled(progress.getServerRequest());
                        break;
                    case onResult:
                        publishResult(progress.getServerRequest(), progress.getResult());
                        break;
                    case onRequestFinished:
                        // isSuccess carries ServerRequest's hadData flag, which is true when the
                        // result is non-null.
                        listener.onRequestFinished(progress.getServerRequest(), progress.getResult(), progress.isSuccess());
                        break;
                }
            }
        }
    }

    /**
     * Returns null if the request was never run by this task or its original listener has been
     * collected.
     */
    private ServerRequest.ServerRequestListener<Result> getWrappedListener(ServerRequest<Result> request) {
        final WeakReference<ServerRequest.ServerRequestListener<Result>> ref = mWrappedListeners.get(request);
        return ref != null ? ref.get() : null;
    }

    /**
     * Delivers the final result for the last request run; with no requests, mRequest and the
     * result are null and nothing is delivered.
     */
    @Override
    protected void onPostExecute(Result result) {
        publishResult(mRequest, result);
    }

    /**
     * Null results are filtered out, so a failed or cancelled request reaches the task listener
     * not at all, only the request's own listener.
     */
    void publishResult(ServerRequest<Result> request, Result result) {
        ServerRequestTaskListener<Result> listener = mListener.get();
        if (listener != null) {
            if (result != null) {
                listener.onResult(request, result);
            }
        }
    }

    /**
     * ServerRequest Callbacks. Publishes back to self on UI thread which calls the open ones which do the actual work.
     */

    @Override
    public void onRequestStarted(ServerRequest<Result> serverRequest) {
        // These run on the background thread inside ServerRequest.execute, which is why they
        // publish progress instead of calling listeners directly.
        publishProgress(new ServerRequestTaskProgress<Result>(ServerRequestTaskProgress.ProgressType.onRequestStarted, serverRequest));
    }

    @Override
    public void onError(ServerRequest<Result> serverRequest, ServerRequest.ServerRequestListener.ErrorType errorType, Exception exception) {
        publishProgress(new ServerRequestTaskProgress<Result>(serverRequest, errorType, exception));
    }

    @Override
    public void onCancelled(ServerRequest<Result> serverRequest) {
        publishProgress(new ServerRequestTaskProgress<Result>(ServerRequestTaskProgress.ProgressType.onCancelled, serverRequest));
    }

    @Override
    public void onRequestFinished(ServerRequest<Result> serverRequest, Result result, boolean success) {
        publishProgress(new ServerRequestTaskProgress<Result>(serverRequest, result, success));
    }

    //
    // Progress call
    //
    static class ServerRequestTaskProgress<Result> {
        /**
         * Each value matches one callback case in onProgressUpdate.
         */
        public static enum ProgressType {
            onRequestStarted,
            onError,
            onCancelled,
            onResult,
            onRequestFinished
        }

        private final ProgressType mType;
        private final ServerRequest<Result> mServerRequest;
        private final ServerRequest.ServerRequestListener.ErrorType mErrorType;
        private final Exception mException;
        private final boolean mSuccess;
        private final Result mResult;

        /**
         * Used for onRequestStarted and onCancelled; the unused fields default to GENERAL, null,
         * false and null.
         */
        public ServerRequestTaskProgress(final ProgressType type, final ServerRequest<Result> serverRequest) {
            this(type, serverRequest, ServerRequest.ServerRequestListener.ErrorType.GENERAL, null, false, null);
        }

        /**
         * Carries an intermediate result from doInBackground.
         */
        public ServerRequestTaskProgress(final ServerRequest<Result> serverRequest, final Result result) {
            this(ProgressType.onResult, serverRequest, ServerRequest.ServerRequestListener.ErrorType.GENERAL, null, false, result);
        }

        /**
         * success holds ServerRequest's hadData flag.
         */
        public ServerRequestTaskProgress(final ServerRequest<Result> serverRequest, final Result result, boolean success) {
            this(ProgressType.onRequestFinished, serverRequest, ServerRequest.ServerRequestListener.ErrorType.GENERAL, null, success, result);
        }

        public ServerRequestTaskProgress(final ServerRequest<Result> serverRequest, ServerRequest.ServerRequestListener.ErrorType errorType, final Exception exception) {
            this(ProgressType.onError, serverRequest, errorType, exception, false, null);
        }

        public ServerRequestTaskProgress(final ProgressType type, final ServerRequest<Result> serverRequest, ServerRequest.ServerRequestListener.ErrorType errorType, final Exception exception, boolean success, final Result result) {
            mType = type;
            mServerRequest = serverRequest;
            mErrorType = errorType;
            mException = exception;
            mSuccess = success;
            mResult = result;
        }

        public ProgressType getType() {
            return mType;
        }

        public ServerRequest<Result> getServerRequest() {
            return mServerRequest;
        }

        /**
         * Guarded getters throw unless the progress is of their type; getResult is unguarded and
         * returns null for types that carry no result.
         */
        public ServerRequest.ServerRequestListener.ErrorType getErrorType() {
            assertType(ProgressType.onError);
            return mErrorType;
        }

        public Exception getException() {
            assertType(ProgressType.onError);
            return mException;
        }

        public boolean isSuccess() {
            assertType(ProgressType.onRequestFinished);
            return mSuccess;
        }

        public Result getResult() {
            return mResult;
        }

        /**
         * For example, calling getException on an onCancelled progress throws
         * IllegalStateException.
         */
        private void assertType(ProgressType type) {
            if (!getType().equals(type)) {
                throw new IllegalStateException("ServerRequestTaskProgress is of wrong type to access this method");
            }
        }
    }

}
