/*
 * Fires a GET to the URL as rewritten by urlCacheBustify, with caching forced off and no parser,
 * so the response is never read into a result. The first getAsync builds the request and a no-op
 * listener, and each call runs the request on a new ServerRequestTask with no task listener.
 */
package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.StringUtil;
import com.drarivex.shared.engine.http.Http;

public class TrackerRequest {

    private final String mUrl;
    private ServerRequest<String> mRequest;
    /**
     * The strong field keeps the listener alive, since ServerRequest holds listeners only weakly.
     */
    private TrackerRequestListener mListener;

    public TrackerRequest(final String url) {
        mUrl = StringUtil.urlCacheBustify(url);
    }

    public void getAsync() {
        // The request is built only once, and later calls pass the same object to a new task.
        if(mListener == null) {
            mListener = new TrackerRequestListener();
            mRequest = new ServerRequest<String>(mUrl, Http.CacheMode.FORCE_DONT_USE, null, mListener);
        }

        ServerRequestTask<String> serverRequestTask = new ServerRequestTask<String>(null);
        serverRequestTask.execute(mRequest);
    }

    class TrackerRequestListener implements ServerRequest.ServerRequestListener <String> {

        @Override
        public void onRequestStarted(ServerRequest<String> serverRequest) {}

        @Override
        public void onError(ServerRequest<String> serverRequest, ErrorType errorType, Exception exception) {}

        @Override
        public void onCancelled(ServerRequest<String> serverRequest) {}

        @Override
        public void onRequestFinished(ServerRequest<String> serverRequest, String result, boolean hadData) {}
    }
}
