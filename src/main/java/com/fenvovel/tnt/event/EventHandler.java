/*
 * Singleton that keeps events as serialized TxNodes in an IRecordManager and republishes the
 * pending batch to RequestManager after each change. initEventPersistence must run before
 * storeEvent, getEvents or processReceivedEvents, since eventManager starts null.
 * processReceivedEvents fills the per-call fields dataTrackerName and eventKeys, lets the base
 * class delete acknowledged events through removeEvent and processDataTracker, then clears both
 * fields and returns the collected messages.
 */
package com.fenvovel.tnt.event;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.IRecordManager;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.util.RecordStoreManager;

import java.util.Vector;

public class EventHandler extends EventHandlerBase
{
    /**
     * Size cap used when building the batch for RequestManager, compared against the summed
     * getSize of each linked byte array.
     */
    public static final int MAX_EVENTS_SIZE = 65536;

    private static IRecordManager eventManager = null;

    final public static String loginfo = "com.fenvovel.tnt.event.EventHandler";

    private final static EventHandler eh = new EventHandler();

    /**
     * Non-null only while processReceivedEvents runs; processDataTracker called at any other time
     * would dereference null.
     */
    private TxNode dataTrackerName;

    /**
     * Snapshot of store keys for one processReceivedEvents call; removeEvent maps a child index of
     * the events node to the key at the same position.
     */
    private Vector<String> eventKeys = null;

    private EventHandler()
    {
    }

    public static EventHandler getInstance()
    {
        return eh;
    }

    public static void initEventPersistence(IRecordManager rm)
    {
        eventManager = rm;
    }

    /**
     * Observers receive the event type boxed as an Integer.
     */
    void updateCrashTime(int eventType)
    {
        setChanged();
        notifyObservers(new Integer(eventType));
    }

    void storeEvent(TxNode eventNode) 
    {
    	 try
         {
	        // If add or serialization throws, the trace is printed and the published batch is not
	        // refreshed.
	        eventManager.add(TxNode.toByteArray(eventNode, false));
	        updateEvents(null);
         }
 		catch (Exception e)
 		{
 			e.printStackTrace();
 		}
    }

    void processDataTracker(TxNode node)
    {
        dataTrackerName.addMsg(node.msgAt(0));
    }

    void removeEvent(TxNode events, int index)
    {
        // Releases the file data references held by the event node before its record is deleted.
        RecordStoreManager.decFileDataRefCount(events.childAt(index));
        eventManager.remove(eventKeys.elementAt(index));
    }

    /**
     * eventsNode is ignored and the batch is rebuilt from the store. An empty store still
     * publishes a node carrying only the value MSG_EVENTS. Errors are swallowed.
     */
    void updateEvents(TxNode eventsNode)
    {
        try
        {
            TxNode events = getEvents(MAX_EVENTS_SIZE); // to avoid exceeding the allowed maximum msg
            // size
            if (events == null) {
                events = new TxNode();
                events.addValue(Proxy.MSG_EVENTS);
            }
            RequestManager.getInstance().setEvents(events);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * remove the processed events according to the returned node
     * 
     * @param node -
     *            returned events
     */
    public synchronized TxNode processReceivedEvents(TxNode node)
    {

        // Fresh collector starting with MSG_EVENTS; processDataTracker appends the first message
        // of each acknowledged activity event.
        dataTrackerName = new TxNode();
        dataTrackerName.addValue(Proxy.MSG_EVENTS);

        // Keys are read before any removal so their positions line up with the batch that
        // removeReceivedEvents rebuilds.
        eventKeys = eventManager.getKeys();
        removeReceivedEvents(node);
        TxNode retNode = dataTrackerName;
        dataTrackerName = null;
        eventKeys = null;
        return retNode;
    }

    public TxNode getEvents(int max_events_size)
    {
        TxNode events = null;
        TxNode event = null;
        Vector<String> keys = eventManager.getKeys();

        Logger.debug("There are " + keys.size() + " events left in rms.", loginfo);

        if (keys.size() > 0)
        {
            events = new TxNode();
            events.addValue(Proxy.MSG_EVENTS);
            int i;
            int total = 0;
            for (i = 0; i < keys.size(); i++)
            {
                String key = keys.elementAt(i);

                byte[] buff = eventManager.get(key);
                if (null == buff || buff.length == 0)
                {
                    continue;
                }
                try
                {
                    event = TxNode.fromByteArray(buff, 0);
                    int eventsize = 0;
                    // Sizes are measured only when a cap is given; with -1 every event counts as
                    // size 0 and all are added.
                    if (max_events_size > 0)
                    {
                        eventsize = TxNode.toLinkedByteArray(event, true).getSize();
                    }

                    Logger.debug("eventsize = " + eventsize + " event=" + event, loginfo);

                    // The first event is always admitted even if it alone exceeds the cap.
                    // Example: cap 65536, sizes 40000 then 30000: the first is added, 70000 is not
                    // below 65536, so the loop stops and logs 1 left out.
                    if (total == 0 || max_events_size <= 0 || (total + eventsize) < max_events_size)
                    {
                        total += eventsize;
                        events.addChild(event);
                    } else
                    {
                        Logger.debug("left out some events: " + (keys.size() - i), loginfo);
                        break;
                    }

                } catch (Exception e)
                {
                    Logger.error("getEvents, exception:" + e, loginfo);
                }
            }
            // i counts keys visited, including ones skipped as empty or unparsable.
            Logger.debug("getEvents, added events =" + i, loginfo);
        }
        // Null when the store has no keys; a node with only MSG_EVENTS when every record was empty
        // or failed to parse.
        return events;
    }

    /**
     * TxNode returned events
     */
    public TxNode getEvents()
    {
        return getEvents(-1);
    }

    boolean isForceSendEvent(int eventType)
    {
        // Extends the base set with login and forced exit, so these also trigger an immediate
        // send.
        return super.isForceSendEvent(eventType) || eventType == EventHandlerBase.EVENT_LOGIN || eventType == EventHandlerBase.EVENT_FORCED_EXIT;
    }
}
