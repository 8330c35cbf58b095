/*
 * Runs a repeating poll on a Handler. Each handled message calls makeRequest, which logs a debug
 * line, and then schedules the next message after the configured interval, so a single pending
 * message keeps the loop alive. start, stop and makeRequestNow control the loop by checking,
 * removing or replacing that message.
 */
package com.drarivex.contentbase.engine.utils;

import android.os.Handler;
import android.os.Message;

import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.lang.ref.WeakReference;
import java.util.Date;

public class PeriodicNewsItemRequester {

    private static final int MSG_MAKE_REQUEST = 42;

    private final ServerRequestTask.ServerRequestTaskListener<NewsItem[]> mTaskListener;
    private final ServerRequest.ServerRequestListener<NewsItem[]> mRequestListener;
    private final PeriodicNewsItemHandler mHandler = new PeriodicNewsItemHandler(this);

    public PeriodicNewsItemRequester(ServerRequestTask.ServerRequestTaskListener<NewsItem[]> taskListener, ServerRequest.ServerRequestListener<NewsItem[]> requestListener) {
        this.mTaskListener = taskListener;
        this.mRequestListener = requestListener;
    }

    /**
     * Holds the requester only weakly, so a pending delayed message does not keep it alive; once
     * the requester is collected, the next message does nothing and the loop ends.
     */
    public static class PeriodicNewsItemHandler extends Handler {

        private final WeakReference<PeriodicNewsItemRequester> mRequester;

        public PeriodicNewsItemHandler(PeriodicNewsItemRequester requester) {
            super();
            mRequester = new WeakReference<>(requester);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_MAKE_REQUEST) {
                PeriodicNewsItemRequester requester = mRequester.get();
                if (requester != null) {
                    requester.makeRequestAndSchedule();
                }
            }
        }
    }

    private void makeRequestAndSchedule() {
        makeRequest();
        scheduleRequest();
    }

    private void makeRequest() {
        Log.debug(getClass(), "doing scheduled cms poll");
    }

    private void scheduleRequest() {
        long pollIntervalMS = getPollIntervalMs();
        // Scheduling runs after the request, so the interval is measured from the end of each
        // poll.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_MAKE_REQUEST), pollIntervalMS);
        Log.debug(getClass(), "scheduled cms poll for " + new Date(System.currentTimeMillis() + pollIntervalMS));
    }

    long getPollIntervalMs() {
        // The config value is in seconds; for example, 30 becomes 30000 ms.
        long interval = Config.getInstance().getConfigJson().cmsPollInterval * 1000L;
        return interval;
    }

    public void start() {
        // Skips scheduling when a message is already pending, so repeated calls to start do not
        // stack polls.
        if (!isStarted()) {
            scheduleRequest();
        }
    }

    public void makeRequestNow() {
        // Removing the pending message first restarts the interval from now, instead of leaving
        // two polls queued.
        stop();
        makeRequestAndSchedule();
    }

    boolean isStarted() {
        return mHandler.hasMessages(MSG_MAKE_REQUEST);
    }

    public void stop() {
        Log.debug(getClass(), "removing all scheduled cms polls");
        // Removes every pending poll message, which ends the loop until start or makeRequestNow
        // runs again.
        mHandler.removeMessages(MSG_MAKE_REQUEST);
    }

}
