/*
 * Reports app lifecycle events to a SpringMobile tracker held by a lazily created singleton. A
 * background thread waits on its own monitor. pause wakes it, and after a one-second sleep it
 * commits a BACKGROUND event. A resume during that sleep interrupts it, so no event is sent; a
 * resume while the thread is idle commits FOREGROUND. start commits one empty event once, and
 * destroy commits CLOSED when the foreground counter is zero.
 */
package com.drarivex.core.ui;

import android.content.Context;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;
import java.util.Map;

public class SpringMobileHelper {
    private SpringMobile spring = null;
    private boolean isStarted = false;
    private int foregroundCounter = 0;
    private static SpringMobileHelper singelton = null;

    private SpringMobileHelper() {
        // The thread starts before spring is assigned; it only touches spring after being
        // notified.
        sendBackground.start();
    }

    /**
     * The arguments are used only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static SpringMobileHelper getInstance(String host, String ahpid, Context appContext) {
        if (singelton == null) {
            singelton = new SpringMobileHelper();
            singelton.spring = new SpringMobile(host, ahpid, appContext);
        }
        return singelton;
    }

    public void start() {
        if (!isStarted) {
            isStarted = true;
            Map<String, Object> data = new HashMap<String, Object>();
            spring.commit(data);
        }
    }

    public void resume() {
        ++foregroundCounter;
        
        // WAITING means the thread is idle in wait(); any other state, such as TIMED_WAITING in
        // its sleep, means a background event is pending, and the interrupt cancels it, so a quick
        // pause and resume sends neither event.
        if (sendBackground != null && sendBackground.getState() != Thread.State.WAITING) {
            sendBackground.interrupt();
        } else {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("ac", "spring.FOREGROUND");
            spring.commit(data);
        }
    }

    public void pause() {
        --foregroundCounter;
        
        // If a send is already pending, the interrupt cancels it and the thread goes back to
        // waiting; only an idle thread is notified and schedules a new send.
        if (sendBackground != null && sendBackground.getState() != Thread.State.WAITING) {
            sendBackground.interrupt();
        } else if (sendBackground != null) {
            // notify needs the thread's monitor, which run() also synchronises on.
            synchronized (sendBackground) {
                sendBackground.notify();
            }
        }
    }

    public void destroy() {
        // Only when pauses have balanced resumes; join waits up to one second for a pending
        // background send before CLOSED is committed, and an interrupted join skips the event.
        int fc = this.foregroundCounter;
        
        if (fc == 0) {
            try {
                sendBackground.join(1000);
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("ac", "spring.CLOSED");
                spring.commit(data);
            } catch (InterruptedException e) {
            }
        }
    }

    private final Thread sendBackground = new Thread() {
        @Override
        public void run() {
            super.run();
            for (;;) { //fucking forever ;-)
                // wait() releases the monitor while idle, but sleep(1000) keeps it for the whole
                // delay.
                synchronized (sendBackground) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt while idle just starts another wait.
                        continue;
                    }
                    
                    try {
                        sleep(1000);
                        
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("ac", "spring.BACKGROUND");
                        spring.commit(data);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        
    };

}
