/*
 * Runs an HTTP GET for the first URL argument, asking for gzip and sending the user agent from
 * shared config. A 200 response body is unzipped when the entity's content encoding names gzip. It
 * is then parsed by getParser into TweetJson entries, and each entry's rawjson is turned into a
 * twitter4j Status. The listener is called directly from doInBackground, not from onPostExecute.
 * It gets onReceivedStatuses with the converted list, or onFailed with the HTTP status, or -1 on
 * any exception.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.parsers.TwitProxyParser;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.engine.types.TweetJson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

/**
 * Fetch tweets from the twitproxy service, and notify the listener of the
 * result.
 */
public class GetTwitProxyTimeline extends ParallelAsyncTask<String, Integer, Long> {

    private final OnTwitProxyReceivedStatus mListener;

    public GetTwitProxyTimeline(OnTwitProxyReceivedStatus listener) {
        mListener = listener;
    }

    /**
     * Neither private nor final, so a subclass in this package can supply another parser; a new
     * parser is built on each call.
     */
    Parser<TweetJson[]> getParser() {
        return new TwitProxyParser(TweetJson[].class);
    }

    @Override
    protected Long doInBackground(String... mResourceUri) {
        InputStream inputStream = null;
        Long twitProxyResult = 0L;
        TweetJson[] twiStats = null;
        final ArrayList<twitter4j.Status> out = new ArrayList<>();

        // This case returns without calling the listener at all.
        if(null == mResourceUri || 0 == mResourceUri.length) {
            Log.debug(GetTwitProxyTimeline.class, "Fetch from TwitProxy failed: no url provided");
            return null;
        }

        Log.debug(GetTwitProxyTimeline.class, "Fetching from TwitProxy: " + mResourceUri[0]);

        final SharedConfigJson configJson = SharedConfig.getInstance().getSharedConfigJson();
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(mResourceUri[0]);
        httpGet.addHeader("Accept-Encoding", "gzip");
        httpGet.addHeader("User-Agent", configJson.trackingUserAgentAndroid);
        try {
            HttpResponse response = httpclient.execute(httpGet);
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();

                Header contentEncodingHeader = response.getEntity().getContentEncoding();

                if (contentEncodingHeader != null && contentEncodingHeader.getValue() != null && contentEncodingHeader.getValue().contains("gzip")) {
                    inputStream = new GZIPInputStream(entity.getContent());
                } else {
                    inputStream = entity.getContent();
                }

                // deserialise the response
                final Parser<TweetJson[]> parser = getParser();
                twiStats = parser.parse(inputStream, "UTF-8", true);

                // The number of results returned
                twitProxyResult = (long) twiStats.length;
            } else {
                // The listener gets the raw HTTP status code, for example 404, and the task
                // returns 0.
                mListener.onFailed(statusCode);
                return twitProxyResult;
            }

            if(twiStats != null) {
                for(TweetJson twitProxyStatus : twiStats) {
                    twitter4j.Status status = null;
                    try {
                        // Each rawjson is converted on its own, so a bad entry loses only that
                        // tweet.
                        status = TwitterObjectFactory.createStatus(twitProxyStatus.rawjson);
                    } catch (TwitterException e) {
                        Log.debug(GetTwitProxyTimeline.class, "errorCode=" + e.getErrorCode() + " errorMessage" + e.getErrorMessage());
                    }
                    // Failed parses are left out. Example: 3 tweets with the middle one bad gives
                    // [status, status].
                    if (status != null) {
                        out.add(status);
                    }
                }
            }

            // pass the result
            mListener.onReceivedStatuses(out);

        } catch (Exception e) {
            // Any exception in the try ends here with code -1, including one thrown by the
            // listener's own onReceivedStatuses.
            AppAnalytics.getInstance().onHandledException(e);
            Log.error(getClass(), "TwitProxy read failure: " + e.getLocalizedMessage());
            mListener.onFailed(-1);
        } finally {
            // Runs on every path after the try; each call made its own client, so shutting down
            // its connection manager frees only this request's connections.
            Utils.safeClose(inputStream);
            httpclient.getConnectionManager().shutdown();
        }

        return twitProxyResult;
    }
}
