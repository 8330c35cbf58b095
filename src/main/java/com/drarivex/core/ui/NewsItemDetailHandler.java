/*
 * Loads a news item detail asynchronously from either a path or a full URL. The input is prefixed
 * with cmsDomain unless it already contains it. It is then wrapped in a NewsItemRequest parsed by
 * NewsItemParser and run on a ServerRequestTask. The two listeners passed in receive the request's
 * and the task's results.
 */
package com.drarivex.core.ui;

import com.drarivex.contentbase.engine.parsers.NewsItemParser;
import com.drarivex.contentbase.engine.requests.NewsItemRequest;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

public class NewsItemDetailHandler {

    public static void loadNewsItemDetail(String detail_url,
                                          ServerRequest.ServerRequestListener<NewsItem> additionalRequestListener,
                                          final ServerRequestTask.ServerRequestTaskListener<NewsItem> listener) {
        String url = getDetailUrl(detail_url);

        if (url != null) {
            getNewsItemJson(url, listener, additionalRequestListener);
        }
    }

    /**
     * contains matches the domain anywhere in the string; e.g. with domain D, "/a/1" becomes
     * "D/a/1" while "D/a/1" is kept. Whenever this returns, the result is non-null.
     */
    private static String getDetailUrl(String detail_url) {
        String url = null;
        String domainName = Config.getInstance().getConfigJson().cmsDomain;

        if (detail_url.contains(domainName))
            url = detail_url;
        else
            url = domainName + detail_url;

        return url;
    }

    /**
     * additionalRequestListener goes to the request and listener to the task, which runs the
     * request in parallel with the default cache mode.
     */
    private static void getNewsItemJson(String url,
                                        ServerRequestTask.ServerRequestTaskListener<NewsItem> listener,
                                        ServerRequest.ServerRequestListener<NewsItem> additionalRequestListener) {
        NewsItemRequest req = new NewsItemRequest(url,
                Http.CacheMode.DEFAULT,
                new NewsItemParser(),
                additionalRequestListener);

        ServerRequestTask<NewsItem> task = new ServerRequestTask<>(listener);
        task.executeInParallel(req);
    }
}
