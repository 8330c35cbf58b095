/*
 * Builds HTTP connections on Apache HttpClient for the app's Http layer. GET requests may be
 * answered from CacheManager or have their responses stored there. POST requests carry either a
 * raw JSON body or a URL-encoded form, and DELETE requests are sent bare. Each ConnectionImpl
 * wraps one request and sends it only when its response, status or body is first needed, then
 * reuses that response. All connections from one HttpImpl share its MyHttpClient, which builds its
 * thread-safe connection manager, timeouts and user agent when the client first needs them.
 */
package com.drarivex.shared.engine.http;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpImpl extends Http {
    /**
     * Static, so every construction with a context overwrites it for the whole process; it stays
     * empty when no context is available.
     */
    private static String APP_USER_AGENT = "";

    private final HttpClient mHttpClient;

    public HttpImpl() {
        Context ctx = AppContextProvider.getContext();
        if (ctx != null)
            APP_USER_AGENT = ctx.getResources().getString(R.string.user_agent);
        // The agent sent is the resource string, a space, then the system's http.agent property.
        mHttpClient = new MyHttpClient(AppContextProvider.getContext(), APP_USER_AGENT
                + " " + System.getProperty("http.agent"));
    }

    @Override
    public Connection createConnection(String url, List<? extends NameValuePair> postData,
            CacheMode mode) throws Exception {
        HttpRequestBase request = null;
        Connection connection = null;
        // Only a null list means GET; any list, even an empty one, takes the POST branch.
        if (postData == null) {
            // GET
            CacheManager cacheManager = CacheManager.getInstance();
            // Read from cache first.
            if (!mode.equals(CacheMode.FORCE_DONT_USE))
                connection = cacheManager.getCacheIfNotExpired(url);
            // Connect to server if we couldn't read from cache
            if (connection == null) {
                HttpGet httpget = new HttpGet(url);
                request = httpget;
                connection = new ConnectionImpl(mHttpClient, request);
                // Cache response if request is cacheable
                if (cacheManager.isRequestCacheable(httpget) && !mode.equals(CacheMode.FORCE_DONT_USE)) {
                    HttpResponse response = ((ConnectionImpl)connection).getResponse();
                    // FORCE_USE stores the response even if CacheManager would not judge it
                    // cacheable, expiring 24*60*60*1000 = 86,400,000 ms from now; other modes use
                    // CacheManager's own rules. The returned cache connection replaces the live
                    // one.
                    if (mode.equals(CacheMode.FORCE_USE))
                        connection = cacheManager.createCache(url, response, connection.getEncoding(),
                                System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                    else {
                        if (cacheManager.isResponseCacheable(response))
                            connection = cacheManager.createCache(url, response, connection.getEncoding());
                    }
                }
            }
        } else {
            // POST
            HttpPost httppost = new HttpPost(url);
            request = httppost;
            // Only the first pair is checked: if it is named "json" in any letter case, its value
            // becomes the whole body and any further pairs are not sent.
            if (!postData.isEmpty() && postData.get(0).getName().equalsIgnoreCase("json")){
                httppost.setEntity(new StringEntity(postData.get(0).getValue(), "UTF8"));
                httppost.setHeader("Content-type", "application/json");
            } else {
                // try to print post data if available
                LoggableUrlEncodedFormEntity postDataFormEntity = new LoggableUrlEncodedFormEntity(postData, "utf-8");
                httppost.setEntity(postDataFormEntity);
                // The toString override makes this log the encoded form body itself.
                Log.debug(getClass(), "post Data: " + postDataFormEntity);
            }
        }
        // On the POST path the connection is created here, and nothing is sent until it is used.
        if (connection == null)
            connection = new ConnectionImpl(mHttpClient, request);
        return connection;
    }

    @Override
    public Connection createDeleteConnection(String url, List<? extends NameValuePair> postData, CacheMode mode) throws Exception {
        HttpRequestBase request = null;
        request = new HttpDelete(url);
        return new ConnectionImpl(mHttpClient, request);
    }

    public static class ConnectionImpl extends Connection {
        private final HttpClient mHttpClient;
        private final HttpRequestBase mHttpRequest;
        private HttpResponse mHttpResponse;

        /**
         * The header is added to the request object passed in, so the caller's request is changed
         * too.
         */
        public ConnectionImpl(HttpClient httpClient, HttpRequestBase request) {
            // Ask the server for gzipped content; it is decoded in
            // doGetInputStream().
            request.addHeader("Accept-Encoding", "gzip");

            mHttpClient = httpClient;
            mHttpRequest = request;
        }

        public HttpRequestBase getHttpRequest() {
            return mHttpRequest;
        }

        @Override
        public int getResponseCode() throws IOException {
            executeIfNecessary();
            return mHttpResponse.getStatusLine().getStatusCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            executeIfNecessary();
            return mHttpResponse.getStatusLine().getReasonPhrase();
        }

        @Override
        protected InputStream doGetInputStream() throws IOException {
            // The body is gunzipped when Content-Encoding mentions gzip, then buffered in either
            // case.
            executeIfNecessary();
            InputStream stream = mHttpResponse.getEntity().getContent();
            if (isGzipped())
                stream = new GZIPInputStream(stream);
            stream = new BufferedInputStream(stream);
            return stream;
        }

        @Override
        public String getEncoding() {
            // The content type may be missing; an empty encoding is returned then.
            return (mHttpResponse != null && mHttpResponse.getEntity() != null
                    && mHttpResponse.getEntity().getContentType() != null
                    && mHttpResponse.getEntity().getContentType().getValue() != null) ? getCharset(mHttpResponse
                    .getEntity().getContentType().getValue()) : "";
        }

        public HttpResponse getResponse() throws IOException {
            executeIfNecessary();
            return mHttpResponse;
        }

        /**
         * Sends the request at most once per successful execution; if execute throws,
         * mHttpResponse stays null and the next call tries again.
         */
        private void executeIfNecessary() throws IOException {
            if (mHttpResponse == null)
                mHttpResponse = mHttpClient.execute(mHttpRequest);
        }

        /**
         * Uses a substring test, so a Content-Encoding of "x-gzip" also counts as gzipped.
         */
        private boolean isGzipped() {
            boolean result = false;
            Header header = mHttpResponse.getEntity().getContentEncoding();
            if (header != null) {
                String encoding = header.getValue();
                if (encoding != null && encoding.contains("gzip"))
                    result = true;
            }
            return result;
        }

        @Override
        public synchronized void close() {
            super.close();
            mHttpRequest.abort();
            if (mHttpResponse != null) {
                try {
                    mHttpResponse.getEntity().consumeContent();
                } catch (IOException e) {
                    Log.error(getClass(), "ConnectionImpl.close()", e);
                }
            }
        }

    }

    private static class MyHttpClient extends DefaultHttpClient {
        /**
         * The same 60,000 ms serves as connect timeout, socket read timeout and SSL handshake
         * timeout.
         */
        private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

        private final String mUserAgent;
        private final Context mContext;

        public MyHttpClient(Context context, String userAgent) {
            mContext = context;
            mUserAgent = userAgent;
        }

        @Override
        protected HttpParams createHttpParams() {
            HttpParams params = super.createHttpParams();
            // Turn off stale checking.
            HttpConnectionParams.setStaleCheckingEnabled(params, false);

            // Connection and socket timeout of 60 seconds.
            HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
            // Sockets use an 8192-byte buffer.
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpProtocolParams.setUserAgent(params, mUserAgent);
            return params;
        }

        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            SSLSessionCache sessionCache;
            // Without a context there is no SSL session cache, so sessions cannot be resumed
            // through it.
            if (mContext == null)
                sessionCache = null;
            else
                sessionCache = new SSLSessionCache(mContext);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https",
                    SSLCertificateSocketFactory.getHttpSocketFactory(SOCKET_OPERATION_TIMEOUT, sessionCache),
                    443));

            // getParams() builds the params from createHttpParams if they do not exist yet, so the
            // manager uses the same timeouts.
            return new ThreadSafeClientConnManager(getParams(), registry);
        }
    }

    /** Form entity whose toString() returns the encoded form content. */
    private static final class LoggableUrlEncodedFormEntity extends UrlEncodedFormEntity {

        public LoggableUrlEncodedFormEntity(
                List<? extends NameValuePair> parameters, String encoding)
                throws UnsupportedEncodingException {
            super(parameters, encoding);
        }

        @Override
        public String toString() {
            String s = null;
            try {
                s = new String(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                s = super.toString();
            }
            return s;
        }
    }

}
