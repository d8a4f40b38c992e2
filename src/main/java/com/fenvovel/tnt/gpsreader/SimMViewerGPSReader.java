/*
 * Reads simulated positions from an MViewer server. Each call opens a new socket, reads until the
 * server closes the stream, and parses the text as one comma-separated record. The same values
 * come back twice: once as the GPS fix and once as a copy marked as a cell-site fix.
 */
package com.fenvovel.tnt.gpsreader;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.util.DataManager;

import java.io.InputStream;
import java.net.Socket;

/**
 * sim version of the GPS reader - gets data from MViewer
 */
public class SimMViewerGPSReader extends GPSReader {

	public SimMViewerGPSReader()
			throws Exception {
		super();
	}

	@Override
	protected GPSData[] getPositionData() throws Exception {
		StringBuffer sb = new StringBuffer();
		Socket sock = null;
		InputStream is = null;
		try {
			sock = new Socket(DataManager.getMViewerIP(), DataManager
					.getMViewerPort());
			is = sock.getInputStream();
			int size = 0;
			byte[] buffer = new byte[512];
			while (true) {
				// Reading stops only at end of stream, so the server must close the connection
				// after sending a record.
				size = is.read(buffer);
				if (-1 == size)
					break;
				sb.append(new String(buffer, 0, size));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// A connection or read failure gives two nulls, so run() stores nothing and the
			// listener gets error type NULL_POS.
			errorType = NULL_POS;

			return new GPSData[] { null, null };
		} finally {
			try {
				if (null != is)
					is.close();
			} catch (Exception ex) {
				System.out
						.println("Exception thrown in SimMViewerGPSReader.getPositionData(): ");
				ex.printStackTrace();
			}
			try {
				if (null != sock)
					sock.close();
			} catch (Exception ex) {
				System.out
						.println("Exception thrown in SimMViewerGPSReader.getPositionData(): ");
				ex.printStackTrace();
			}
		}
		// A malformed number throws out of here, and run() logs it as a failed cycle.
		return parseData(sb.toString().trim());
	}

	/**
	 * parses "time,lat,lon,speed,heading,altitude,errSize"
	 * @return data structure: {gpsData, cellGpsData}
	 */
	private GPSData[] parseData(String data) {
		// Defaults stand in for missing fields. Each of the first six fields is taken only if a
		// comma follows it, and errSize is whatever remains. For example,
		// "123450,3737973,-12201055,40,90,15,8" gives timestamp 12345, speed 40 and errSize 8.
		// Because 40 exceeds MIN_USABLE_SPEED, lastKnownHeading becomes 90. An empty string keeps
		// every default and errSize -1.
		long timestamp = 0;
		int lat = 0, lon = 0, speed = 0, heading = 0, altitude = 0;
		int errorSize = -1;
		byte numSats = 6;

		int pos = data.indexOf(",");
		if (pos >= 0) {
			timestamp = Long.parseLong(data.substring(0, pos)) / 10;
			data = data.substring(pos + 1);
		}
		pos = data.indexOf(",");
		if (pos >= 0) {
			lat = Integer.parseInt(data.substring(0, pos));
			data = data.substring(pos + 1);
		}
		pos = data.indexOf(",");
		if (pos >= 0) {
			lon = Integer.parseInt(data.substring(0, pos));
			data = data.substring(pos + 1);
		}
		pos = data.indexOf(",");
		if (pos >= 0) {
			speed = Integer.parseInt(data.substring(0, pos));
			data = data.substring(pos + 1);
		}
		pos = data.indexOf(",");
		if (pos >= 0) {
			heading = Integer.parseInt(data.substring(0, pos));
			if (speed > MIN_USABLE_SPEED)
				lastKnownHeading = heading;
			data = data.substring(pos + 1);
		}
		pos = data.indexOf(",");
		if (pos >= 0) {
			altitude = Integer.parseInt(data.substring(0, pos));
			data = data.substring(pos + 1);
		}
		if (data.trim().length() > 0) {
			errorSize = Integer.parseInt(data);
		}

		// Any text that parses, including an empty record, counts as a successful fix.
		errorType = SUCCESS;
		nFixes++;

		GPSData gpsData = new GPSData(timestamp, lat, lon, speed, heading,
				altitude, errorSize);
		GPSData cellGpsData = new GPSData(timestamp, lat, lon, speed, heading,
				altitude, errorSize);
		gpsData.numSats = numSats;
		gpsData.localTime = System.currentTimeMillis();
		cellGpsData.type = GPSData.TYPE_CELLSITE;
		cellGpsData.numSats = numSats;
		cellGpsData.localTime = System.currentTimeMillis();

		return new GPSData[] { gpsData, cellGpsData };
	}
}
