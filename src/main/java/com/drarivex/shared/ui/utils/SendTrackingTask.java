/*
 * Sends one HTTP GET to the first URL it is given and discards the response. It uses a cookie
 * store that persists across calls and the user agent from the shared config, reports any failure
 * with the URL's host to analytics, and shuts the connection manager down in every case.
 */
package com.drarivex.shared.ui.utils;

import android.os.AsyncTask;

import com.loopj.android.http.PersistentCookieStore;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.net.URI;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendTrackingTask extends AsyncTask<URL, Void, Void> {
    @Override
    protected Void doInBackground(URL... params) {
        PersistentCookieStore mCookieStore = new PersistentCookieStore(AppContextProvider.getContext());

        SharedConfigJson config = SharedConfig.getInstance().getSharedConfigJson();

        HttpClient httpClient = new DefaultHttpClient();
        ((DefaultHttpClient) httpClient).setCookieStore(mCookieStore);
        // Stays "unknown" if the failure happens before the host is read, for example when no URL
        // is passed and params[0] throws.
        String domain = "unknown";
        try {
            domain = params[0].getHost();
            URI uri = params[0].toURI();
            HttpGet httpGet = new HttpGet(uri);
            // A null shared config also fails inside the try, so it is reported like any other
            // failure.
            httpGet.setHeader("User-Agent", config.trackingUserAgentAndroid);
            httpClient.execute(httpGet);
        } catch (Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            AppAnalytics.getInstance().sendTrackingTaskFailed(e.getLocalizedMessage(), domain);
        } finally {
            // Done in finally, so the client's connections are released on success and on failure.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }
}
