package com.fenvovel.tnt.tntserverproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.comm.Comm;
import com.fenvovel.tnt.comm.CommEvent;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.serverproxy.ResponseHandler;
import com.fenvovel.tnt.util.TimeUtil;

import tntserver.TntServer;

/** Requests through Proxy.sendData, joined to a network handler as the app's screens join theirs. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

	/** A screen's network handler: keeps what reaches it. */
	static class Handler extends NetworkHandler {
		final List<String> heard = new ArrayList<String>();
		volatile boolean sending;

		public void notifyState(int state) {
			if (state == NETWORK_SENDING)
				sending = true;
		}

		public synchronized void success(TxNode events) {
			for (int i = 0; i < events.childrenSize(); i++)
				if (events.childAt(i).valueAt(0) == 17)
					for (int j = 0; j < events.childAt(i).childrenSize(); j++)
						heard.add(events.childAt(i).childAt(j).msgAt(0));
			heard.add("success");
		}

		public synchronized void failed(int status) {
			heard.add("failed " + status);
		}

		synchronized List<String> heard() {
			return new ArrayList<String>(heard);
		}
	}

	/** A search request as the form screen builds it: [17, searchId] "prefix" "exact". */
	static TxNode search(String prefix) {
		TxNode n = new TxNode();
		n.addValue(17L);
		n.addValue(2L);
		n.addMsg(prefix);
		n.addMsg("");
		return n;
	}

	/**
	 * Logs in once per JVM: the proxy keeps the login (its track id) for the next test, while the
	 * launcher would not show the login form again.
	 */
	static void loggedIn() {
		if (Proxy.getInstance().getTrackID() <= 0)
			new AppDriver().login(AppDriver.PHONE, AppDriver.PIN);
	}

	static void send(Handler h, TxNode request) {
		Proxy.getInstance().sendData(TimeUtil.getSyncTime(), new NetworkingCallback(h, new ResponseHandler()), request);
	}

	@Test
	public void requestReachesServerAndAnswerReachesCallback() {
		loggedIn();
		Handler h = new Handler();

		send(h, search("a"));

		AppDriver.waitUntil("answer", () -> h.heard().contains("success"), 20000);
		assertEquals(List.of("Acme Corp", "Apex Labs", "success"), h.heard());
	}

	@Test
	public void confirmationsTheServerEchoedAreNotSentAgain() {
		loggedIn();
		Handler h = new Handler();

		// carries the login's confirmations, which the server echoes back
		send(h, search("a"));

		AppDriver.waitUntil("answer", () -> h.heard().contains("success"), 20000);
		assertNull(ConfirmationManager.getInstance().getConfirmationDelta());
	}

	@Test
	public void secureConnectionAddressIsHttps() throws Exception {
		byte type = Comm.type;
		Comm.type = Comm.TYPE_HTTPS;
		try {
			CommEvent ce = new CommEvent(Comm.PRIORITY_NORMAL, null, null, null, false, null, null, 0, "127.0.0.1",
					"tntrimc42", "18443", "tk", true);
			assertEquals("https://127.0.0.1:18443/tntrimc42/tk", DeviceAbstraction.getInstance().createURL(ce));
		} finally {
			Comm.type = type;
		}
	}

	@Test
	public void cancelledBlockingRequestReachesNoCallback() throws Exception {
		loggedIn();
		TntServer server = AppDriver.server();
		Handler first = new Handler(), cancelled = new Handler(), next = new Handler();
		// what the login left queued goes out first
		send(first, search("a"));
		AppDriver.waitUntil("first answer", () -> first.heard().contains("success"), 20000);

		// the server answers nothing while the test holds it, so the request is still out
		synchronized (server) {
			send(cancelled, search("a"));
			AppDriver.waitUntil("request sent", () -> cancelled.sending, 20000);
			RequestManager.getInstance().cancelBlockRequest();
			send(next, search("b"));
		}

		// the server answers in order: the cancelled request's answer came back first
		AppDriver.waitUntil("next answer", () -> next.heard().contains("success"), 20000);
		assertEquals(List.of("Birch Farms", "success"), next.heard());
		assertTrue(cancelled.heard().toString(), cancelled.heard().isEmpty());
	}
}
