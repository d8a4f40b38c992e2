package com.fenvovel.tnt.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.tntserverproxy.RequestManager;

import tntserver.TntServer;

/**
 * Login when the server fails: nothing answering, or a server holding the request past the
 * queue's limit, shows the timeout text, an answer without children the response-error text; the
 * request queue goes on, so a login once the server answers reaches home.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginNetworkErrorTest {

	@Test
	public void serverFailuresShowErrorsThenLoginReachesHome() throws Exception {
		AppDriver app = new AppDriver();
		// the stand-in server is not started yet: nothing listens on its port
		Activity form = app.launch();
		while (form.findViewById(R.id.loginbutton) == null) {
			form.findViewById(R.id.nextbutton).performClick();
			AppDriver.idle();
		}
		assertEquals(Arrays.asList(form.getString(R.string.MSG_TIMEOUT_ERROR), "OK"), login(form));

		// a server whose answer is a root without children
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", AppDriver.PORT), 0);
		empty.createContext("/", ex -> {
			TxNode root = new TxNode();
			root.addValue(0);
			byte[] out = TxNode.toByteArray(root);
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		empty.start();
		assertEquals(Arrays.asList(form.getString(R.string.MSG_RESPONSE_ERROR), "OK"), login(form));
		empty.stop(0);

		// the server holds the request past the queue's limit for one request
		TntServer server = AppDriver.server();
		RequestManager.REQUEST_TIMEOUT = 3000;
		synchronized (server) {
			assertEquals(Arrays.asList(form.getString(R.string.MSG_TIMEOUT_ERROR), "OK"), login(form));
		}

		AppDriver.typeLogin(form, AppDriver.PHONE, AppDriver.PIN);
		AppDriver.waitUntil("home screen", () -> app.follow() instanceof MainActivity, 20000);
	}

	/** Logs in on the form and returns the texts of the error it shows, after which the user presses its OK. */
	private static List<String> login(Activity form) {
		AppDriver.typeLogin(form, AppDriver.PHONE, AppDriver.PIN);
		AppDriver.waitUntil("the error", () -> AppDriver.screenText(form).endsWith("| OK"), 20000);
		return AppDriver.dismiss(form);
	}
}
