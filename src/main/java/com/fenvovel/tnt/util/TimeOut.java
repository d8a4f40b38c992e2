/*
 * Runs one background thread that counts down Watchable items and fires their timeout callbacks.
 * Callers take the lazily created singleton, register items with startWatch, which stamps an
 * absolute expiry time on the item and wakes the thread, and cancel them with stopWatch, which
 * sets the expiry to -1. While the list is empty the thread waits on watchMutex. Otherwise it
 * copies the list every 300 ms, refreshes each item's remaining-seconds text and calls timeout()
 * on expired items; stop() ends the loop.
 */
package com.fenvovel.tnt.util;

import com.fenvovel.tnt.datatypes.DataUtil;
import com.fenvovel.tnt.log.Logger;

import java.util.Vector;

public class TimeOut implements Runnable {
    public static final long SLEEP_TIMEOUT = 300; // 300 ms

    public static final String loginfo = "com.fenvovel.tnt.util.TimeOut";

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile TimeOut instance = null;
    
    private static Object instanceMutex = new Object();

    /**
     * Items being watched, guarded by watchMutex; startWatch checks contains first, so an item
     * appears at most once.
     */
    private Vector watchables = new Vector();

    private boolean isRunning = false;

    private Object watchMutex = new Object();

    /**
     * Construction starts the watcher thread at once, which is why creation goes through
     * getInstance.
     */
    private TimeOut() throws Exception {
        this.isRunning = true;
        Thread t = new Thread(this);
        t.start();
    }

    public static TimeOut getInstance() throws Exception {
        if (instance == null) {
            synchronized(instanceMutex) {
                if (instance == null)
                    instance = new TimeOut();
            }
        }
        return instance;
    }

    /**
     * Clears the run flag and wakes the thread if it is blocked on an empty list; the loop then
     * exits after its current pass and sleep.
     */
    public void stop() throws Exception {
        this.isRunning = false;
        synchronized (watchMutex) {
            watchMutex.notify();
        }
    }

    // -- watchable objects
    public void startWatch(Watchable c, long timeout) throws Exception {
        // Show the remaining time in the object right away,
        // rounded to seconds
        c.appendWatchableContent("<" + (timeout / 1000) + " sec>");
        // Expiry is absolute: a 5000 ms timeout started at time T expires at T+5000. Calling this
        // for an item already in the list only restarts its countdown, and notify wakes a thread
        // waiting on an empty list.
        synchronized (watchMutex) {
            c.setETime(System.currentTimeMillis() + timeout);

            // Add the item to the list of items to watch again
            if (!watchables.contains(c)) {
                watchables.addElement(c);
            }
            watchMutex.notify();
        }
    }

    /**
     * Setting expiry to -1 also makes the run loop skip the item if it is in a copy that was
     * already taken.
     */
    public void stopWatch(Watchable c) throws Exception {
        synchronized (watchMutex) {
            watchables.removeElement(c);
            c.setETime(-1);
        }
    }

    public void run() {
        try {
            long dt = 0;
            int i = 0;
            Watchable item;
            Vector v;
            long etime = 0;
            long stime = System.currentTimeMillis();
            while (this.isRunning) {
                // A fresh copy on each pass lets timeout() and the content callbacks run without
                // holding watchMutex, so they can call startWatch or stopWatch themselves.
                v = new Vector();
                synchronized (watchMutex) {
                    while (this.isRunning && watchables.size() == 0) {
                        try {
                            watchMutex.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // get a copy of the vector, so we won't hold the lock & loop
                    for (i = 0; i < watchables.size(); i++)
                        v.addElement(watchables.elementAt(i));
                }
                i = 0;
                while (i < v.size()) {
                    try {
                        item = (Watchable) v.elementAt(i);
                        etime = item.getETime();
                        dt = etime - System.currentTimeMillis();

                        if (etime != -1) {
                            // dt is the milliseconds left, and an expiry of -1 means the watch was
                            // stopped or has already fired. The shown seconds are truncated, so
                            // 2999 ms left displays as <2 sec>.
                            if (dt < 0) {
                                // item timed out
                                item.setETime(-1);
                                Logger.debug("item timed out", loginfo);
                                // Expiry was set to -1 before this callback, so a restart made
                                // inside timeout() can be detected just below.
                                item.timeout();
                                // remove it from the list, unless its watch was restarted meanwhile
                                synchronized (watchMutex) {
                                    // If timeout() called startWatch again, the expiry is no
                                    // longer -1 and the item stays watched.
                                    if (item.getETime() == -1)
                                        watchables.removeElement(item);
                                }
                            } else {
                                // update the item
                                item.updateWatchableContent("<" + (dt / 1000) + " sec>");
                            }
                        }
                    } catch (Exception e) {
                        // A failing item is logged and skipped, and the rest of the copy is still
                        // processed.
                        Logger.error("Timeout.run() caught E = " + e.getMessage(), loginfo);
                        e.printStackTrace();
                    }
                    i++;
                }
                // Fixed poll interval, so a timeout can fire up to about one interval after its
                // expiry, and the displayed seconds refresh at this rate.
                DataUtil.sleep(TimeOut.SLEEP_TIMEOUT);
            }

            Logger.debug("------ TimeOut:exit", loginfo);

        } catch (Exception e) {
            Logger.error("Timeout.run() caught E = " + e.getMessage(), loginfo);
            e.printStackTrace();
        }
    }
}
