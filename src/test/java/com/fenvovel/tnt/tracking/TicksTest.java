package com.fenvovel.tnt.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.tntserverproxy.NetworkingCallback;

/**
 * The tracking cycles as the alarms (jobs 1003 and 1002) drive them: RecordingAlarmReceiver and
 * SendingAlarmReceiver ticks, called here as MyJobService calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class TicksTest {

	@Test
	public void fixesGoOutInOneChunkAndStayUntilAcknowledged() {
		new AppDriver().login(AppDriver.PHONE, AppDriver.PIN);
		AppDriver.waitUntil("login sent", () -> NetworkingCallback.getNetStatus() == 1, 20000);

		AppDriver.reportLocation(3978845, -8964725);
		RecordingAlarmReceiver.invoke();
		AppDriver.reportLocation(3978860, -8964717);
		RecordingAlarmReceiver.invoke();

		// no network: the chunk is not acknowledged, so it is kept
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		SendingAlarmReceiver.invoke();
		AppDriver.waitUntil("send failed", () -> NetworkingCallback.getNetStatus() == 0, 20000);
		assertEquals(List.of(), AppDriver.positions(1001));

		shadowOf(cm).setActiveNetworkInfo(network);
		SendingAlarmReceiver.invoke();
		AppDriver.waitUntil("chunk", () -> AppDriver.positions(1001).size() >= 2, 20000);
		assertEquals(List.of("3978845,-8964725", "3978860,-8964717"), AppDriver.positions(1001));

		// acknowledged fixes are gone: the next chunk holds only the new one
		AppDriver.reportLocation(3978875, -8964709);
		RecordingAlarmReceiver.invoke();
		SendingAlarmReceiver.invoke();
		AppDriver.waitUntil("next chunk", () -> AppDriver.positions(1001).size() >= 3, 20000);
		assertEquals(List.of("3978845,-8964725", "3978860,-8964717", "3978875,-8964709"), AppDriver.positions(1001));
	}
}
