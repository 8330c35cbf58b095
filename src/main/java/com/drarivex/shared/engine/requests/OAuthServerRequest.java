/*
 * Performs one HTTP request synchronously on the calling thread, optionally signing it with an
 * OAuth consumer and handing the body of a 2xx response to a parser. execute drives the sequence:
 * it reports the start, opens the connection through createConnection, checks the status and
 * parses in handleData, routing each failure type to its own error callback. An active flag set at
 * construction is shared with cancel(), which may run on another thread; execute checks it between
 * steps, and both paths close the connection through one guarded helper.
 */
package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;

public class OAuthServerRequest<Result> {
  /**
   * Held weakly so a pending request does not keep its listener reachable; every callback checks
   * for a collected listener first.
   */
  private WeakReference<OAuthServerRequestListener<Result>> mListener;
  private final CommonsHttpOAuthConsumer mConsumer;

  public Parser<Result> mParser = null;

  /**
   * True from construction until execute ends or cancel() runs; afterwards any further execute
   * fails its first check and only reports cancellation.
   */
  private boolean mIsActive = false;
  private String mUrl = "";
  private String mUUID = "";
  private Http.CacheMode mCacheMode = Http.CacheMode.DEFAULT;
  private Http.Connection mHttpConnection;
  private List<? extends NameValuePair> mPostData = null;
  private boolean mDeleteRequestMethod = false;

  public OAuthServerRequest(String url, Http.CacheMode cacheMode, CommonsHttpOAuthConsumer consumer,
          Parser<Result> parser, OAuthServerRequestListener<Result> listener) {
    setListener(listener);
    mIsActive = true;
    mParser = parser;
    mUrl = url;
    mCacheMode = cacheMode;
    this.mConsumer = consumer;
  }

  public String getUrl() {
    return mUrl;
  }

  public String getUUID() {
    return mUUID;
  }

  public void setUUID(String uuid) {
    this.mUUID = uuid;
  }

  public WeakReference<OAuthServerRequestListener<Result>> getListener() {
    return mListener;
  }

  void setListener(OAuthServerRequestListener<Result> listener) {
    this.mListener = new WeakReference<OAuthServerRequestListener<Result>>(listener);
  }

