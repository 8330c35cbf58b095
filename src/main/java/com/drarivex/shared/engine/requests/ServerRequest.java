/*
 * Performs one blocking HTTP GET or form-encoded POST and reports its progress to a weakly held
 * listener. execute drives the sequence: the started callback, createConnection, a status check,
 * then parsing through the Parser. In its finally block it closes the connection, raises
 * onCancelled if the request was already deactivated, and then raises onRequestFinished. cancel
 * may run on another thread: it clears the shared active flag and disconnects the shared
 * connection, so the next checkpoint or blocking call in execute fails. Failures are sorted by
 * exception type into HTTP, comms, parse or general callbacks, but only while the request is still
 * active.
 */
package com.drarivex.shared.engine.requests;

import android.content.Context;
import android.content.res.Resources;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * This is the most basic ServerRequest class available. It provide the following functions:
 * <ul>
 *     <li>calls onRequestStarted when it starts, and onRequestFinished when it finishes</li>
 *     <li>handles cancellation, calls the correct listener methods on cancel and disconnects http</li>
 *     <li>allows cancellation at any time</li>
 *     <li>optionally uses the HttpResponseCache</li>
 *     <li>handles post data</li>
 *     <li>attempts to calls the appropriate error handling callbacks on the listener</li>
 * </ul>
 *
 * It uses a WeakReference to the listener, so it is up to the caller to keep a reference to the listener.
 *
 */
public class ServerRequest<Result> {

    /**
     * Callbacks run on whatever thread calls execute, in the order started, then at most one of
     * error or cancelled, then finished.
     */
    public interface ServerRequestListener<Result> {

        /**
         * HTTP is used for non-2xx statuses, COMMS for IOExceptions, PARSE for
         * Parser.ParseException, and GENERAL for any other exception, such as a null URL.
         */
        enum ErrorType {
            HTTP,
            COMMS,
            PARSE,
            GENERAL
        }

        void onRequestStarted(final ServerRequest<Result> serverRequest);

        void onError(final ServerRequest<Result> serverRequest, final ErrorType errorType, final Exception exception);

        void onCancelled(final ServerRequest<Result> serverRequest);

        /**
         * hadData is true exactly when result is non-null.
         */
        void onRequestFinished(final ServerRequest<Result> serverRequest, final Result result, final boolean hadData);
    }

    /**
     * Equals 604800 seconds, one week; it is sent as Cache-Control max-age for GETs in DEFAULT
     * cache mode.
     */
    private static final int MAX_AGE = 60*60*24*7;
    /**
     * Static, so it is shared by every request; each construction with a context present
     * overwrites it, and it prefixes the User-Agent header.
     */
    private static String APP_USER_AGENT = ""; //will be overridden by "User-Agent" string from resources.

    protected Parser<Result> mParser = null;
    /**
     * Held weakly, so once the listener is collected every callback is silently skipped.
     */
    private WeakReference<ServerRequestListener<Result>> mListener;
    /**
     * Shared with cancel on another thread and accessed only through the synchronized getter and
     * setter.
     */
    private HttpURLConnection mHttpConnection;
    /**
     * Cleared once by deactivate and never set again, so a second execute fails its first
     * checkpoint and reports only onCancelled and onRequestFinished with null.
     */
    private boolean mIsActive = false;
    private String mUrl = "";
    private Http.CacheMode mCacheMode = Http.CacheMode.DEFAULT;
    private List<? extends NameValuePair> mPostData = null;

