/*
 * Runs one background worker that takes queued network requests in priority order and runs each on
 * its own thread under a deadline. Callers add work through sendData or retry, which insert into a
 * queue guarded by commMutex and wake the worker waiting on that monitor. For each event, the
 * worker consults the callback's checkPreConnect, starts the event's thread, then polls once a
 * second until stopWatch clears the deadline, the event is cancelled or the deadline passes. The
 * worker is created by getInstance and ends after stop.
 */
package com.fenvovel.tnt.comm;

import com.fenvovel.tnt.datatypes.DataUtil;
import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.log.Logger;

import java.util.Vector;

public class Comm implements Runnable {

    public static byte type = Comm.TYPE_HTTP;
    public static boolean isAllowFlush = true;

    public static long HTTP_TIMEOUT = 180000;
    public static long RECOVER_TIMEOUT = 12000;
    public static byte SOCKET_CREATE_RETRIES = 1;
    public static byte HTTP_CREATE_RETRIES = 1;
    public static long SOCKET_CREATE_SLEEP = 5000;

    public static long MSG_GPS_DATA = 100;
    public static long MSG_NEW_GPS_DATA = 0x7A;

    public static final int PRIORITY_HIGH = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW = 2;
    /**
     * Lower than every public priority, so a retried event goes ahead of all queued non-retry
     * events but behind earlier retries.
     */
    private static final int PRIORITY_RETRY = -1;

    public static final byte TYPE_SOCKET = 0;
    public static final byte TYPE_HTTP = 1;
    public static final byte TYPE_HTTPS = 2;

    public static final int UNKNOWN_NETWORK = 0;
    public static final int VALID_NETWORK = 1;
    public static final int NON_VALID_NETWORK = 2;

    /**
     * Volatile so the double-checked null test in getInstance sees a fully constructed instance.
     */
    private static volatile Comm instance = null;
    private static Object instanceMutex = new Object();
    private CommEvent currentEvent;
    private Vector queue = new Vector();
    private Object commMutex = new Object();
    public final static String loginfo = "com.fenvovel.tnt.comm.Comm";
    public static boolean isRunning = true;
    /**
     * Deadline in epoch milliseconds for the running event; -1 means no watch is active and ends
     * the worker's wait loop.
     */
    private long eTime;

    public boolean isSending = true;

    /**
     * Starting the thread here gives each instance exactly one worker running run().
     */
    private Comm() throws Exception {
        Thread t = new Thread(this);
        t.start();
    }

    public static Comm getInstance() throws Exception {
        if (instance == null) {
            synchronized (instanceMutex) {
                if (instance == null) {
                    instance = new Comm();
                }
            }
        }
        return instance;
    }

    public void stop() {
        synchronized (commMutex) {
            isRunning = false;
            commMutex.notify();
        }
    }

    public CommEvent sendData(int priority, TxNode header, Networking callback,
            GPSSource gps, int maxFixes, String host, String app,
            String port, String servlet, boolean httpsSupport,
            boolean isWaitCanvas, String wait, String outMsg, String inMsg)
            throws Exception {
        CommEvent ev = new CommEvent(priority, header, outMsg, inMsg,
                isWaitCanvas, callback, gps, maxFixes, host, app, port,
                servlet, httpsSupport);
        return sendData(ev, wait);
    }

    /**
     * The loop stops at the first queued event with a strictly larger priority value, which keeps
     * equal priorities in arrival order. For example, queued priorities 0,1,1,2 plus a new 1 gives
     * index 3.
     */
    private CommEvent sendData(CommEvent ev, String wait) throws Exception {
        synchronized (commMutex) {
            int i = 0;
            for (; i < queue.size(); i++) {
                CommEvent e = (CommEvent) queue.elementAt(i);
                if (ev.priority < e.priority) {
                    break;
                }
            }
            queue.insertElementAt(ev, i);
            if (ev.callback != null && ev.isWaitCanvas) {
                // Progress is shown only when there is a callback and the event asked for the wait
                // canvas.
                ev.callback.showProgress(wait, Networking.EVENT_UI_MSG);
            }
            commMutex.notify();
            return ev;
        }
    }