  /**
   * Returns the parsed result, or null on any handled failure or cancellation; errors go to the
   * listener instead of being thrown, except runtime exceptions, which propagate after the finally
   * block has closed the connection and sent onRequestFinished.
   */
  public Result execute() {
    Result result = null;
    try {
      // Cancellation checks throw a plain Exception, which lands in the general catch; since the
      // request is then inactive, it is only logged, and the finally block reports onCancelled.
      checkCancelled("before it started");
      handleRequestStarted();

      if (null == mUrl) {
        throw new Exception("getUrl() returned null");
      }

      List<? extends NameValuePair> postData = getPostData();

      Log.debug(this.getClass(), "Getting url: " + mUrl);

      setHttpConnection(createConnection(mUrl, postData));
      checkCancelled("after createConnection");

      int responseCode = getHttpConnection().getResponseCode();
      Log.debug(this.getClass(),
              "HTTP response: " + responseCode + " " + getHttpConnection().getResponseMessage());
      checkCancelled("after getResponseCode");
      // Any status outside 200–299, for example 304 or 404, becomes an HttpResponseException so it
      // takes the HTTP error path.
      if (responseCode < 200 || responseCode >= 300) {
        throw new HttpResponseException(responseCode,
                getHttpConnection().getResponseMessage() + ": " + mUrl);
      }
      InputStream inputStream = getHttpConnection().getInputStream();
      checkCancelled("after getInputStream, before handleData");
      result = handleData(inputStream, getHttpConnection().getEncoding());
    } catch (HttpResponseException e) {
      if (e.getStatusCode() != 200) {
        AppAnalytics.getInstance().onHandledException(e);
      }
      // The error callback is sent only while still active; a request cancelled mid-flight reports
      // onCancelled from the finally block instead.
      if (isActive()) {
        handleHttpError(e);
      } else {
        Log.error(this.getClass(), "HttpResponseException when not active", e);
      }
    } catch (Parser.ParseException e) {
      AppAnalytics.getInstance().onHandledException(e);
      if (isActive()) {
        handleParseError(e);
      } else {
        Log.error(this.getClass(), "Cancelled while parsing", e);
      }
    } catch (IOException e) {
      AppAnalytics.getInstance().onHandledException(e);
      if (isActive()) {
        handleCommsError(e);
      } else {
        Log.error(this.getClass(), "Cancelled:", e);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      AppAnalytics.getInstance().onHandledException(e);
      if (isActive()) {
        handleError(e);
      } else {
        Log.error(this.getClass(), "Cancelled", e);
      }
    } finally {
      // The connection stays open through the catch blocks so handleHttpError can still read the
      // error body; it is closed only here.
      try {
        safeCloseHttpConnection();
        // deactivate returns false when cancel() already cleared the flag, which is how a
        // cancellation during the run is detected.
        if (!deactivate()) {
          handleCancelled();
        }
      } finally {
        handleRequestFinished(result);
      }
    }
    return result;
  }

  /**
   * Creates the http connection for the given url and post data, signing it with the OAuth
   * consumer if one is set.
   * Override this method for custom connection creation.
   *
   * @param url the url to create the connection to
   * @param postData the post data, or null if none
   * @return the instance of the Http.Connection that is ready to grab the input stream
   * @throws Exception
   * @see #getPostData()
   */
  protected Http.Connection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
    // The cast requires Http.getInstance() to return HttpImpl connections, because signing needs
    // the underlying HTTP request object.
    HttpImpl.ConnectionImpl connection;
    if (this.mDeleteRequestMethod == true) {
      connection = (HttpImpl.ConnectionImpl) Http.getInstance().createDeleteConnection(url, postData, mCacheMode);
    } else {
      connection = (HttpImpl.ConnectionImpl) Http.getInstance().createConnection(url, postData, mCacheMode);
    }

    if (this.mConsumer != null) {
      mConsumer.sign(connection.getHttpRequest());
    }

    return connection;
  }

  void checkCancelled(String messagePostfix) throws Exception {
    if (!isActive()) {
      throw new Exception(messagePostfix);
    }
  }

  private synchronized Http.Connection getHttpConnection() {
    return mHttpConnection;
  }

  private synchronized void setHttpConnection(Http.Connection httpConnection) {
    this.mHttpConnection = httpConnection;
  }

  private synchronized boolean isActive() {
    return mIsActive;
  }

  /**
   * Atomic test-and-clear, so when cancel() and execute's finally race, at most one of them sees
   * true.
   */
  private synchronized boolean deactivate() {
    boolean wasActive = mIsActive;
    mIsActive = false;
    return wasActive;
  }

  /**
   * Returns true only if this call ended an active request; false if execute had already finished
   * or another cancel came first.
   */
  public boolean cancel() {
    boolean wasActive = deactivate();
    safeCloseHttpConnection();
    return wasActive;
  }

  /**
   * The field is read once, and locking on the connection keeps cancel() and execute's finally
   * from closing it at the same moment before the field is cleared.
   */
  private void safeCloseHttpConnection() {
    Http.Connection httpConnection = getHttpConnection();
    if (null != httpConnection) {
      synchronized (httpConnection) {
        httpConnection.close();
        setHttpConnection(null);
      }
    }
  }

  /**
   * Method to override in order to provide post data for the http request.
   *
   * @return a list of post data or NULL if no post data required.
   */
  protected List<? extends NameValuePair> getPostData() {
    return this.mPostData;
  }

  public void setPostData(List<? extends NameValuePair> postData) {
    this.mPostData = postData;
  }

