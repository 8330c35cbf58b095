/*
 * Keeps the URL the request was built with and returns that same string from getUrl, which this
 * class overrides.
 */
package com.drarivex.shared.engine.requests;

import android.graphics.Bitmap;

import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

public class BitmapRequest extends ServerRequest<Bitmap> {
  private final String mUrl;

  public BitmapRequest(String url, Http.CacheMode cachemode, Parser<Bitmap> parser,
      ServerRequestListener<Bitmap> listener) {
    super(url, cachemode, parser, listener);
    this.mUrl = url;
  }

  @Override
  public String getUrl() {
    return mUrl;
  }
}
