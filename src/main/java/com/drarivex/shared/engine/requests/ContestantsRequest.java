/*
 * A contestant request: the response stream goes to the inherited ContestantParser, and the parsed
 * array is logged and returned as the request's result.
 */
package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.types.ContestantJson;

import java.io.InputStream;

public class ContestantsRequest extends ServerRequest<ContestantJson[]> {

  public ContestantsRequest(String url, Http.CacheMode cachemode, ContestantParser parser,
          ServerRequestListener<ContestantJson[]> listener) {
    super(url, cachemode, parser, listener);
  }

  @Override
  protected ContestantJson[] handleData(InputStream inputStream, String encoding) throws Exception {
    Log.debug(this.getClass(), "handleData()");

    ContestantJson[] result = mParser.parse(inputStream, encoding, true);
    // Concatenating an array prints its type and identity hash, so this log shows which array came
    // back but not its entries.
    Log.debug(this.getClass(), "#$# result: " + result);

    return result;
  }
}
