package com.fenvovel.tnt.tntserverproxy;

import com.fenvovel.tnt.comm.Comm;
import com.fenvovel.tnt.comm.CommEvent;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.tracking.TrackingManager;

import java.util.Vector;

/**
 * Queue between Proxy and Comm. addRequest only queues; one worker thread builds each request
 * root and hands it to Comm, one request at a time. The next request goes when the current one
 * reports networkFinished or networkError, or when REQUEST_TIMEOUT passes.
 * Proxy queues TYPE_BLOCK exactly for requests with an action node, so a non-null action node
 * marks a blocking request here.
 */
public class RequestManager implements Runnable
{
    public static final String CLASS_NAME = "com.fenvovel.tnt.tntserverproxy.RequestManager";

    /**
     * Upper bound for one request, in ms. Comm's own watchdog is an hour.
     */
    public static long REQUEST_TIMEOUT = 300000;

    private static final RequestManager instance = new RequestManager();

    private final Object lock = new Object();
    private final Vector<Request> queue = new Vector<Request>();
    private Request current;
    private CommEvent currentEvent;
    private long deadline;
    private Thread worker;

    private volatile NetworkingCallback defaultCallback;
    private volatile long commEventTime;
    private TxNode events;
    private boolean eventsKnown;

    private RequestManager()
    {
    }

    public static RequestManager getInstance()
    {
        return instance;
    }

    public void setDefaultNetworkingCallback(NetworkingCallback callback)
    {
        defaultCallback = callback;
    }

    public NetworkingCallback getDefaultNetworkingCallback()
    {
        return defaultCallback;
    }

    /**
     * Time stamped on the root of auto-sync requests (those without an action node).
     */
    public void setCommEventTime(long time)
    {
        commEventTime = time;
    }

    public void setEvents(TxNode events)
    {
        synchronized (lock) {
            this.events = events;
            eventsKnown = true;
        }
    }

    /**
     * Never blocks. Blocking requests go before waiting auto-syncs; an auto-sync already waiting
     * with the same callback absorbs a new one.
     */
    public void addRequest(byte type, long time, NetworkingCallback callback, TxNode action, boolean gpsAndEvents)
    {
        if (callback == null) {
            callback = defaultCallback;
        }
        synchronized (lock) {
            int i = queue.size();
            if (action == null) {
                for (int j = 0; j < queue.size(); j++) {
                    Request r = queue.elementAt(j);
                    if (r.actionNode == null && r.callback == callback) {
                        return;
                    }
                }
            } else if (type == Request.TYPE_BLOCK) {
                i = 0;
                while (i < queue.size() && queue.elementAt(i).actionNode != null) {
                    i++;
                }
            }
            queue.insertElementAt(new Request(time, callback, action, gpsAndEvents), i);
            if (worker == null) {
                worker = new Thread(this, "RequestManager");
                worker.setDaemon(true);
                worker.start();
            }
            lock.notifyAll();
        }
    }

    public void networkFinished()
    {
        synchronized (lock) {
            if (current != null) {
                complete();
            }
        }
    }

    /**
     * Idempotent: an event that is not the current one is ignored.
     */
    public void networkError(CommEvent event, boolean retry)
    {
        synchronized (lock) {
            if (current == null || (event != null && event != currentEvent)) {
                return;
            }
            if (retry && event != null) {
                try {
                    currentEvent = Comm.getInstance().retry(event, false);
                    deadline = System.currentTimeMillis() + REQUEST_TIMEOUT;
                    return;
                } catch (Exception e) {
                    Logger.error("retry failed: " + e, CLASS_NAME);
                }
            }
            complete();
        }
    }

    /**
     * Drops waiting blocking requests and cancels the running one; its callback hears nothing
     * more.
     */
    public void cancelBlockRequest()
    {
        synchronized (lock) {
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (queue.elementAt(i).actionNode != null) {
                    queue.removeElementAt(i);
                }
            }
            if (current != null && current.actionNode != null) {
                if (currentEvent != null) {
                    currentEvent.isCancelled = true;
                }
                complete();
            }
        }
    }

    private void complete()
    {
        current = null;
        currentEvent = null;
        lock.notifyAll();
    }

    public void run()
    {
        while (true) {
            Request r;
            Request timedOut = null;
            CommEvent timedOutEvent = null;
            synchronized (lock) {
                while (current != null || queue.isEmpty()) {
                    long left = deadline - System.currentTimeMillis();
                    if (current != null && left <= 0) {
                        timedOut = current;
                        timedOutEvent = currentEvent;
                        if (timedOutEvent != null) {
                            timedOutEvent.isCancelled = true;
                        }
                        complete();
                        break;
                    }
                    try {
                        lock.wait(current != null ? left : 0);
                    } catch (InterruptedException e) {
                    }
                }
                if (timedOut != null) {
                    r = null;
                } else {
                    r = queue.remove(0);
                    current = r;
                    deadline = Long.MAX_VALUE;
                }
            }
            if (timedOut != null) {
                Logger.debug("request timed out", CLASS_NAME);
                try {
                    if (timedOut.callback != null) {
                        timedOut.callback.networkTimeout(timedOutEvent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            send(r);
        }
    }

    private void send(Request r)
    {
        try {
            TxNode gpsNode = null;
            TxNode eventsNode = null;
            if (r.actionNode == null || r.gpsAndEvents) {
                gpsNode = TrackingManager.getInstance().getGpsNode();
                eventsNode = getEvents();
            } else {
                TrackingManager.sentGpsCount = 0;
            }
            long time = (r.actionNode == null) ? commEventTime : r.time;
            TxNode root = DeviceAbstraction.getInstance().getRequestNode(time, r.actionNode, gpsNode, eventsNode);

            synchronized (lock) {
                // cancelled while the root was built
                if (current != r) {
                    return;
                }
                // Proxy statics are read here: settings may change while requests wait.
                currentEvent = Comm.getInstance().sendData(
                        r.actionNode != null ? Comm.PRIORITY_HIGH : Comm.PRIORITY_NORMAL,
                        root, r.callback, null, 0, Proxy.HOST_NAME, Proxy.APP_NAME,
                        Proxy.HOST_PORT, Proxy.SERVLET_TK, Proxy.httpsSupported,
                        false, null, null, null);
                deadline = System.currentTimeMillis() + REQUEST_TIMEOUT;
                // without a callback nothing will report back
                if (r.callback == null) {
                    complete();
                }
            }
        } catch (Exception e) {
            Logger.error("send failed: " + e, CLASS_NAME);
            e.printStackTrace();
            synchronized (lock) {
                if (current == r) {
                    complete();
                }
            }
        }
    }

    /**
     * The pending events batch; until EventHandler publishes one, it is read from the store.
     */
    private TxNode getEvents()
    {
        synchronized (lock) {
            if (eventsKnown) {
                return events;
            }
        }
        TxNode stored;
        try {
            stored = EventHandler.getInstance().getEvents(EventHandler.MAX_EVENTS_SIZE);
        } catch (Exception e) {
            Logger.error("reading stored events failed: " + e, CLASS_NAME);
            return null;
        }
        synchronized (lock) {
            if (!eventsKnown) {
                events = stored;
                eventsKnown = true;
            }
            return events;
        }
    }
}
