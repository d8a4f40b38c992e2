/*
 * Gets a GPS fix on a background thread, sends it to the server and keeps the server's reply text
 * as the result. start must run before cancel or response, since it sets the view both of them
 * use. A fix that is missing or of fake type sends no request. Either way, tracking is stopped at
 * the end.
 */
package com.fenvovel.tnt.form;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.tracking.TrackingManager;
import com.fenvovel.tnt.ui.GpsCaptureView;

class GpsCaptureManager {
	private static GpsCaptureManager instance;

	private GpsCaptureView gpsCaptureView;
	private String result;

	public static GpsCaptureManager getInstance() {
		if (instance == null) {
			instance = new GpsCaptureManager();
		}
		return instance;
	}
	
	public void start(GpsCaptureView gpsCaptureView,
			final NetworkHandler handler) {
		// Cleared so getResult returns null until a response with at least one message arrives.
		result = null;
		this.gpsCaptureView = gpsCaptureView;
		this.gpsCaptureView.init();

		(new Thread(new Runnable() {
			public void run() {
				GPSData fix = TrackingManager.getInstance().getFixForNewEvent(true);
				if (fix != null && fix.type != GPSData.TYPE_FAKE) {
					GpsCaptureManager.this.gpsCaptureView
						.updateGpsCaptureProcess(GpsCaptureView.PROCESS_GPS_FOUND);

					FenvoVelTrack.getInstance().sendData(
							createRequestNode(fix), handler);

					GpsCaptureManager.this.gpsCaptureView
							.updateGpsCaptureProcess(GpsCaptureView.PROCESS_REQUEST_SENT);
					TrackingManager.getInstance().stopTN();
				} else {
					TrackingManager.getInstance().stopTN();
				}
			}
		})).start();
	}
	
	private TxNode createRequestNode(GPSData fix) {
		TxNode request = new TxNode();
		// Request layout: values are 103, latitude, longitude and local time, and the one message
		// is the value from Proxy's getMin.
		request.addValue(103L);
		request.addValue(fix.lat);
		request.addValue(fix.lon);
		request.addValue(fix.localTime);
		request.addMsg(Proxy.getInstance().getMin());
		return request;
	}

	public void response(TxNode node) {
		if (node.msgsSize() > 0) {
			gpsCaptureView
					.updateGpsCaptureProcess(GpsCaptureView.PROCESS_ADDRESS_FOUND);
			StringBuffer buffer = new StringBuffer();
			int size = node.msgsSize();
			for (int i = 0; i < size; i++) {
				buffer.append(node.msgAt(i));
				buffer.append('\n');
			}
			// Drops the trailing newline. For example, messages "A" and "B" give "A\nB". The size
			// check above guarantees the buffer is not empty.
			buffer.deleteCharAt(buffer.length() - 1);
			result = buffer.toString();
		}
	}

	public String getResult() {
		return result;
	}

	/**
	 * Calling this before start throws a NullPointerException, because gpsCaptureView is still
	 * null.
	 */
	public void cancel() {
		RequestManager.getInstance().cancelBlockRequest();
		gpsCaptureView.cancel();
	}
}
