package com.drarivex.shared.engine.http;

import com.drarivex.shared.engine.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class Http implements Closeable {

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    static final long FORCE_CACHE_EXPIRY = 1000L * 60 * 60 * 24;

    static final String POST_DATA_CHARSET = "utf-8";

    private static Http sInstance = null;

    public static Http getInstance() {
        if (sInstance == null) {
            sInstance = new HttpImpl();
        }
        return sInstance;
    }

    /**
     * Takes the text after "charset=" up to the next ';' or the end. For example, "text/html;
     * charset=utf-8" gives "utf-8". Returns null when the parameter is absent, and the match is
     * case-sensitive.
     */
    static String getCharset(String contentType) {
        if (contentType == null) {
            return null;
        }

        final String charsetStartString = "charset=";

        String charset = null;
        int startOfCharsetParameter = contentType.indexOf(charsetStartString);
        if (startOfCharsetParameter > -1) {
            int endOfCharsetParameter = contentType.indexOf(';', startOfCharsetParameter);
            if (endOfCharsetParameter == -1) {
                endOfCharsetParameter = contentType.length();
            }
            charset = contentType.substring(startOfCharsetParameter + charsetStartString.length(), endOfCharsetParameter);
        }
        return charset;
    }

    public static String addCharset(String contentType, String charset) {
        // Appends without checking for an existing charset parameter.
        return contentType + "; charset=" + charset;
    }

    @Override
    public void close() {
        // Only drops the shared instance; the next getInstance creates a new HttpImpl.
        sInstance = null;
    }

    Connection get(String url, CacheMode cacheMode) throws Exception {
        return createConnection(url, null, cacheMode);
    }

    /**
     * Gets a connection to the target URL.
     *
     * @param url The target URL to retrieve
     * @return An {@link com.drarivex.shared.engine.http.Http.Connection} instance
     * @throws Exception if creating the HTTP connection failed
     */
    public Connection get(String url) throws Exception {
        return get(url, CacheMode.DEFAULT);
    }

    /**
     * Creates a POST connection to the target URL.
     *
     * @param url      The target URL to retrieve
     * @param postData The data to send with the request
     * @return A {@link com.drarivex.shared.engine.http.Http.Connection} instance
     * @throws Exception if creating the HTTP connection failed
     */
    public Connection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
        return createConnection(url, postData, CacheMode.DEFAULT);
    }

    public abstract Connection createConnection(String url, List<? extends NameValuePair> postData, CacheMode cacheMode) throws Exception;

    public abstract Connection createDeleteConnection(String url, List<? extends NameValuePair> postData, CacheMode cacheMode) throws Exception;

    public enum CacheMode {
        /**
         * The cache should be used if possible, if not cached data should be stored.
         */
        DEFAULT,
        /**
         * The cache should be used if possible.
         */
        FORCE_USE,
        /**
         * Cacheing should not be used, even if data is stored in the cache.
         */
        FORCE_DONT_USE;
    }

    public static abstract class Connection {

        InputStream mInputStream;

        // Keep the stream so that it is closed when the connection is closed.
        @SuppressWarnings("resource")
        public InputStream getInputStream() throws IOException {
            // Each call closes the previous stream and opens a new one, and only the latest is
            // kept for close(). It is cleared first so that a failing doGetInputStream does not
            // leave a closed stream to be closed again.
            Utils.safeClose(mInputStream);
            mInputStream = null;
            mInputStream = doGetInputStream();
            return mInputStream;
        }

        public abstract int getResponseCode() throws IOException;

        public abstract String getResponseMessage() throws IOException;

        @SuppressWarnings("resource")
        public synchronized void close() {
            Utils.safeClose(mInputStream);
        }

        protected abstract InputStream doGetInputStream() throws IOException;

        public abstract String getEncoding();
    }
}
