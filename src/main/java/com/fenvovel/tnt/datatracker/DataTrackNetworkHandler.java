/*
 * Submits a finished form for a data tracker as an activity event and turns a failed submission
 * into a deferred alert. request installs a NetworkingCallback bound to this handler as
 * RequestManager's default, queues an event carrying the tracker's id, name and form node, then
 * puts the previous default back. failed reads the dataTracker field that request stored, so it
 * depends on request having run on the same instance.
 */
package com.fenvovel.tnt.datatracker;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.framework.ActivityCallback;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.serverproxy.ResponseHandler;
import com.fenvovel.tnt.tntserverproxy.NetworkingCallback;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.util.Util;

class DataTrackNetworkHandler extends NetworkHandler {
    /**
     * Null until request runs; failed dereferences it to name the tracker in its message.
     */
    DataTracker dataTracker;

    public DataTrackNetworkHandler() {
    }

    public void request(final DataTracker dataTracker, TxNode request) {

        final NetworkingCallback defaultCallback = RequestManager.getInstance().getDefaultNetworkingCallback();
        RequestManager.getInstance().setDefaultNetworkingCallback(new NetworkingCallback(this, new ResponseHandler()));
        this.dataTracker = dataTracker;
        Event evt = new Event(EventHandlerBase.EVENT_ACTIVITY);
        evt.setEventId(dataTracker.getId());
        evt.setEventInfo(dataTracker.getDataTrackerName());
        evt.setEventForm(request);
        EventHandler.getInstance().addEvent(evt);
        RequestManager.getInstance().setDefaultNetworkingCallback(defaultCallback);
    }

    @Override
    public void failed(int statusCode) {
        final StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append("\"");
        msgBuffer.append(dataTracker.getDataTrackerName());
        msgBuffer.append("\"");
        msgBuffer.append(" ");
        msgBuffer.append(Util.getString(R.string.MSG_SUBMIT_LATER));

        // The alert is not shown here; it is handed to ActivityCallback and appears only when its
        // onCall is invoked.
        ActivityCallback.getInstance().setCallback(new ActivityCallback.IActivityCallback() {
            @Override
            public void onCall() {
                Util.showAlert(msgBuffer.toString());
            }
        });
    }
}
