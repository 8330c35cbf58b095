package com.drarivex.shared.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.IllegalFormatException;
import java.util.Random;
import java.util.UUID;

/*
* Class to make general methods available to all classes
*/

public class Utils {
  private static final String DEFAULT_ENCODING = "UTF-8";
  private static final int BUFFER_SIZE = 4096;
  /**
   * Set true by installHttpResponseCache and refreshed by isHttpCacheInstalled. useHttpCache
   * returns this stored value without querying the installed cache.
   */
  private static boolean cacheInstalled = false;

  /**
   * Drain an InputStream as String.
   *
   * @param in       InputStream to drain
   * @param encoding Encoding to use (can be null for DEFAULT)
   * @return String drained from InputStream
   */
  public static String drainInputStream(InputStream in, String encoding) throws IOException {

    // A null encoding falls back to UTF-8.
    if (encoding == null) {
      encoding = DEFAULT_ENCODING;
    }

    // The stream is not closed here, so the caller still owns it and must close it.
    final InputStreamReader inputStreamReader = new InputStreamReader(in, encoding);
    final StringBuilder stringBuilder = new StringBuilder();
    final char[] buffer = new char[Utils.BUFFER_SIZE];

    int numRead;
    // Reads in chunks of up to 4096 chars until read returns -1. An empty stream yields an empty
    // string.
    while (true) {
      numRead = inputStreamReader.read(buffer);
      if (numRead == -1) {
        break;
      }
      // Only numRead chars are appended, because the last chunk usually fills only part of the
      // buffer.
      stringBuilder.append(buffer, 0, numRead);
    }

    return stringBuilder.toString();
  }

  /**
   * Close connection and eat any exceptions.
   *
   * @param closeable Closeable to close.
   */
  public static void safeClose(final Closeable closeable) {
    // A null closeable is a no-op. An IOException is reported and logged but never rethrown.
    try {
      if (closeable != null) {
        closeable.close();
      }
    }
    catch (final IOException e) {
      AppAnalytics.getInstance().onHandledException(e);
      Log.error(Utils.class, "safeClose() error", e);
    }
  }

  public static String generateUniqueAppID() {
    return Installation.id(AppContextProvider.getContext());
  }

  /**
   * Holds the per-install ID, created once and cached in sID for the life of the process.
   */
  private static class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    private static String sID = null;

