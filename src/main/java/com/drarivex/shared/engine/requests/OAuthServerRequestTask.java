/*
 * Runs one or more OAuthServerRequests in order inside a ParallelAsyncTask and relays their
 * listener events out of doInBackground. Before each request executes, the task records the
 * request's own listener in an identity map and installs itself instead, so every callback becomes
 * a progress object passed to publishProgress; onProgressUpdate looks the original listener up by
 * request and replays the call on it. Non-null results reach a separate task listener: every
 * request but the last through an onResult progress object, the last through onPostExecute.
 */
package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.requests.OAuthServerRequest.OAuthServerRequestListener;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class OAuthServerRequestTask<Result> extends ParallelAsyncTask<OAuthServerRequest<Result>, OAuthServerRequestTask.OAuthServerRequestTaskProgress<Result>, Result>
        implements OAuthServerRequestListener<Result> {

  /**
   * Volatile because cancel() reads it from its own thread; it holds the request currently
   * executing, and the last one after the loop ends.
   */
  volatile private OAuthServerRequest<Result> mRequest;
  private WeakReference<OAuthServerRequestListener<Result>> mWrappedListener;
  /**
   * Keyed by identity, so two requests that compare equal still keep separate listeners;
   * synchronized because doInBackground writes it while onProgressUpdate reads it.
   */
  private final Map<OAuthServerRequest<Result>, WeakReference<OAuthServerRequestListener<Result>>> mWrappedListeners =
          Collections.synchronizedMap(new IdentityHashMap<OAuthServerRequest<Result>, WeakReference<OAuthServerRequestListener<Result>>>());
  private final WeakReference<OAuthServerRequestTaskListener<Result>> mListener;

  public OAuthServerRequestTask(OAuthServerRequestTaskListener<Result> listener) {
    this.mListener = new WeakReference<OAuthServerRequestTaskListener<Result>>(listener);
  }

  /**
   * Wraps the single request in a one-element array for the varargs execute; the raw array type
   * makes the call unchecked.
   */
  public void execute(OAuthServerRequest<Result> serverRequest) {
    execute(new OAuthServerRequest[] {
      serverRequest
    });
  }

  public void executeInParallel(OAuthServerRequest<Result> serverRequest) {
    executeInParallel(new OAuthServerRequest[] {
      serverRequest
    });
  }

  /**
   * The request is cancelled before the task, so a running execute sees it inactive and has its
   * connection closed; the task is then cancelled with false.
   */
  public void cancel() {
    // Cancel the request and the task off the calling thread.
    new Thread() {

      @Override
      public void run() {
        if (null != mRequest) {
          mRequest.cancel();
        }
        OAuthServerRequestTask.this.cancel(false);
      }
    }.start();
  }

  @Override
  protected Result doInBackground(OAuthServerRequest<Result>... params) {
    Result result = null;
    int size = params.length;
    for (int index = 0; index < size; index++) {
      mRequest = params[index];
      mWrappedListener = mRequest.getListener();
      // The original listener must be recorded before setListener replaces it, or onProgressUpdate
      // could not find where to forward events.
      mWrappedListeners.put(mRequest, mWrappedListener);
      mRequest.setListener(this);
      result = mRequest.execute();
      if (index < size - 1) {
        publishProgress(new OAuthServerRequestTaskProgress<Result>(mRequest, result));
      }
    }
    return result;
  }

  @Override
  protected void onProgressUpdate(OAuthServerRequestTaskProgress<Result>... values) {
    OAuthServerRequestListener<Result> wrappedListener = null;
    if (values.length > 0) {
      WeakReference<OAuthServerRequestListener<Result>> wrappedRef = mWrappedListeners.get(values[0].getServerRequest());
      wrappedListener = null != wrappedRef ? wrappedRef.get() : null;
    }
    // Once the request's own listener has been collected its events are dropped, except
    // intermediate onResult events, which go to the task listener.
    if (values.length > 0 && (null != wrappedListener || values[0].getType() == OAuthServerRequestTaskProgress.ProgressType.onResult)) {
      OAuthServerRequestTaskProgress<Result> progress = values[0];
      switch (progress.getType()) {
        case onRequestStarted:
          wrappedListener.onRequestStarted(progress.getServerRequest());
          break;
        case onError:
          wrappedListener.onError(progress.getServerRequest(), progress.getErrorType(), progress.getException());
          break;
        case onCancelled:
          wrappedListener.onCancelled(progress.getServerRequest());
          break;
        case onResult:
          // onResult needs no wrapped listener; it goes to the task listener and is dropped there
          // if the result is null.
          publishResult(progress.getServerRequest(), progress.getResult());
          break;
        case onRequestFinished:
          wrappedListener.onRequestFinished(progress.getServerRequest(), progress.getResult(), progress.isSuccess());
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void onPostExecute(Result result) {
    // mRequest is the last request run; with an empty params array both it and the result are
    // null, so nothing is published.
    publishResult(mRequest, result);
  }

  /**
   * Null results are never delivered, so the task listener hears only about non-null results.
   */
  void publishResult(OAuthServerRequest<Result> serverRequest, Result result) {
    OAuthServerRequestTaskListener<Result> listener = this.mListener.get();
    if (null != listener && null != result) {
      listener.onResult(serverRequest, result);
    }
  }

  public static interface OAuthServerRequestTaskListener<Result> {

    public void onResult(OAuthServerRequest<Result> serverRequest, Result result);
  }

  /**
   * These callbacks run inside execute on the background side and only queue a progress object;
   * the request's earlier listener is called later from onProgressUpdate.
   */
  @Override
  public void onRequestStarted(OAuthServerRequest<Result> running) {
    publishProgress(new OAuthServerRequestTaskProgress<Result>(
            OAuthServerRequestTaskProgress.ProgressType.onRequestStarted, running));
  }

  @Override
  public void onError(OAuthServerRequest<Result> serverRequest,
          OAuthServerRequestListener.ErrorType type, Exception exception) {
    publishProgress(new OAuthServerRequestTaskProgress<Result>(serverRequest, type, exception));
  }

  @Override
  public void onCancelled(OAuthServerRequest<Result> serverRequest) {
    publishProgress(new OAuthServerRequestTaskProgress<Result>(
            OAuthServerRequestTaskProgress.ProgressType.onCancelled, serverRequest));
  }

  @Override
  public void onRequestFinished(OAuthServerRequest<Result> serverRequest, Result result,
          boolean success) {
    publishProgress(new OAuthServerRequestTaskProgress<Result>(serverRequest, result, success));
  }

  /**
   * Immutable record of one relayed event; constructors fill fields the event type does not use
   * with GENERAL, null or false.
   */
  static class OAuthServerRequestTaskProgress<Result> {

    public static enum ProgressType {
      onRequestStarted, onError, onCancelled, onResult, onRequestFinished
    }
    private final ProgressType mType;
    private final OAuthServerRequest<Result> mServerRequest;
    private final OAuthServerRequestListener.ErrorType mErrorType;
    private final Exception mException;
    private final boolean mSuccess;
    private final Result mResult;

    public OAuthServerRequestTaskProgress(ProgressType type, OAuthServerRequest<Result> serverRequest) {
      this(type, serverRequest, OAuthServerRequestListener.ErrorType.GENERAL, null, false, null);
    }

    public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest, Result result) {
      this(ProgressType.onResult, serverRequest, OAuthServerRequestListener.ErrorType.GENERAL, null, false, result);
    }

    public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest, Result result,
            boolean success) {
      this(ProgressType.onRequestFinished, serverRequest, OAuthServerRequestListener.ErrorType.GENERAL, null, success,
              result);
    }

    public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest,
            OAuthServerRequestListener.ErrorType errorType, Exception exception) {
      this(ProgressType.onError, serverRequest, errorType, exception, false, null);
    }

    public OAuthServerRequestTaskProgress(ProgressType type, OAuthServerRequest<Result> serverRequest,
            OAuthServerRequestListener.ErrorType errorType,
            Exception exception, boolean success, Result result) {
      this.mType = type;
      this.mServerRequest = serverRequest;
      this.mErrorType = errorType;
      this.mException = exception;
      this.mSuccess = success;
      this.mResult = result;
    }

    public ProgressType getType() {
      return this.mType;
    }

    public OAuthServerRequest<Result> getServerRequest() {
      return this.mServerRequest;
    }

    /**
     * Error details are guarded to onError events and isSuccess to onRequestFinished, other types
     * throwing IllegalStateException; getResult is unguarded and returns null for events that
     * carry no result.
     */
    public OAuthServerRequestListener.ErrorType getErrorType() {
      assertType(ProgressType.onError);
      return this.mErrorType;
    }

    public Exception getException() {
      assertType(ProgressType.onError);
      return this.mException;
    }

    public boolean isSuccess() {
      assertType(ProgressType.onRequestFinished);
      return this.mSuccess;
    }

    public Result getResult() {
      return this.mResult;
    }

    private void assertType(ProgressType type) {
      if (!getType().equals(type)) {
        throw new IllegalStateException(
                OAuthServerRequestTaskProgress.class.getSimpleName() + " is of wrong type to access this method");
      }
    }
  }
}
