package com.drarivex.shared.engine.http;

import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class CacheManager {

    // Cache settings
    private static final String CACHE_SUBDIR = "http_cache";
    /**
     * Kept in seconds; it is turned into milliseconds where the default expiry is worked out.
     */
    private static final int MAX_STANDARD_CACHE_AGE = 30 * 24 * 60 * 60; // 30 days - in seconds
    // File and buffer consts
    private static final String DATA_EXT = ".data";
    private static final String METADATA_EXT = ".metadata";
    private static final int BUFFER_SIZE = 4096;
    // Data
    private static CacheManager sInstance;
    /**
     * Keyed by the exact URL string; an entry counts only while its data file also exists on disk.
     */
    private final Hashtable<String, CacheItem> mCacheTable = new Hashtable<String, CacheItem>();
    private final File mBaseDir;

    /**
     * Runs once through getInstance, and reloads entries left on disk by earlier runs before any
     * lookup.
     */
    private CacheManager() {
        mBaseDir = new File(AppContextProvider.getContext().getCacheDir(), CACHE_SUBDIR);
        createDirectory();
        restore();
    }

    /**
     * Gets the singleton instance of the cache manager.
     *
     * @return The instance
     */
    public static synchronized CacheManager getInstance() {
        if(sInstance == null) {
            sInstance = new CacheManager();
        }
        return sInstance;
    }

    private static String removeSpace(String s) {
        return s.replaceAll("\\s", "");
    }

    /**
     * The name is the URL's hashCode as 8 hex digits plus an extension. For example, hashCode 255
     * gives "000000ff.data" and "000000ff.metadata".
     */
    private static String getFileName(CacheItem cacheItem, boolean isDataFile) {
        final StringBuffer fileName = new StringBuffer();
        appendAsHex(cacheItem.getUrl().hashCode(), fileName);

        // Append DATA_EXT or METADATA_EXT depending on the file type
        if (isDataFile) {
            fileName.append(DATA_EXT);
        } else {
            fileName.append(METADATA_EXT);
        }

        return fileName.toString();
    }

    /**
     * Pads the hex to 8 characters so names have a fixed width. Negative hash codes already give 8
     * digits ("ffffffff" for -1) and fall to default.
     */
    private static void appendAsHex(int i, StringBuffer ret) {
        final String hex = Integer.toHexString(i);
        switch (hex.length()) {
            case 1:
                ret.append("0000000");
                break;
            case 2:
                ret.append("000000");
                break;
            case 3:
                ret.append("00000");
                break;
            case 4:
                ret.append("0000");
                break;
            case 5:
                ret.append("000");
                break;
            case 6:
                ret.append("00");
                break;
            case 7:
                ret.append("0");
                break;
            default:
                break;
        }
        ret.append(hex);
    }

    private void createDirectory() {
        if(!mBaseDir.exists()) {
            mBaseDir.mkdirs();
        }
    }

    public boolean isRequestCacheable(HttpGet request) {
        RequestLine requestLine = request.getRequestLine();
        // Only plain http URLs without an Authorization header are cached, so https and authorised
        // requests always go to the network.
        return requestLine.getUri().startsWith("http://") && (!request.containsHeader("Authorization"));
    }

    public boolean isResponseCacheable(HttpResponse response) {
        // Only a 200 response can be cached. Any exception while reading headers leaves this
        // false.
        boolean result = false;

        try {
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                // Check the response headers
                result = true;

                if (containsPragmaNoCache(response) || isExpired(response) || containsCacheControlNoCache(response)) {
                    result = false;
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Checks if the response is already expired or not, by looking at the "Expires" header.
     * It uses the device's system time - this may present a security risk if not done over HTTPS.
     *
     * @param response The HTTP response
     * @return <code>true</code> if the response is expired, <code>false</code> otherwise (including if
     * there is an error while reading the headers).
     */
    private boolean isExpired(HttpResponse response) {
        // Starts true, so a parse exception from an unreadable Expires header makes the response
        // count as expired. A missing header gives 0 and counts as not expired.
        boolean result = true;

        try {
            // Read the "Expires" header
            long expires = getDateFromHeader(response, "Expires");

            // If the header was found - test if the response is expired
            if (expires > 0) {
                result = (expires <= (new Date()).getTime());
            } else {
                result = false;
            }
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Returns 0 when the header is absent and throws DateParseException when it cannot be parsed.
     * Only the first header with that name is read.
     */
    long getDateFromHeader(HttpResponse response, String header) throws DateParseException {
        long expires = 0;
        Header[] dateHeader = response.getHeaders(header);

        if ((dateHeader != null) && (dateHeader.length > 0)) {
            // Read the first header with the given name

            // Parse the date, if valid
            String dateString = dateHeader[0].getValue();
            expires = DateUtils.parseDate(dateString).getTime();
        }
        return expires;
    }

    private boolean containsPragmaNoCache(HttpResponse response) {
        // Starts true, so any exception while reading the headers treats the response as no-cache.
        boolean result = true;

        try {
            // Read the "pragma" header
            Header[] pragmaHeader = response.getHeaders("pragma");

            // Search for the "no-cache" value in all "pragma" headers returned
            if (pragmaHeader != null) {
                for (Header aPragmaHeader : pragmaHeader) {
                    String headerString = aPragmaHeader.getValue().toLowerCase();
                    if (headerString.contains("no-cache")) {
                        // Found "no-cache"
                        return result;
                    }
                }
            }

            // No "pragma:no-cache" header found
            result = false;
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    private boolean containsCacheControlNoCache(HttpResponse response) {
        // Starts true, so an exception here, such as from an unparseable Date header, treats the
        // response as not cacheable.
        boolean result = true;

        try {
            // Read the "cache-control" header
            Header[] cacheControlHeader = response.getHeaders("cache-control");

            // Process the "cache-control" headers
            if (cacheControlHeader != null) {
                // And also get the "date" header
                long dateToUse = getDateFromHeader(response, "Date");

                // Search for the "no-cache" and other tokens in all "cache control" headers returned
                for (Header aCacheControlHeader : cacheControlHeader) {
                    String headerString = aCacheControlHeader.getValue();

                    if (headerString != null) {
                        // Lowercased and stripped of whitespace, so "Max-Age = 0" still matches
                        // "max-age=0".
                        headerString = removeSpace(headerString.toLowerCase());

                        // Check for "no-cache", "no-store", "private", "max-age=0"
                        if (headerString.contains("no-cache") || headerString.contains("no-store") || headerString.contains("private") || headerString.contains("max-age=0")) {
                            // Found the token
                            return result;
                        }

                        // Now check if the expires time from the "max-age=<secs>" value has already expired
                        long expiresTime = parseMaxAge(headerString);
                        // The max-age value is in milliseconds and is added to the server's Date.
                        // For example, Date T with max-age=60 expires at T + 60000 and is compared
                        // with device time. Without a Date header the max-age check is skipped.
                        if (expiresTime > 0 && dateToUse > 0) {
                            expiresTime += dateToUse;

                            // Is the entry expired?
                            long dateNow = (new Date()).getTime();
                            if (dateNow > expiresTime) {
                                // Is already expired
                                return result;
                            }
                        }
                    }
                }
            }

            // No non-cacheable "cache-control" token found
            result = false;
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Caches a response.
     *
     * @param response The HTTP response
     * @return An {@link com.drarivex.shared.engine.http.Http.Connection} wrapping the cached data, if
     * successful, <code>null</code> otherwise.
     */
    public Http.Connection createCache(String url, HttpResponse response, String encoding) {
        long expires = calculateCacheExpires(response);
        return createCache(url, response, encoding, expires);
    }

    /**
     * Copies the body to the data file, then writes the metadata, then adds the table entry. On an
     * IOException both files are deleted and null is returned.
     */
    public Http.Connection createCache(String url, HttpResponse response, String encoding, long expires) {
        InputStream is = null;
        CacheItem cacheItem = null;
        File dataFile = null;
        OutputStream dataFos = null;
        File metaDataFile = null;
        ObjectOutputStream metaDataFos = null;
        HttpEntity httpEntity = response.getEntity();
        boolean result = false;

        try {
            // Create the cache item
            is = new BufferedInputStream(httpEntity.getContent());

            // The encoding is recorded so CacheItem can gunzip the stored bytes on read.
            Header contentEncodingHeader = response.getEntity().getContentEncoding();
            String contentEncoding = (contentEncodingHeader == null) ? null : contentEncodingHeader.getValue();

            cacheItem = new CacheItem(url, expires, encoding, contentEncoding);
            dataFile = getFile(cacheItem, true);

            // Create an output stream to write to the file
            dataFos = new BufferedOutputStream(new FileOutputStream(dataFile));

            // Read from the inputstream and write to the file
            int numBytes;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((numBytes = is.read(buffer)) != -1) {
                dataFos.write(buffer, 0, numBytes);
            }

            // Now create the metadata file
            metaDataFile = getFile(cacheItem, false);
            // The metadata is written only after the whole body has been copied. restore only
            // loads entries that have a metadata file.
            metaDataFos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(metaDataFile)));
            metaDataFos.writeObject(cacheItem);

            // Now store it in the cache table
            mCacheTable.put(url, cacheItem);

            // Success
            result = true;
            Log.debug(this.getClass(), "Cache entry created for: " + url + ", expires: " + new Date(expires));
        } catch (IOException e) {
            Log.error(this.getClass(), "creating cache file for: " + url, e);
        } finally {
            Utils.safeClose(is);
            if (httpEntity != null) {
                try {
                    // The entity is consumed whether or not the copy succeeded, so the underlying
                    // connection is released in every case.
                    httpEntity.consumeContent();
                } catch (IOException e) {
                }
            }
            Utils.safeClose(dataFos);
            // Each stream is closed before its file is deleted, so a partly written file is not
            // left behind on failure.
            if ((!result) && (dataFile != null)) {
                dataFile.delete();
            }
            Utils.safeClose(metaDataFos);
            if ((!result) && (metaDataFile != null)) {
                metaDataFile.delete();
            }
        }

        // The caller reads the body back from the cache file, because the network stream has
        // already been used up here.
        return (!result) ? null : new CachedConnection(cacheItem);
    }

    /**
     * Uses the server's Date as the base, falling back to device time. Without Expires or max-age
     * the entry lasts 30 days.
     */
    private long calculateCacheExpires(HttpResponse response) {
        // Get the current date
        long date = 0;
        try {
            date = getDateFromHeader(response, "Date");
        } catch (Exception e) {
            // Do nothing
        }
        // If there is no date header - use the device date
        if (date == 0) {
            date = new Date().getTime();
        }

        // Get the expiry date from the headers - if present
        long expires = getResponseExpires(response);
        if (expires == 0) {
            // Set expires to the next default date
            expires = date + MAX_STANDARD_CACHE_AGE * 1000L;
        }
        return expires;
    }

    /**
     * Expires takes precedence over max-age. The first cache-control header with a positive
     * max-age wins, and 0 means no expiry was found.
     */
    private long getResponseExpires(HttpResponse response) {
        // Check the "expires" header
        try {
            long expires = getDateFromHeader(response, "expires");
            if (expires > 0) {
                return expires;
            }
        } catch (Exception e) {
            // Do nothing
        }

        // Now check the "max-age" from the "cache-control" header
        try {
            Header[] cacheControlHeader = response.getHeaders("cache-control");
            // With no Date header this is 0 and max-age is ignored. An unparseable Date throws,
            // which is caught, and 0 is returned.
            long dateToUse = getDateFromHeader(response, "Date");

            if (cacheControlHeader != null) {
                for (Header aCacheControlHeader : cacheControlHeader) {
                    String headerString = removeSpace(aCacheControlHeader.getValue().toLowerCase());
                    long expiresFromMaxAge = parseMaxAge(headerString);
                    if ((expiresFromMaxAge > 0) && (dateToUse > 0)) {
                        return dateToUse + expiresFromMaxAge;
                    }
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

        return 0;
    }

    /**
     * Returns milliseconds, or 0 when max-age is absent or not a plain number. For example,
     * "public,max-age=3600" gives 3,600,000. 8 is the length of "max-age=".
     */
    private long parseMaxAge(String headerString) {
        if (headerString == null) {
            return 0;
        }

        long expires = 0;

        // Contains max-age?
        if (headerString.contains("max-age=")) {
            int index = headerString.indexOf("max-age=");
            int nextDelimiterIndex = headerString.indexOf(',', index + 8);
            if (nextDelimiterIndex < 0) {
                nextDelimiterIndex = headerString.length();
            }
            try {
                expires = Long.parseLong(headerString.substring(index + 8, nextDelimiterIndex));
            } catch (NumberFormatException e) {
                // Do nothing
            }
        }

        return expires * 1000L;
    }

    /**
     * Checks if the cache already contains the data for a URL.
     *
     * @param url The URL to test for
     * @return <code>true</code> if the cache already contains the data, <code>false</code> otherwise
     */
    public boolean hasCache(String url) {
        CacheItem ci = mCacheTable.get(url);
        return (ci != null) && getFile(ci, true).exists();
    }

    /**
     * Checks if the cache has already expired or not.
     * A response is considered expired once the current date has reached the "Expires" date set by the server.
     * This method uses the client's date, which may pose a security threat if HTTPS security is not used.
     * <p/>
     * This method is only usable from within package.
     *
     * @param url The URL of the cached response
     * @return <code>true</code> if the cached object has expired, or if no cache exists,
     * <code>false</code> if the cache has not yet expired.
     */
    boolean hasCacheExpired(String url) {
        // This has a side effect: an entry that has expired or has lost its data file is removed
        // along with its files.
        CacheItem ci = mCacheTable.get(url);

        boolean result = true;

        if (ci != null) {
            if (!ci.hasExpired() && getFile(ci, true).exists()) {
                result = false;
            } else {
                Log.debug(this.getClass(), "Expired cache item found for: " + url + ", expired: " + new Date(ci.getExpires()));
                clearCache(url);
            }
        }

        return result;
    }

    /**
     * Deletes the cache item and data files.
     * <p/>
     * This method is only usable from within package.
     *
     * @param url The URL of the cached item to delete
     */
    void clearCache(String url) {
        // Files are deleted only for entries that are still in the table.
        CacheItem cacheItem = mCacheTable.remove(url);
        if (cacheItem != null) {
            // Delete the data file first
            File dataFile = getFile(cacheItem, true);
            dataFile.delete();

            // Now delete the metadata file
            File metaDataFile = getFile(cacheItem, false);
            metaDataFile.delete();
        }
    }

    /**
     * Returns null when there is no entry or it has expired.
     */
    public Http.Connection getCacheIfNotExpired(String url) {
        Http.Connection httpConnection = null;
        if (!hasCacheExpired(url)) {
            httpConnection = getCache(url);
        }
        return httpConnection;
    }

    /**
     * Gets the connection for the cache of a particular URL.
     * This method should only be used if the cache has been confirmed not to have already expired.
     * <p/>
     * This method is only usable from within package.
     *
     * @param url The URL of the cached response
     * @return An {@link com.drarivex.shared.engine.http.Http.Connection} instance wrapping the cached data,
     * or <code>null</code> if no cache exists for the URL.
     */
    Http.Connection getCache(String url) {
        // No expiry check is made here; callers must have checked already.
        CacheItem ci = mCacheTable.get(url);
        Http.Connection Http = null;

        if (ci != null) {
            Log.debug(this.getClass(), "Cache used for: " + url + ", expires: " + new Date(ci.getExpires()));
            Http = new CachedConnection(ci);
        }

        return Http;
    }

    /**
     * Clears all entries from the cache.
     */
    public void clear() {
        // Clear the hashtable
        mCacheTable.clear();

        // Delete all the files from the directory
        File[] files = mBaseDir.listFiles();
        // Deletes every file in the cache directory, not just the ones named in the table.
        for (File aFile : files) {
            aFile.delete();
        }
    }

    public File getFile(CacheItem cacheItem, boolean isData) {
        // Recreates the directory if it was removed after startup, so writes still succeed.
        createDirectory();
        return new File(mBaseDir, getFileName(cacheItem, isData));
    }

    private void restore() {
        Log.debug(this.getClass(), "restoring cache");
        int numCleared = 0;
        if (mBaseDir.listFiles() != null) {
            for (File file : mBaseDir.listFiles()) {

                if (file.getName().endsWith(METADATA_EXT)) {
                    ObjectInputStream ois = null;
                    FileInputStream fis = null;
                    // A metadata file that cannot be read is logged and skipped, and the rest are
                    // still restored.
                    try {
                        fis = new FileInputStream(file);
                        ois = new ObjectInputStream(fis);
                        try {
                            CacheItem cacheItem = (CacheItem) ois.readObject();
                            if (getFile(cacheItem, true).exists()) {
                                // The entry is put into the table before an expired one is
                                // cleared, because clearCache deletes files only for entries in
                                // the table.
                                mCacheTable.put(cacheItem.getUrl(), cacheItem);

                                if (cacheItem.hasExpired()) {
                                    clearCache(cacheItem.getUrl());
                                    numCleared++;
                                }
                            } else {
                                clearCache(cacheItem.getUrl());
                                file.delete();
                            }

                        } catch (Exception e) {
                            Log.error(this.getClass(), "restoring cache for file: " + file.getName(), e);
                        }
                    } catch (Exception e) {
                        Log.error(this.getClass(), "restoring cache for file: " + file.getName(), e);
                    } finally {
                        Utils.safeClose(ois);
                        Utils.safeClose(fis);
                    }
                }
            }
            Log.debug(this.getClass(), "done restoring cache - num entries: " + mCacheTable.size() + ", num cleared: " + numCleared);
        }
    }

    private static class CachedConnection extends Http.Connection {
        private final CacheItem mCacheItem;

        public CachedConnection(CacheItem cacheItem) {
            mCacheItem = cacheItem;
        }

        @Override
        public int getResponseCode() throws IOException {
            return 200;
        }

        @Override
        public String getResponseMessage() throws IOException {
            return "OK";
        }

        @Override
        protected InputStream doGetInputStream() throws IOException {
            return mCacheItem.getInputStream();
        }

        @Override
        public String getEncoding() {
            return mCacheItem.getEncoding();
        }
    }
}
