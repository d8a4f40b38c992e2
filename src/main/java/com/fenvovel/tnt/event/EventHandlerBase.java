/*
 * Base for the event pipeline: defines the numeric event type codes, stamps events with time and
 * GPS data, stores them and, for selected types, triggers an immediate upload. addEvent calls
 * storeEvent, then updateCrashTime, then possibly forceToSend, in that order. removeReceivedEvents
 * matches the server's acknowledgements against the stored batch and deletes matches through the
 * subclass hooks removeEvent and processDataTracker. The addEventInThread variants start one new
 * thread per call and route to the EventHandler singleton rather than to this instance.
 */
package com.fenvovel.tnt.event;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.tracking.TrackingManager;
import com.fenvovel.tnt.util.Observable;

public abstract class EventHandlerBase extends Observable
{
    /**
     * Defaults to true; when false addEvent only stores events and never forces a send.
     */
    private boolean enableForceSend = true;

    public void setEnableForceSend(boolean enable)
    {
        enableForceSend = enable;
    }

    public boolean getEnableForceSend()
    {
        return enableForceSend;
    }

    /**
     * Type codes are written at value position 1 of each event node; 40 to 46 and 51 have no
     * constant in this class.
     */
    public static final byte EVENT_LOGIN = 0;

    public static final byte EVENT_CLOCKIN = 1;

    public static final byte EVENT_CLOCKOUT = 2;

    public static final byte EVENT_FENVOVEL_START = 3;

    public static final byte EVENT_FENVOVEL_STOP = 4;

    public static final byte EVENT_SUSPEND = 5;

    public static final byte EVENT_RESUME = 6;

    public static final byte EVENT_EXIT = 7;

    public static final byte EVENT_FORCED_EXIT = 8;

    public static final byte EVENT_IN_OUT = 9;

    public static final byte EVENT_OUT_IN = 10;

    public static final byte EVENT_LOW_BATT = 11;

    public static final byte EVENT_GPS_STUCK = 12;

    public static final byte EVENT_NETWORK_FAILED = 13;

    public static final byte EVENT_MESSAGE_RECEIVED = 14;

    public static final byte EVENT_MESSAGE_READ = 15;

    public static final byte EVENT_MESSAGE_REPLIED = 16;

    public static final byte EVENT_ALERT_RECEIVED = 17;

    public static final byte EVENT_ALERT_READ = 18;

    public static final byte EVENT_ALERT_REPLIED = 19;

    public static final byte EVENT_START_BREAK = 20;

    public static final byte EVENT_END_BREAK = 21;

    public static final byte EVENT_JOB_CREATED = 22;

    public static final byte EVENT_JOB_STARTED = 23;

    public static final byte EVENT_JOB_SUSPENDED = 24;

    public static final byte EVENT_JOB_RESUMED = 25;

    public static final byte EVENT_JOB_COMPLETED = 26;

    public static final byte EVENT_TRANSIT_STARTED = 27;

    public static final byte EVENT_TRANSIT_SUSPENDED = 28;

    public static final byte EVENT_TRANSIT_RESUMED = 29;

    public static final byte EVENT_JOB_FREE_FORM = 30;

    public static final byte EVENT_ACTIVITY = 31;

    public static final byte EVENT_SPEEDING_ALERT = 32;

    public static final byte EVENT_STOP_ALERT = 33;

    public static final byte EVENT_JOB_RECEIVED = 34;

    public static final byte EVENT_JOB_READ = 35;

    public static final byte EVENT_EXC = 36;

    public static final byte EVENT_DUMP = 37;

    public static final byte EVENT_TOO_BIG = 38;

    public static final byte EVENT_JOB_EXPIRE = 39;
    
    public static final byte EVENT_CLOCKIN_TEAM = 47;
    
    public static final byte EVENT_CLOCKOUT_TEAM = 48;
    
    public static final byte EVENT_START_BREAK_TEAM = 49;
    
    public static final byte EVENT_END_BREAK_TEAM = 50;       
    
    public static final byte EVENT_JOB_ACCEPT = 52;
    
	public static final byte EVENT_JOB_REJECT = 53;
    
	public static final byte EVENT_PANIC_BUTTON = 54;

	public static final byte EVENT_MESSAGE_DELETE = 55;

	public static final byte EVENT_ALERT_DELETE = 56;
	
    public static final byte EVENT_RECHARGED_BATT = 57;

    public static final byte EVENT_JOB_WORKFLOW = 58;

