/*
 * Value holder for one event, filled through setters and flattened by toNode into a TxNode for
 * storage and upload. toNode always writes seven numeric values at fixed positions 0 to 6, then an
 * optional message and an optional child form. Readers such as
 * EventHandlerBase.removeReceivedEvents find fields by these positions, so the order must not
 * change.
 */
package com.fenvovel.tnt.event;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.tntserverproxy.Proxy;

public class Event
{
	/**
	 * -1 means unset; EventHandlerBase.addEvent replaces it with the current time before the event
	 * is stored.
	 */
	private long eventTime = -1; //ms since 1970

	private long eventType = -1;
	// value
	private long gpsTime = -1;
	private long eventId = 0;
	private long gpsType = 0;
	private long clientCreateTs = 0;
	private boolean specifyTime = false;
	// message
	private String info = null;
	// form
	private TxNode evForm = null;

	public Event()
	{
	}

	public Event(long type)
	{
		eventType = type;

	}

	public Event(long type, long time)
	{
		this(type);
		eventTime = time;
	}

	public long getEventTime()
	{
		return eventTime;
	}

	public void setEventTime(long eventTime)
	{
		this.eventTime = eventTime;
	}

	public long getEventType()
	{
		return eventType;
	}

	public void setEventType(long eventType)
	{
		this.eventType = eventType;
	}

	public long getGpsTime()
	{
		return gpsTime;
	}

	public void setGpsTime(long gpsTime)
	{
		this.gpsTime = gpsTime;
	}

	public long getEventId()
	{
		return eventId;
	}

	public void setEventId(long eventId)
	{
		this.eventId = eventId;
	}

	public long getGpsType()
	{
		return gpsType;
	}

	public void setGpsType(long gpsType)
	{
		this.gpsType = gpsType;
	}

	public long getClientCreateTs()
	{
		return clientCreateTs;
	}

	public void setClientCreateTs(long clientCreateTs)
	{
		this.clientCreateTs = clientCreateTs;
	}

	public boolean isSpecifyTime()
	{
		return specifyTime;
	}

	public void setSpecifyTime(boolean ignoreTime)
	{
		this.specifyTime = ignoreTime;
	}

	public String getEventInfo()
	{
		return info;
	}

	public void setEventInfo(String info)
	{
		this.info = info;
	}

	public TxNode getEventForm()
	{
		return evForm;
	}

	public void setEventForm(TxNode form)
	{
		evForm = form;
	}

	public TxNode toNode()
	{
		TxNode node = new TxNode();
		// value=0
		node.addValue(eventTime - Proxy.NEW_EPOCH_START);
		// value=1
		node.addValue(eventType);
		// value=2
		node.addValue((gpsTime / 100) - 1083000000);
		// value=3
		node.addValue(eventId);
		// value=4
		node.addValue(gpsType);
		// value=5
		node.addValue(clientCreateTs - Proxy.NEW_EPOCH_START);
		// value=6
		node.addValue(specifyTime ? 1 : 0);
		// message
		if (info != null)
		{
			node.addMsg(info);
		}
		// form
		if (evForm != null)
		{
			node.addChild(evForm);
		}

		return node;
	}

}
