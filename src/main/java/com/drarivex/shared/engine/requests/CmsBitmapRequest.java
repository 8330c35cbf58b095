/*
 * Derives the fetch URL from a parameterised URL, a width and an image ratio, and keeps the raw
 * parameterised URL and the width readable through getters.
 */
package com.drarivex.shared.engine.requests;

import android.graphics.Bitmap;

import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

class CmsBitmapRequest extends BitmapRequest {
  private final String mParamUrl;
  private final int mWidth;

  public CmsBitmapRequest(String paramUrl, int width, ParamStringUtils.ImageRatio ratio,
          Parser<Bitmap> parser, ServerRequestListener<Bitmap> listener, Http.CacheMode cachemode) {
    super(ParamStringUtils.createParamUrl(paramUrl, width, ratio), cachemode, parser, listener);

    // Stored unchanged; getUrl returns the derived URL that was passed to the superclass.
    this.mParamUrl = paramUrl;
    this.mWidth = width;
  }

  public String getParamUrl() {
    return mParamUrl;
  }

  public int getWidth() {
    return mWidth;
  }
}