    /**
     * Synchronized so concurrent first calls cannot both create the file or assign sID.
     */
    public synchronized static String id(final Context context) {
      if (sID == null) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
          // The file is written only when absent, so the same ID is returned on every launch until
          // app data is cleared.
          if (!installation.exists()) {
            writeInstallationFile(installation);
          }
          sID = readInstallationFile(installation);
        }
        catch (final Exception e) {
          // Any failure surfaces as an unchecked exception. sID stays null, so the next call tries
          // again.
          throw new RuntimeException(e);
        }
      }
      return sID;
    }

    private static String readInstallationFile(final File installation) throws IOException {
      final RandomAccessFile f = new RandomAccessFile(installation, "r");
      final byte[] bytes = new byte[(int) f.length()];
      f.readFully(bytes);
      f.close();
      // Decoded with the platform default charset, the same one getBytes() uses when writing.
      return new String(bytes);
    }

    private static void writeInstallationFile(final File installation) throws IOException {
      final FileOutputStream out = new FileOutputStream(installation);
      // A random UUID string is 36 ASCII characters, so the file holds 36 bytes.
      final String id = UUID.randomUUID().toString();
      out.write(id.getBytes());
      out.close();
    }
  }

  /**
   * Utility method to check if we have internet.
   *
   * @return true if we have internet connectivity
   */
  public static boolean hasInternet() {
    final ConnectivityManager conMgr = (ConnectivityManager) AppContextProvider.getContext().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
    // With no active network this returns false. A network that is still connecting counts as
    // connected.
    return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
  }


  /**
   * Use this to detect a tablet - e.g. 600dp or greater. Uses the isTablet resource bool
   */
  public static boolean isTablet() {
    final  Resources res = AppContextProvider.getContext().getResources();
    return res.getBoolean(R.bool.isTablet);
  }

  /**
   * Use this to detect a "Small" phone e.g. < 600dp. Uses the isSmallPhone resource boolean.
   */
  public static boolean isSmallPhone() {
    final Resources res = AppContextProvider.getContext().getResources();
    return res.getBoolean(R.bool.isSmallPhone);
  }

  /**
   * Utility method to check if we have internet over wifi.
   *
   * @return true if we have internet connectivity over a Wifi connection
   */
  public static boolean hasWifi() {
    final ConnectivityManager conMgr = (ConnectivityManager) AppContextProvider.getContext().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
    // Only the Wi-Fi type qualifies. Any other connected network type returns false.
    return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting()
        && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
  }


  /**
   * Check whether we have installed the HTTP cache.
   *
   * @return true if an HttpResponseCache is currently installed.
   * @see android.net.http.HttpResponseCache
   */
  public static boolean isHttpCacheInstalled() {
      HttpResponseCache cache = HttpResponseCache.getInstalled();
      // Refreshes the stored flag from the cache that is actually installed, so useHttpCache
      // reflects it afterwards.
      cacheInstalled = cache != null;
    return cacheInstalled;
  }


  /**
   * Should we cache endpoint response in the HttpResponseCache.
   *
   * @return true if we should use caching
   * @see android.net.http.HttpResponseCache
   */
  public static boolean  useHttpCache() {
    return cacheInstalled;
  }

  /**
   * Tells the system to store and retrieve internet responses from a disk cache.
   * Tries the external cache directory first and falls back to the internal one.
   */
  public static void installHttpCacheIfNull(final Context ctx) {
    // Cleared first, so a failed or skipped install leaves it false. installHttpResponseCache sets
    // it true only on success.
    cacheInstalled = false;
    File cacheDirectory = ctx.getExternalCacheDir();

    // The internal cache directory is tried only when the external one is null. An IOException on
    // the external directory does not fall back.
    if (cacheDirectory != null) {

      try {
        installHttpResponseCache(cacheDirectory);
      }
      catch (final IOException e) {
        Log.error(Utils.class, "HTTP response (external) cache installation failed:" + e);
        AppAnalytics.getInstance().onHandledException(e);
      }
    }
    else {
      Log.error(Utils.class, "HTTP response (external) cache installation not attempted: getExternalCacheDir() "
          + "returned null");
      cacheDirectory = ctx.getCacheDir();

      if (cacheDirectory != null) {

        try {
          installHttpResponseCache(cacheDirectory);
        }
        catch (final IOException e) {
          Log.error(Utils.class, "HTTP response (internal) cache installation failed:" + e);
          AppAnalytics.getInstance().onHandledException(e);
        }
      }
      else {
        Log.error(Utils.class, "HTTP response (internal) cache installation not attempted: getCacheDir() returned null");
      }
    }
  }

  private static void installHttpResponseCache(File cacheDirectory) throws IOException {
    final File httpCacheDir = new File(cacheDirectory, "http");
    // 20 * 1024 * 1024 = 20,971,520 bytes, stored in an "http" subdirectory.
    final long httpCacheSize = 20 * 1024 * 1024; // 20 MiB
    HttpResponseCache.install(httpCacheDir, httpCacheSize);
    Log.debug(Utils.class, "HTTP response cache installed size: " + httpCacheSize + " path: " + httpCacheDir
        .getAbsolutePath());
    // Reached only if install returned without throwing.
    cacheInstalled = true;
  }


  /**
   * Flush all output data added to the response cache.
   * @param close Also close and free up cache resources if true, otherwise just flush
   * but leave open.
   */
  public static void flushHttpCache(final boolean close) {
    // isHttpCacheInstalled also refreshes cacheInstalled. A close failure is reported but not
    // rethrown.
    if (isHttpCacheInstalled()) {
      Log.debug(Utils.class, "flush & close HttpResponseCache");
      final HttpResponseCache cache = HttpResponseCache.getInstalled();
      cache.flush();
      if (close) {
        try {
          cache.close();
        }
        catch (final IOException e) {
          AppAnalytics.getInstance().onHandledException(e);
        }
      }
    }
  }


  /**
   * Prepare a WebView to display an ad coming from a URL.
   *
   * @param activity    Activity used to open clicked links
   * @param webview     Target for ad
   * @param setVisible  Flag to indicate if view should be made visible when loaded (true). If false then
   *                    the view stays as is.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public static void doPrepareWebBannerAd(final Activity activity, final WebView webview, final boolean setVisible) {
    if (webview != null) {
      // Javascript based web banners will be ignored if this is not configured
      final WebSettings websettings = webview.getSettings();
      websettings.setJavaScriptEnabled(true);
      websettings.setDomStorageEnabled(true);
      websettings.setDatabaseEnabled(true);
      websettings.setGeolocationEnabled(true);
      webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      webview.setWebViewClient(new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
          boolean isOverriden = false;

          // A positive hit test type means the load came from a tapped element. That URL opens
          // outside the WebView and returning true stops the WebView loading it. Any other load
          // returns false and stays in the WebView.
          if ((view != null) && (view.getHitTestResult() != null) && (view.getHitTestResult().getType() > 0)) {
            showPopupLink(activity, url);
            isOverriden = true;
          }
          return isOverriden;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
          // When setVisible is false, the visibility is left as it is.
          if (setVisible) {
            webview.setVisibility(View.VISIBLE);
          }

          // removes excess padding from loaded page
          try {
            // Exceptions here are printed and swallowed, so the page still shows with its own
            // margins.
            view.loadUrl("javascript:(function() {" + "document.body.style.margin='0px';"
                + "document.body.style.padding='0px';" + "})()");
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Open a popup WebView link.
   *
   * @param activity Activity who is opening the link.
   * @param url      URL to open as a new activity/page in the browser.
   */
  public static void showPopupLink(final Activity activity, String url) {
    // url must not be null. An empty url or a null activity does nothing.
    if (!url.isEmpty() && (activity != null)) {
      final Random r = new Random();
      Log.debug(Utils.class, "#$# popup link == " + url);
      
      try {
        // Fills a format placeholder in the URL with a random int from 1 to 100000, since
        // nextInt(100000) gives 0 to 99999. A URL with no specifiers comes back unchanged. On a
        // format error the original url is kept.
        // Percent-encoded octets are escaped so that format leaves them as they are.
        url = String.format(url.replaceAll("%(?=[0-9A-F][0-9A-Fa-f])", "%%"), r.nextInt(100000) + 1);
      }
      catch (IllegalFormatException e) {
        Log.error(Utils.class, "#$# popup link illegal format");
      }

      try {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
      }
      catch (ActivityNotFoundException e) {
        Log.error(Utils.class, "#$# no activity found for intent with url : " + url);
      }
    }
  }

  /**
   * Converts DP to pixel values
   * @param dp - the value in DP to convert
   * @return converted pixel value
   * Useful when adding Views programmatically and when setting layout values
   */
  public static int getPixelFromDP(int dp){
    // Uses the system display density and truncates the result. For example, 16 dp at density 1.5
    // is 24 px, and 3 dp at 1.5 is 4 px, since 4.5 is cut to 4.
    float density = Resources.getSystem().getDisplayMetrics().density;
    return (int)(dp * density);
  }
}
