/*
 * A category-list request: the response stream is handed whole to a CategoriesParser, and the
 * parsed array is logged and then returned.
 */
package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.CategoriesParser;
import com.drarivex.shared.engine.types.CategoryJson;

import java.io.InputStream;
import java.util.Arrays;

public class CategoriesRequest extends ServerRequest<CategoryJson[]> {

  public CategoriesRequest(String url, Http.CacheMode cachemode, CategoriesParser parser,
      ServerRequestListener<CategoryJson[]> listener) {
    super(url, cachemode, parser, listener);
  }

  @Override
  protected CategoryJson[] handleData(InputStream inputStream, String encoding) throws Exception {
    Log.debug(getClass(), "handleData()");
    CategoryJson[] result = mParser.parse(inputStream, encoding, true);
    // Arrays.toString lists each element's string form, and prints "null" if the parser returned
    // null.
    Log.debug(getClass(), "result: " + Arrays.toString(result));
    return result;
  }
}