    /**
     * Acts only on the event being run, so calls for queued or finished events are ignored.
     */
    public void startWatch(long timer, CommEvent ev) throws Exception {
        if (currentEvent == ev) {
            eTime = System.currentTimeMillis() + timer;
        }
    }

    public void stopWatch(CommEvent ev) throws Exception {
        if (currentEvent == ev) {
            eTime = -1;
        }
    }

    /**
     * Copies the event rather than requeueing it, and shows its outMsg as the wait text.
     */
    public CommEvent retry(CommEvent ev, boolean showProgress) throws Exception {
        CommEvent e = new CommEvent(ev, showProgress);
        e.priority = PRIORITY_RETRY;
        return sendData(e, e.outMsg);
    }

    public CommEvent retry(CommEvent ev) throws Exception {
        return retry(ev, true);
    }

    public void stopAllEvents() throws Exception {
        synchronized (commMutex) {
            // The running event's thread is not stopped; the flag only makes the run loop stop
            // waiting on it.
            if (currentEvent != null) {
                currentEvent.isCancelled = true;
            }
            for (int i = 0; i < queue.size(); i++) {
                ((CommEvent) queue.elementAt(i)).isCancelled = true;
            }
            queue.removeAllElements();
        }
    }

    public void run() {
        while (isRunning) {
            try {
                currentEvent = null;
                synchronized (commMutex) {
                    // The loop tolerates spurious wakeups; stop sets isRunning false so the wait
                    // can end on an empty queue.
                    while (queue.size() == 0 && isRunning) {
                        try {
                            commMutex.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!isRunning) {
                        return;
                    }
                    if (queue.size() > 0) {
                        currentEvent = (CommEvent) queue.firstElement();
                        queue.removeElementAt(0);
                    }
                }

                // Continue still runs the finally block, so a skipped cancelled event gets timeout
                // called.
                if (currentEvent == null || currentEvent.isCancelled) {
                    continue;
                }

                if (currentEvent.callback != null
                        && !currentEvent.callback.checkPreConnect(currentEvent)) {
                    Logger.debug("PreConn -> relooping", loginfo);
                    // A failed pre-connect check drops the event after reporting the error without
                    // retry; the finally block then calls timeout on it.
                    currentEvent.callback.handleCommExceptionWithoutRetry(
                            currentEvent, new Exception("network error!"));
                    continue;
                }

                Logger.debug("after cpc", loginfo);
                // start event;
                startWatch(HTTP_TIMEOUT, currentEvent);
                Thread t = new Thread(currentEvent);
                t.start();

                // wait until the event stops the watch, is cancelled or
                // times out.
                while (isRunning && eTime != -1 && !currentEvent.isCancelled) {
                    if ((eTime - System.currentTimeMillis()) < 0) {
                        // Rechecked because stopWatch may clear the deadline between the loop test
                        // and here, which avoids timing out a finished event.
                        if (eTime != -1) {
                            currentEvent.timeout();
                        }
                        eTime = -1;
                    } else {
                        DataUtil.sleep(1000);
                    }
                }

                // Cleared so the finally block calls timeout only when an exception or a continue
                // left an event set.
                currentEvent = null;
            } catch (Exception e) {
                Logger.debug("comm.run() caught " + e.getMessage() + ", "
                        + e.getClass().getName(), loginfo);
            } finally {
                try {
                    if (currentEvent != null) {
                        currentEvent.timeout();
                    }
                } catch (Exception e) {
                    Logger.debug("comm.closeEvent caught " + e.getMessage()
                            + ", " + e.getClass().getName(), loginfo);
                }
                if (currentEvent != null) {
                    Logger.debug("comm event is processed", loginfo);
                }
            }
        }
    }

    public static void setAction(TxNode n, int action) throws Exception {
        // Appends the action as a value on the node.
        n.addValue(action);
    }

    public int getQueueSize() {
        // Counts only waiting events; the one being run was already removed.
        synchronized (commMutex) {
            return queue.size();
        }
    }
}