    /**
     * Linear scan returning the first child whose value at valueIndex equals id, or -1 when node
     * is null or nothing matches; exceptions from valueAt propagate to the caller.
     */
    static int findNodeIndexByID(TxNode node, long id, int valueIndex) throws Exception
    {
        if (node != null)
        {
            for (int i = 0; i < node.childrenSize(); i++)
            {
                TxNode n = node.childAt(i);
                if (n.valueAt(valueIndex) == id)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Types that cause addEvent to upload immediately; types such as suspend, resume, exit and
     * message received are only stored.
     */
    boolean isForceSendEvent(int eventType)
    {
        return (eventType == EventHandlerBase.EVENT_CLOCKIN || eventType == EventHandlerBase.EVENT_CLOCKOUT || eventType == EventHandlerBase.EVENT_IN_OUT || eventType == EventHandlerBase.EVENT_OUT_IN
                || eventType == EventHandlerBase.EVENT_LOW_BATT || eventType == EventHandlerBase.EVENT_GPS_STUCK  
                || eventType == EventHandlerBase.EVENT_START_BREAK || eventType == EventHandlerBase.EVENT_END_BREAK || eventType == EventHandlerBase.EVENT_JOB_CREATED || eventType == EventHandlerBase.EVENT_JOB_STARTED
                || eventType == EventHandlerBase.EVENT_JOB_SUSPENDED || eventType == EventHandlerBase.EVENT_JOB_RESUMED || eventType == EventHandlerBase.EVENT_JOB_COMPLETED
                || eventType == EventHandlerBase.EVENT_TRANSIT_STARTED || eventType == EventHandlerBase.EVENT_TRANSIT_SUSPENDED || eventType == EventHandlerBase.EVENT_TRANSIT_RESUMED
                || eventType == EventHandlerBase.EVENT_JOB_FREE_FORM || eventType == EventHandlerBase.EVENT_ACTIVITY || eventType == EventHandlerBase.EVENT_SPEEDING_ALERT
                || eventType == EventHandlerBase.EVENT_STOP_ALERT || eventType == EventHandlerBase.EVENT_MESSAGE_REPLIED || eventType == EventHandlerBase.EVENT_JOB_READ
                || eventType == EventHandlerBase.EVENT_CLOCKIN_TEAM || eventType == EventHandlerBase.EVENT_CLOCKOUT_TEAM || eventType == EventHandlerBase.EVENT_START_BREAK_TEAM 
                || eventType == EventHandlerBase.EVENT_END_BREAK_TEAM || eventType == EventHandlerBase.EVENT_JOB_REJECT || eventType == EventHandlerBase.EVENT_JOB_ACCEPT
                || eventType == EventHandlerBase.EVENT_PANIC_BUTTON || eventType == EventHandlerBase.EVENT_JOB_WORKFLOW ||
                eventType == EventHandlerBase.EVENT_MESSAGE_DELETE ||  eventType == EventHandlerBase.EVENT_ALERT_DELETE);
        
    }

    /**
     * Called once per addEvent with the event type, whether or not storing succeeded.
     */
    abstract void updateCrashTime(int eventType);

    /**
     * Sends with the current time and the default networking callback; failures are printed, not
     * rethrown, so addEvent never fails here.
     */
    synchronized void forceToSend()
    {
        try
        {
            Proxy.getInstance().sendData(System.currentTimeMillis(), RequestManager.getInstance().getDefaultNetworkingCallback(), null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void addEventInThread(final long type, final long time)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // Zero selects the constructor without a time, leaving eventTime -1 so addEvent
                // stamps the time when the thread runs, not when this method was called.
                if (time != 0)
                {
                    EventHandler.getInstance().addEvent(new Event(type, time));
                }
                else
                {
                    EventHandler.getInstance().addEvent(new Event(type));
                }
            }
        }).start();
    }

    public void addEventInThread(final Event event)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                EventHandler.getInstance().addEvent(event);
            }
        }).start();
    }

    public void addEventInThread(final long type)
    {
        // Passing 0 means the event time is taken later, inside the new thread.
        addEventInThread(type, 0);
    }

    public void addEvent(Event event)
    {
        // Only fills the time when the caller left the -1 default.
        if (event.getEventTime() == -1)
        {
            event.setEventTime(System.currentTimeMillis()); // adds event time in ms
        }
        // add event time in gps time
        GPSData latestFix = TrackingManager.getInstance().getFixForNewEvent(false);
        // getFixForNewEvent may return null; then gpsTime stays -1 and gpsType stays 0.
        if (latestFix != null)
        {
           
        	// Divided by 10 here and by 100 in toNode; for localTime 1200000000000 this gives
        	// 120000000000, and toNode then writes 1200000000 - 1083000000 = 117000000.
        	event.setGpsTime(latestFix.localTime / 10);
            event.setGpsType(latestFix.type);
        }
        // add events
        TxNode eventNode = event.toNode();
        try
        {
	        // Store failures are caught so observers and the forced send still run.
	        storeEvent(eventNode);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
		}
        updateCrashTime((int) event.getEventType());

        // Both the global flag and the type must allow it before an upload is forced.
        if (enableForceSend && isForceSendEvent((int) event.getEventType()))
        {
            forceToSend();
        }

    }

    /**
     * Each child of node is an acknowledgement whose value 0 is an event time; the batch is
     * rebuilt with no size cap, and nothing happens when the store is empty or node has no
     * children.
     */
    public synchronized void removeReceivedEvents(TxNode node)
    {

        TxNode events = getEvents();
        if (events != null && node.childrenSize() > 0)
        {
            TxNode child = null;
            for (int i = 0; i < node.childrenSize(); i++)
            {
                // The server value is shifted back by NEW_EPOCH_START to compare with the value 0
                // that Event.toNode wrote.
                long eventTime = node.childAt(i).valueAt(0);
                eventTime -= Proxy.NEW_EPOCH_START;
                // An exception for one acknowledgement is swallowed so the remaining ones are
                // still processed.
                try
                {
                    int index = findNodeIndexByID(events, eventTime, 0);
                    if (index != -1)
                    {
                        child = events.childAt(index);
                        // Activity events, type 31 at value 1, hand their message to
                        // processDataTracker before the record is removed.
                        if (child.valueAt(1) == EventHandlerBase.EVENT_ACTIVITY)
                        {
                            processDataTracker(child);
                        }
                        // EventHandler should log remove record and associate record
                        removeEvent(events, index);
                    }
                }
                catch (Exception e)
                {
                }
            }
            // EventHandler should update events
            updateEvents(events);
        }
    }

    // getEvents
    abstract TxNode getEvents();

    // updateEvents
    abstract void updateEvents(TxNode eventsNode);

    /**
     * index is a child position in the events node produced by getEvents.
     */
    abstract void removeEvent(TxNode events, int index);
    
    /**
     * Receives the stored node of an acknowledged activity event.
     */
    abstract void processDataTracker(TxNode node);
    
    /**
     * May throw; addEvent catches the exception and carries on.
     */
    abstract void storeEvent(TxNode eventNode) throws Exception;
}