    /**
     * Constructor. All params stored as instance vars.
     *
     * @param url
     * @param cacheMode
     * @param parser
     * @param listener
     */
    public ServerRequest(String url,
                         Http.CacheMode cacheMode,
                         Parser<Result> parser,
                         ServerRequestListener<Result> listener) {

        this.setListener(listener);

        // Active from construction, so a cancel before execute returns true and makes execute
        // report cancellation.
        mIsActive = true;
        mParser = parser;
        mUrl = url;
        mCacheMode = cacheMode;

        //get the user agent string from the resources,
        //used when http requests are made
        Context context = AppContextProvider.getContext();
        // Without a context the static user agent keeps its previous value, which is the empty
        // string if no earlier request set it.
        if(context != null) {
            Resources resources = context.getResources();
            APP_USER_AGENT = resources.getString(R.string.user_agent);
        }
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns the reference itself, so ServerRequestTask can save the original listener before
     * replacing it.
     */
    public WeakReference<ServerRequestListener<Result>> getListener() {
        return mListener;
    }

    /**
     * Package-private so ServerRequestTask can put itself in place of the caller's listener.
     */
    void setListener(ServerRequestListener<Result> listener) {
        this.mListener = new WeakReference<ServerRequestListener<Result>> (listener);
    }

    /**
     * Blocks until the request completes and returns the parsed result, or null after any error,
     * cancellation or when there is no parser.
     */
    public Result execute() {
        Result result = null;

        // When the HTTP cache is in use but not installed, only onCancelled is raised: neither
        // started nor finished fires, and the request stays active.
        if(Utils.useHttpCache() && !Utils.isHttpCacheInstalled()) {
            Exception exception = new Exception("HttpResponseCache closed, cancelling request");
            Log.error(Utils.class, exception.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(exception);

            handleCancelled();
        } else {
            try{
                // A cancel before this point throws here; because the request is inactive, the
                // catch only logs it and the finally block reports onCancelled.
                checkCancelled("before it started");

                handleRequestStarted();

                // The request is still active here, so a null URL surfaces as a GENERAL error.
                if(mUrl == null)
                    throw new Exception("getUrl() returned null");

                List<? extends NameValuePair> postData = getPostData();

                Log.debug(getClass(), "Getting url: " + mUrl);
                // Storing the connection in the shared field lets cancel disconnect it while the
                // calls below are blocking.
                setHttpConnection(createConnection(mUrl, postData));
                checkCancelled("after createConnection");

                // Blocks until the response headers arrive; a disconnect from cancel makes it
                // throw, and that exception is only logged because the request is inactive by
                // then.
                int response = getHttpConnection().getResponseCode();
                String responseMessage = getHttpConnection().getResponseMessage();
                Log.debug(getClass(), "HTTP response: " + response + " " +responseMessage);

                checkCancelled("after getResponseCode");

                //only 2xx responses are treated as success
                if(response >= 200 && response < 300) {
                    InputStream inputStream = getHttpConnection().getInputStream();
                    checkCancelled("after getInputStream");

                    checkCancelled("before handleData");
                    result = handleData(inputStream, getHttpConnection().getContentEncoding());
                } else {
                    // A status such as 404 or 500 becomes an HttpResponseException that carries
                    // the code, which the catch below reports as an HTTP error.
                    throw new HttpResponseException(response, getHttpConnection().getResponseMessage());
                }
            }catch (HttpResponseException ex) {
                // This catch must stay before the IOException one: HttpResponseException extends
                // IOException and would otherwise be reported as COMMS.
                AppAnalytics.getInstance().onHandledException(ex);
                // isActive separates real failures from failures caused by cancel's disconnect,
                // which are logged and never reported as errors.
                if(isActive()) {
                    handleHttpError(ex);
                } else {
                    Log.error(getClass(), "HttpResponseException when not active", ex);
                }
            }
            catch (Parser.ParseException ex) {
                AppAnalytics.getInstance().onHandledException(ex);
                if(isActive()) {
                    handleParseError(ex);
                } else {
                    Log.error(getClass(), "Cancelled while parsing", ex);
                }
            }
            catch (IOException ex) {
                AppAnalytics.getInstance().onHandledException(ex);
                if (isActive()) {
                    handleCommsError(ex);
                } else {
                    Log.error(getClass(), "Cancelled", ex);
                }
            }
            catch (Exception ex) {
                AppAnalytics.getInstance().onHandledException(ex);
                if (isActive()) {
                    handleError(ex);
                } else {
                    Log.error(getClass(), "Cancelled", ex);
                }
            }
            finally {
                // The nested finally raises onRequestFinished even when closing or the onCancelled
                // listener throws.
                try {
                    safeCloseHttpConnection();

                    // deactivate returns false only if cancel already cleared the flag, so
                    // onCancelled is raised here only after a cancel, and a normal completion
                    // skips it.
                    if (!deactivate()) {
                        handleCancelled();
                    }
                }
                finally {
                    //This is always called even when it crashes
                    handleRequestFinished(result);
                }
            }
        }

        return result;
    }

    //Creates the connection, adds the headers, and optionally posts data.
    HttpURLConnection createConnection(String urlString, List<? extends NameValuePair> postParams) throws Exception {

        // A malformed URL throws MalformedURLException, an IOException, so it is reported as
        // COMMS.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        String userAgentProperty = System.getProperty("http.agent");
        // The header is the app's resource string, a space, and the platform's http.agent
        // property.
        conn.addRequestProperty("User-Agent", APP_USER_AGENT + " " + userAgentProperty);

        // Only GETs get cache settings; a POST sends no Cache-Control and keeps the connection's
        // default caching.
        if(postParams == null) {
            switch (mCacheMode) {
                case FORCE_DONT_USE:
                    conn.setUseCaches(false);
                    conn.addRequestProperty("Cache-Control", "no-cache");
                    break;
                // Under standard HTTP caching, only-if-cached with no stored response yields a 504
                // status, which arrives here as an HTTP error.
                case FORCE_USE:
                    conn.setUseCaches(true);
                    conn.addRequestProperty("Cache-Control", "only-if-cached");
                    break;
                case DEFAULT:
                    conn.setUseCaches(true);
                    // For example, this sends "max-age=604800".
                    conn.addRequestProperty("Cache-Control", "max-age=" + MAX_AGE);
                    break;
            }
        }

        //output has to be enabled before the connection is made
        if(postParams != null) {
            // setDoOutput must come before connect; setting it afterwards throws.
            conn.setDoOutput(true);
        }

        conn.connect();

        //writes the post data, if any
        if(postParams != null) {
            try {
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                try {
                    // The body is form-urlencoded, so the pairs name=Ann Lee and id=7 are written
                    // as "name=Ann+Lee&id=7".
                    wr.write(URLEncodedUtils.format(postParams, "UTF-8").getBytes("UTF-8"));
                    wr.flush();
                } finally {
                    wr.close();
                }
            } catch (IOException e) {
                // The connection is not yet in mHttpConnection, so execute's finally cannot close
                // it; it is disconnected here before the error is rethrown.
                conn.disconnect();
                throw e;
            }
        }

        return conn;
    }

    /**
     * Throws a plain Exception, so the general catch handles it; since the request is inactive
     * there, it is only logged.
     */
    void checkCancelled(String message) throws Exception {
        if (!isActive()) {
            throw new Exception(message);
        }
    }

    /**
     * Synchronized on this so that the connection set in execute is visible to cancel on another
     * thread.
     */
    private synchronized HttpURLConnection getHttpConnection() {
        return mHttpConnection;
    }

    private synchronized void setHttpConnection(HttpURLConnection httpConnection) {
        mHttpConnection = httpConnection;
    }

    private synchronized boolean isActive() {
        return mIsActive;
    }

    /**
     * Test-and-clear in one lock: only the first caller gets true, so either cancel or execute's
     * finally wins, never both.
     */
    private synchronized boolean deactivate() {
        boolean wasActive = mIsActive;
        mIsActive = false;
        return wasActive;
    }

    /**
     * Returns true if the request was still active, and false if it had already finished or been
     * cancelled.
     */
    public boolean cancel() {
        boolean wasActiveOnCancel = deactivate();

        // disconnecting makes any pending call in execute() fail, which is then handled as cancelled
        safeCloseHttpConnection();

        return wasActiveOnCancel;
    }

    /**
     * cancel and execute's finally can both read the same connection; locking on it serializes
     * their disconnects, and clearing the field turns later calls into no-ops.
     */
    private void safeCloseHttpConnection() {

        HttpURLConnection httpConnection = getHttpConnection();

        if (httpConnection != null) {
            synchronized (httpConnection) {
                httpConnection.disconnect();
                setHttpConnection(null);
            }
        }
    }

    //Set to null when making a Http GET request
    List<? extends NameValuePair> getPostData() {
        return mPostData;
    }

    /**
     * Must be called before execute, because execute reads the post data once, right after the
     * started callback.
     */
    public void setPostData(List<? extends NameValuePair> postData) {
        mPostData = postData;
    }

    //
    // Listener handler methods
    //
    private void handleRequestStarted() {
        Log.debug(getClass(), "handleRequestStarted()");

        ServerRequestListener<Result> listener = this.mListener.get();
        if(listener != null) {
            listener.onRequestStarted(this);
        }
    }

    /**
     * Protected so subclasses can override it; with no parser it returns null, so a 200 response
     * still reports hadData as false.
     */
    protected Result handleData(InputStream inputStream, String contentEncoding) throws Exception {
        Result result = null;

        if(mParser != null) {
            Log.debug(getClass(), "handleData()");

            result = mParser.parse(inputStream, contentEncoding, false);

            Log.debug(getClass(), "result: " + result);
        }

        return result;
    }

    //handler for non-2xx HTTP responses
    void handleHttpError(HttpResponseException e) {
        Log.error(getClass(), "handleHttpError(): " + e.getLocalizedMessage());

        try {
            Log.error(getClass(), "HTTP response body: ");
            // The error body is read only for logging; any failure here, including a connection
            // already cleared by cancel, goes to analytics and still lets the listener be
            // notified.
            HttpURLConnection connection = getHttpConnection();
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                Log.error(getClass(), Utils.drainInputStream(errorStream, connection.getContentEncoding()));
            }
        } catch (Exception f) {
            AppAnalytics.getInstance().onHandledException(f);
        }

        ServerRequestListener<Result> listener = this.mListener.get();
        if(listener != null) {
            listener.onError(this, ServerRequestListener.ErrorType.HTTP, e);
        }
    }

    /**
     * Called for IOExceptions that happen while the request is active, so disconnects caused by
     * cancel never reach it.
     */
    void handleCommsError(IOException e) {
        Log.error(getClass(), "Comms error", e);

        ServerRequestListener<Result> listener = this.mListener.get();
        if(listener != null) {
            listener.onError(this, ServerRequestListener.ErrorType.COMMS, e);
        }
    }

    /**
     * Also receives exceptions thrown by the parser other than ParseException, and any exception
     * raised by listener callbacks inside the try.
     */
    void handleError(Exception e) {
        Log.error(getClass(), "General error", e);

        ServerRequestListener<Result> listener = this.mListener.get();
        if(listener != null) {
            listener.onError(this, ServerRequestListener.ErrorType.GENERAL, e);
        }
    }

    /**
     * Parse failures are reported even though the connection succeeded, and the result stays null.
     */
    void handleParseError(Parser.ParseException e) {
        Log.error(getClass(), "Parse error", e);
        ServerRequestListener<Result> listener = this.mListener.get();
        if(listener != null) {
            listener.onError(this, ServerRequestListener.ErrorType.PARSE, e);
        }
    }

    /**
     * Reached from the cache-not-installed branch and from execute's finally after a cancel.
     */
    void handleCancelled() {
        Log.debug(getClass(), "Cancelled");

        ServerRequestListener<Result> listener = this.mListener.get();
        if(listener != null) {
            listener.onCancelled(this);
        }
    }

    private void handleRequestFinished(Result result) {
        Log.debug(getClass(), "Finished");

        // For example, a 200 response with no parser gives a null result, so hadData is false.
        boolean hadData = result != null;
        ServerRequestListener<Result> listener = this.mListener.get();
        if(listener != null) {
            listener.onRequestFinished(this, result, hadData);
        }
    }
}
