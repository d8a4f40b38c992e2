/*
 * Runs the GPS reader and two of its data rules without logging in. A stop followed by a restart
 * must leave one reading thread. An RMC sentence's time must be read as UTC under a non-UTC
 * default zone. DataUtil.atan must give 0 and 90 along the axes.
 */
package com.fenvovel.tnt.tracking;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.datatypes.DataUtil;
import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.gpsreader.AndroidGPSReader;

/** The GPS reader before any login, and the rules that turn readings into fixes, called directly. */
@RunWith(RobolectricTestRunner.class)
public class GpsReaderTest {

	@Test
	public void readerStoppedAndStartedAgainReadsInOneThread() throws Exception {
		// no tracking service yet, so the reader finds no location service
		Set<Thread> readers = ConcurrentHashMap.newKeySet();
		// Records every thread that asks for position data.
		AndroidGPSReader reader = new AndroidGPSReader() {
			protected GPSData[] getPositionData() throws Exception {
				readers.add(Thread.currentThread());
				return super.getPositionData();
			}
		};
		reader.start();
		Thread.sleep(300);
		reader.stop();
		reader.start();
		Thread.sleep(300);
		// Forgets the threads seen up to now, so only threads still reading after the restart are
		// counted.
		readers.clear();
		Thread.sleep(3000);
		reader.stop();
		assertEquals(1, readers.size());
	}

	@Test
	public void nmeaTimeIsUtcOnADeviceInAnotherZone() {
		TimeZone zone = TimeZone.getDefault();
		// A zone far from UTC, so reading the time as local time would shift the result by hours.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
		try {
			GPSData fix = new GPSData("$GPRMC,232130.00,A,3958.0691,N,10504.6217,W,000.0,131.4,101105,000.0,W*73");
			// timeTag is in units of 10 ms, hence the division of epoch milliseconds by 10.
			assertEquals(Instant.parse("2005-11-10T23:21:30Z").toEpochMilli() / 10, fix.timeTag);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void angleAlongAnAxisFollowsTheAnglesBesideIt() {
		// (0,0) to (1,1000) gives 1 and (1000,1) gives 89
		assertEquals(0, DataUtil.atan(0, 0, 0, 1000));
		assertEquals(90, DataUtil.atan(0, 0, 1000, 0));
	}
}
