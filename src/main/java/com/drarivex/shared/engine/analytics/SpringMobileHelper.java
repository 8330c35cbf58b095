/*
 * Reports the app's lifecycle to SpringMobile through a lazily created singleton, committing
 * parameter maps for the start, foreground, background and closed states. resume and pause keep a
 * count of foreground entries. A private thread owned by each instance turns a pause into a
 * spring.BACKGROUND commit one second later, unless resume interrupts it first. destroy acts only
 * when that count is zero: it stops the thread, commits spring.CLOSED and drops the singleton so
 * the next getInstance builds a fresh one.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;
import java.util.Map;

public class SpringMobileHelper {

    private static SpringMobileHelper singelton = null;
    private SpringMobile spring = null;
    private boolean isStarted = false;
    /**
     * Number of resume calls minus pause calls; destroy acts only when it is zero.
     */
    private int foregroundCounter = 0;
    private volatile boolean isDestroyed = false;

    private SpringMobileHelper() {
    }

    /**
     * The arguments are used only on the first call. Later calls, until destroy, return the
     * existing instance and ignore them.
     */
    public static SpringMobileHelper getInstance(String domain, String service_id, Context ctx) {

        if (singelton == null) {
            singelton = new SpringMobileHelper();
            singelton.spring = new SpringMobile(domain, service_id, ctx);
        }


        return singelton;
    }

    public void start() {
        if (!isStarted) {
            isStarted = true;

            Map<String, Object> parameters = new HashMap<>();

            spring.commit(parameters);
        }
    }

    public void resume() {
        foregroundCounter++;
        // A thread in WAITING is idle, so FOREGROUND is committed; otherwise a BACKGROUND
        // countdown is pending and the interrupt cancels it, so a pause followed by a resume
        // within one second sends neither state.
        if (sendBackground == null || sendBackground.getState() == Thread.State.WAITING) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("ac", "spring.FOREGROUND");
            spring.commit(parameters);
        } else {

            sendBackground.interrupt();
        }
    }

    public void pause() {
        foregroundCounter--;
        // Cancels a countdown that is already running, then notify wakes the waiting thread to
        // begin a new one-second countdown toward spring.BACKGROUND.
        if (sendBackground != null && sendBackground.getState() != Thread.State.WAITING) {
            sendBackground.interrupt();
        }
        synchronized (sendBackground) {
            sendBackground.notify();
        }

    }

    public void destroy() {
        // While a resume is still unmatched by a pause, destroy does nothing and the singleton
        // stays.
        if (foregroundCounter == 0) {
            try {
                // isDestroyed is set under the lock the thread waits on, and notify makes the
                // thread leave its loop; join then waits up to one second for it. If join is
                // interrupted, CLOSED is not committed, but the singleton is still cleared.
                synchronized (sendBackground) {
                    isDestroyed = true;
                    sendBackground.notify();
                }
                sendBackground.join(1000);
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("ac", "spring.CLOSED");
                spring.commit(parameters);
            } catch (InterruptedException e) {
            }
            singelton = null;
        }

    }

    /**
     * Thread that waits one second after being woken before sending spring.BACKGROUND;
     * an interrupt during the wait or the delay skips the send.
     */
    private final Thread sendBackground = new Thread() {

        @Override
        public void run() {
            super.run();
            while (true) {
                // The lock is held through the one-second sleep, so pause and destroy wait for it
                // until the sleep ends or is interrupted.
                synchronized (sendBackground) {

                    if (isDestroyed) {
                        break;
                    }
                    try {
                        sendBackground.wait();
                    } catch (InterruptedException e) {
                        // go to the beginning of the loop
                        continue;
                    }
                    // Checked again after waking, so a notify from destroy ends the thread instead
                    // of sending BACKGROUND.
                    if (isDestroyed) {
                        break;
                    }

                    try {
                        sleep(1000);
                        Map<String, Object> parameters = new HashMap<>();
                        parameters.put("ac", "spring.BACKGROUND");

                        spring.commit(parameters);

                    } catch (InterruptedException e) {
                    }

                }
            }
        }
    };

    {
        // Starts the thread as soon as the instance is built; it first blocks in wait until a
        // pause or destroy notifies it.
        sendBackground.start();
    }


}