  public void setDeleteRequestMethod(boolean deleteRequestMethod) {
    this.mDeleteRequestMethod = deleteRequestMethod;
  }

  private void handleRequestStarted() {
    Log.debug(this.getClass(), "handleRequestStarted()");
    OAuthServerRequestListener<Result> listener = this.mListener.get();
    if (null != listener) {
      listener.onRequestStarted(this);
    }
  }

  /**
   * Override this method to handle the resulting response data.
   */
  protected Result handleData(InputStream inputStream, String encoding) throws Exception {
    // With no parser the result stays null, so onRequestFinished reports success as false.
    Result result = null;
    if (null != mParser) {
      Log.debug(this.getClass(), "handleData()");
      result = mParser.parse(inputStream, encoding, false);
      Log.debug(this.getClass(), "Result: " + result);
    }

    return result;
  }

  /**
   * Runs before the finally block closes the connection, so the error body can still be drained
   * and logged; if reading fails, including when cancel() has cleared the connection, the
   * exception goes only to analytics and the listener is still notified.
   */
  void handleHttpError(HttpResponseException e) {
    Log.error(this.getClass(), "HTTP response type: " + e.getLocalizedMessage());
    try {
      Log.error(this.getClass(), "HTTP response body: ");
      Http.Connection httpConnection = getHttpConnection();
      Log.error(this.getClass(),
          Utils.drainInputStream(httpConnection.getInputStream(), httpConnection.getEncoding()));
    } catch (Exception e1) {
      AppAnalytics.getInstance().onHandledException(e1);
    }
    OAuthServerRequestListener<Result> listener = this.mListener.get();
    if (null != listener) {
      listener.onError(this, OAuthServerRequestListener.ErrorType.HTTP, e);
    }
  }

  void handleCommsError(IOException e) {
    Log.error(this.getClass(), "Comms error", e);
    OAuthServerRequestListener<Result> listener = this.mListener.get();
    if (null != listener) {
      listener.onError(this, OAuthServerRequestListener.ErrorType.COMMS, e);
    }
  }

  void handleError(Exception e) {
    Log.error(this.getClass(), "General error", e);
    OAuthServerRequestListener<Result> listener = this.mListener.get();
    if (null != listener) {
      listener.onError(this, OAuthServerRequestListener.ErrorType.GENERAL, e);
    }
  }

  void handleParseError(Parser.ParseException e) {
    Log.error(this.getClass(), "Parse error:", e);
    OAuthServerRequestListener<Result> listener = this.mListener.get();
    if (null != listener) {
      listener.onError(this, OAuthServerRequestListener.ErrorType.PARSE, e);
    }
  }

  void handleCancelled() {
    Log.debug(this.getClass(), "Cancelled");
    OAuthServerRequestListener<Result> listener = this.mListener.get();
    if (null != listener) {
      listener.onCancelled(this);
    }
  }

  /**
   * Success means only that the result is non-null, so a parser returning null counts as failure
   * even after a 2xx response.
   */
  private void handleRequestFinished(Result result) {
    Log.debug(this.getClass(), "Finished");
    boolean success = result != null;
    OAuthServerRequestListener<Result> listener = this.mListener.get();
    if (null != listener) {
      listener.onRequestFinished(this, result, success);
    }
  }

  /**
   * Callbacks for one run of execute: onRequestStarted unless already inactive, onError for a
   * failure seen while active, onCancelled if the request was deactivated before the run ended,
   * and onRequestFinished last.
   */
  public static interface OAuthServerRequestListener<Result> {

    public static enum ErrorType {
      HTTP, COMMS, PARSE, GENERAL
    }

    public void onRequestStarted(OAuthServerRequest<Result> running);

    public void onError(OAuthServerRequest<Result> serverRequest, ErrorType type, Exception exception);

    public void onCancelled(OAuthServerRequest<Result> serverRequest);

    public void onRequestFinished(OAuthServerRequest<Result> serverRequest, Result result, boolean success);
  }
}
