package com.fenvovel.tnt.log;

/**
 * Abstract log handler that implements a base platform neutral functionality
 * related to handling a logging thread with a log buffer. It is optional to
 * inherit the <code>ThreadedLogHandler</code> when implementing its
 * concrete subclasses since this class only facilitates technical details of
 * running a seperate thread for logging thats using a log buffer and is not
 * relevant to the logging functionality itself.
 */
public abstract class ThreadedLogHandler implements LogHandler, Runnable {
    /** flag controlling the log livecycle */
    protected boolean shuttingDown = false;

    /** thead that purges logs for this log handler */
    protected Thread loggingThread;

    /** object used to wake up suspended logging thread */
    protected final Object waitMutex = new Object();

    /** object used for synchronisation of the log buffer access */
    protected final Object bufferMutex = new Object();

    /** log buffer */
    protected StringBuffer logBuffer = new StringBuffer();

    /**
     * Starts the log thread
     */
    @Override
    public void start() {
        // A new thread is created only when none exists or the last one has ended, so repeated
        // calls do not run two loops at once.
        if (loggingThread == null || !loggingThread.isAlive()) {
            loggingThread = new Thread(this);
            loggingThread.start();
        }
    }
    
    /**
     * Stops or reinitializes the shutdwn flag and wakes up execution thread
     * 
     * @param shutdown
     *            {true} triggers logger permanent shutdown. Otherwise the
     *            logger will go into idle mode savind CPU resources and
     *            reactivate itself again upon new messages
     */
    @Override
    public void stop(boolean shutdown) {
        try {
            // The flag is set before notifying, so the woken thread sees whether this is a
            // permanent shutdown or idle mode.
            shuttingDown = shutdown;
            synchronized (waitMutex) {
                waitMutex.notifyAll();
            }
        } catch (Exception ex) {
        }
    }
}
