/*
 * A process-wide holder for the contestant list. It fetches the list from the configured server
 * URL, keeps the last successful parse and passes results to weakly held listeners.
 * doRequestUpdateContestants starts a parallel ServerRequestTask. A parsed array arrives through
 * onResult, which replaces the cache and calls handleContestantsUpdated, while onError clears the
 * cache and calls handleContestantsUpdateFailed. Listeners are held weakly so registering does not
 * keep them alive, and dead entries are pruned when a listener is added.
 */
package com.drarivex.inappvoting.engine;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.requests.ContestantsRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ContestantJson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContestantsController
        implements ServerRequest.ServerRequestListener<ContestantJson[]>, ServerRequestTask.ServerRequestTaskListener<ContestantJson[]>  {
    private static ContestantsController sInstance = null;

    public interface ContestantsListener {
        void handleContestantsUpdated(ContestantJson[] contestants);
        void handleContestantsUpdateFailed();
    }

    public static ContestantsController getInstance() {
        return ContestantsControllerHolder.sInstance;
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM runs that class
     * initialisation only once.
     */
    private static class ContestantsControllerHolder {
        static ContestantsController sInstance = new ContestantsController();
    }

    private ArrayList<WeakReference<ContestantsListener>> mListeners = new ArrayList<>(); //not synchronized

    private ContestantJson[] mContestants = null;

    /**
     * Walks backwards so that removing index i-1 does not shift entries not yet visited; with
     * three entries it checks index 2, then 1, then 0.
     */
    private void cleanupListeners() {
        if (mListeners.size() != 0) {
            for(int i = mListeners.size() ; i > 0; i--) {
                WeakReference<ContestantsListener> l = mListeners.get(i-1);
                if (l.get() == null) {
                    mListeners.remove(i-1);
                }
            }
        }
    }

    /**
     * Listeners are compared by identity, so adding the same listener twice leaves a single entry.
     */
    public void addListener(ContestantsListener l) {
        cleanupListeners();
        for(WeakReference<ContestantsListener> listener : mListeners) {
            if (listener.get() == l) {
                return;
            }
        }
        mListeners.add(new WeakReference<ContestantsListener>(l));
    }

    /**
     * Removes only the first match found from the end and returns false when the listener is not
     * registered.
     */
    public boolean removeListener(ContestantsListener l) {
        // the list holds weak references, so match on the referenced listener
        for(int i = mListeners.size() ; i > 0; i--) {
            if (mListeners.get(i-1).get() == l) {
                mListeners.remove(i-1);
                return true;
            }
        }
        return false;
    }

    /*
     *	ServerRequestListener implementation
     */
    @Override
    public void onResult(ServerRequest<ContestantJson[]> serverRequest, ContestantJson[] contestants) {
        // A null array keeps the previous cache and notifies no one.
        if (contestants != null) {  //only overwrite contestants in case of parse success
            mContestants = contestants;
            for(WeakReference<ContestantsListener> l : mListeners) {
                if (l.get() != null) {
                    l.get().handleContestantsUpdated(mContestants);
                }
            }
        }
    }

    @Override
    public void onRequestStarted(ServerRequest<ContestantJson[]> serverRequest) {

    }

    @Override
    public void onError(ServerRequest<ContestantJson[]> serverRequest, ErrorType type, Exception error) {
        // After an error the cache is dropped, so getContestants returns null until the next
        // successful result.
        mContestants = null;
        for(WeakReference<ContestantsListener> l : mListeners) {
            if (l.get() != null) {
                l.get().handleContestantsUpdateFailed();
            }
        }
    }

    @Override
    public void onCancelled(ServerRequest<ContestantJson[]> serverRequest) {

    }

    /*
     * ServerRequestTaskListener implementation
     */
    @Override
    public void onRequestFinished(ServerRequest<ContestantJson[]> serverRequest, ContestantJson[] contestants, boolean success) {

    }

    public void doRequestUpdateContestants() {
        String contestantsUrl = SharedConfig.getInstance().getSharedConfigJson().getServerContestantsUrl();
        // With a null or empty URL no request is made and no listener is called.
        if (contestantsUrl != null && contestantsUrl.length() > 0){
            // This object is both the task listener and the request listener; onRequestFinished
            // does nothing, so results come in through onResult and onError.
            new ServerRequestTask<ContestantJson[]>(this).executeInParallel(new ContestantsRequest(contestantsUrl, Http.CacheMode.DEFAULT, new ContestantParser(ContestantJson[].class), this));
        }
    }

    /**
     * Returns the cached array itself. It is null before the first success and after any error.
     */
    public ContestantJson[] getContestants() {
        return mContestants;
    }
}
