/*
 * Serializable metadata for one cached HTTP response: its URL, an absolute expiry time in epoch
 * milliseconds, a character encoding and the response's content encoding. The body itself lives in
 * a separate data file that CacheManager locates from this item, and getInputStream reopens that
 * file, unwrapping gzip when the content encoding says so.
 */
package com.drarivex.shared.engine.http;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.zip.GZIPInputStream;

class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String url;
    private final long expires;
    private final String encoding;
    private final String contentEncoding;

    public CacheItem(String url, long expires, String encoding, String contentEncoding) {
        this.url = url;
        this.expires = expires;
        this.encoding = encoding;
        this.contentEncoding = contentEncoding;
    }

    public String getUrl() {
        return this.url;
    }

    public long getExpires() {
        return this.expires;
    }

    public boolean hasExpired() {
        // Compares against the device clock, so an item whose expiry equals the current
        // millisecond already counts as expired.
        return this.expires <= new Date().getTime();
    }

    public InputStream getInputStream() throws IOException {
        InputStream inputStream = new FileInputStream(CacheManager.getInstance().getFile(this, true));
        if (this.contentEncoding != null) {
            if (this.contentEncoding.contains("gzip")) {
                try {
                    inputStream = new GZIPInputStream(inputStream);
                } catch (IOException e) {
                    // Closes the file stream when the gzip header cannot be read, so a failed open
                    // leaves no file descriptor behind.
                    inputStream.close();
                    throw e;
                }
            }
        }
        return new BufferedInputStream(inputStream);
    }

    public String getEncoding() {
        return this.encoding;
    }

    public String getContentEncoding() {
        return this.contentEncoding;
    }
}
