/*
 * An abstract background reader that polls a subclass for position data, filters and buffers it,
 * and serves the newest entries to callers. start() launches a thread that runs run(): each cycle
 * waits while paused, calls getPositionData() for a {fix, cell} pair, reports the error type to
 * any listener, passes the fix through GPSFilter and Mileage, and stores fixes and cell entries in
 * two ring buffers under dataMutex. It then sleeps for whatever remains of gpsReaderSleep.
 * getFixes and getCellFixes read those buffers newest first, and validGPSDataUpdated lets callers
 * block until a new fix is stored. One shared instance comes from getInstance(), and the pause
 * flag, interval and buffer size are static, so every reader shares them.
 */
package com.fenvovel.tnt.gpsreader;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.datatypes.IGpsCallback;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.tracking.Mileage;

import java.util.Vector;

/**
 * abstract gps reader thread -- gps reader interface
 */
public abstract class GPSReader implements Runnable, GPSSource {
	protected static final byte DEFAULT_MIN_READING_INTERVAL = 10;
	
	/**
	 * Target length of one read cycle in milliseconds; setReadingInterval stores seconds times
	 * 1000 here.
	 */
	protected static long gpsReaderSleep = 1200;
	
	public static boolean isCdma = false;
	public static int MIN_USABLE_SPEED = 30;	// send latest heading instead of
												// current heading below this
												// speed
	public static int SIZE = 3;					// buffer size

	/**
	 * Lazily created by getInstance() and replaced outright by update().
	 */
	private static GPSSource instance = null;
	private static Object instanceMutex = new Object();

	/**
	 * Static, so pause() and resume() on any reader affect every reader thread; writes happen
	 * under pauseMutex.
	 */
	public static boolean isPaused = false;
	protected static String loginfo = "com.fenvovel.tnt.gpsreader.GPSReader";

	public static boolean bConsoleLogFixes = false;
	public static int gpsSource = 0;

	/**
	 * simulated position, format: Latitude,Longitude,Speed,Heading
	 */
	public static String sSimLatLon = "3737973,-12201055,0,0";

	public static String customProtocol = null;
	
	public static boolean useDeviceTime = false;
	public static String logstr = "";
	
	protected int cellGpsReadingTimeOut;
	protected long gpsAutonomousTimeout;
	protected long gpsNormalTimeout;
	
	/** latest errorType from the gps reader read attempt */
	public int errorType;
	
	/**
	 * The base class has no cell position and returns null.
	 */
	@Override
	public GPSData getCellPositionData() {
		return null;
	}

	@Override
	public void start() {
		// Only a call made while not running starts a thread. After stop(), a later start() starts
		// a new one, and the old thread ends when it next checks.
		try {
			if (!isRunning) {
				isRunning = true;
				Thread t = new Thread(this);
				readerThread = t;
				t.start();
			}
		} catch (Exception e) {
			Logger.error("cannot start GPSReader", loginfo);
		}
	}

	/**
	 * Clearing isPaused and notifying releases a thread parked in the pause wait so it can see
	 * isRunning is false and leave run(); a thread sleeping on waitMutex is not woken and exits
	 * once its current wait ends.
	 */
	@Override
	public void stop() throws Exception {
		isRunning = false;
		synchronized (pauseMutex) {
			isPaused = false;
			pauseMutex.notifyAll();
		}
	}

	/**
	 * Walks the fix ring buffer from newest to oldest: slots index-1 down to 0, then, if wrapped,
	 * SIZE-1 down to index. numToGet counts slots visited, not fixes returned, so invalid slots
	 * use up the request. With SIZE 3, index 1 and the buffer wrapped, slots are read in the order
	 * 0, 2, 1. A request above SIZE is capped at SIZE, and zero or a negative count returns an
	 * empty vector.
	 */
	@Override
	public Vector getFixes(int numFixes) {
		boolean isOne = numFixes == 1;
		Vector v = new Vector();
		int numToGet = (numFixes > SIZE) ? SIZE : numFixes;
		Logger.debug("GPSReader getFixes called numFixes:" + numFixes, loginfo);

		synchronized (dataMutex) {
			try {
				int i = index - 1;
				for (; i >= 0 && numToGet > 0; i--, numToGet--) {
					GPSData data = fixArray[i];
					if (data.isValid) {
						Logger.debug("[GPSReader]:getFixes called index:" + i
								+ ",timeTag:" + data.timeTag, loginfo);
						v.addElement(data);
						if (isOne) {
							return v;
						}
					} else {
						Logger.debug("[GPSReader]:getFixes invalid index:" + i
								+ ",timeTag:" + data.timeTag, loginfo);
					}
				}
				// Older slots from index upward hold data only after the buffer has filled once.
				if (isWrapped) {
					for (i = SIZE - 1; i >= index && numToGet > 0; i--, numToGet--) {
						GPSData data = fixArray[i];
						if (data.isValid) {
							v.addElement(data);
							if (isOne) {
								return v;
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.error("[GPSReader]:getFixes exp " + e, loginfo);
			}
			return v;
		}
	}

	/**
	 * Same newest-first walk over the cell buffer, but with no count cap: any numFixes other than
	 * 1 returns every valid cell entry.
	 */
	@Override
	public Vector getCellFixes(int numFixes) {
		boolean isOne = true;
		Logger.debug("[GPSReader]:getCellFixes called", loginfo);

		if (numFixes != 1) {
			isOne = false;
		}
		Vector v = new Vector();
		synchronized (dataMutex) {
			try {
				int i = indexCell - 1;
				for (; i >= 0; i--) {
					GPSData data = cellArray[i];
					if (data.isValid) {
						v.addElement(data);
						if (isOne) {
							return v;
						}
					}
				}
				if (isWrappedCell) {
					for (i = SIZE - 1; i >= indexCell; i--) {
						GPSData data = cellArray[i];
						if (data.isValid) {
							v.addElement(data);
							if (isOne) {
								return v;
							}
						}
					}
				}
			} catch (Exception e) {
				System.out.println("[GPSReader]:getCellFixes exp " + e);
			}
			return v;
		}
	}

	/**
	 * Double-checked creation asks DeviceAbstraction for the concrete reader. If that returns
	 * null, the call throws, and the next call tries to create the reader again.
	 */
	public static GPSSource getInstance() throws Exception {
		if (instance == null) {
			synchronized (instanceMutex) {
				if (instance == null) {
					// if this is a first call to this method
					// then create the appropriate gps reader instance
					Logger.debug("creating new GPSReader instance", loginfo);
					instance = DeviceAbstraction.getInstance()
							.getGPSReaderInstance();
				}
			}
		}

		if (instance == null) {
			throw new Exception("invalid gps source");
		}

		return instance;
	}

	public static void update(GPSSource reader) {
		instance = reader;
	}

	/**
	 * Subclasses return an array whose element 0 is the GPS fix and element 1 the cell fix, and
	 * either may be null. run() also accepts a null array as no data, but a non-null array must
	 * have at least two elements.
	 */
	protected abstract GPSData[] getPositionData() throws Exception;
	
	protected Object waitMutex = new Object();
	public int nFixes = 0;
	public int nFails = 0;
	public int nTimeouts = 0;
	protected boolean isRunning = false;
	// the thread the latest start() began; any other thread left in run() ends
	private volatile Thread readerThread;
	/**
	 * Ring buffer of fixes. index is the next slot to write, and isWrapped becomes true once every
	 * slot has been written.
	 */
	protected GPSData[] fixArray = new GPSData[SIZE];
	protected GPSData[] cellArray = new GPSData[SIZE];
	protected int index = 0;
	protected boolean isWrapped = false;
	protected int indexCell = 0;
	protected boolean isWrappedCell = false;
	/**
	 * Guards both ring buffers and their indices between the reader thread, the getters and
	 * setBufferSize.
	 */
	protected Object dataMutex = new Object();
	protected Object pauseMutex = new Object();

	// Last known GPS heading
	public int lastKnownHeading = -1;

	protected byte currentStatus = GPSStatusListener.GPS_STATUS_CS;
	protected long gpsNoUpdateTimeout = 60;

	// these vars keep track of when gps last reported a valid fix
	protected Object validGPSMutex = new Object();
	protected boolean gpsFilterEnabled = true;
	protected boolean mileageCalculationEnabled = false;
	/**
	 * Set by run() whenever a fix is stored and cleared by validGPSDataUpdated before it waits.
	 */
	protected boolean validGpsUpdated = false;

	protected byte currentMode = GPS_MODE_OFF;
	// reading interval, initialised from the device's normal interval
	protected int currentInterval;
	private GPSStatusListener gpsStatusListener;

	/**
	 * Every slot gets an object up front because run() writes through fixArray[index].set() and
	 * the getters read isValid on any slot. currentInterval stays 0 when there is no device.
	 */
	protected GPSReader() throws Exception {
		for (int i = 0; i < SIZE; i++) {
			fixArray[i] = new GPSData();
			cellArray[i] = new GPSData();
		}
		
		DeviceAbstraction device = DeviceAbstraction.getInstance();
		if(device != null) {
			currentInterval = device.getNormalGpsReadingInterval();
		}
	}

	@Override
	public void run() {
		try {
			Logger.entry("GPSReader:run() - enter ", loginfo);
			// The loop ends when stop() clears isRunning or when a later start() has made another
			// thread the reader.
			while (isRunning && readerThread == Thread.currentThread()) {
				while (isPaused) {
					synchronized (pauseMutex) {
						try {
							// isPaused is checked again under the lock so a resume() that lands
							// between the outer check and wait() is not missed.
							if (isPaused)
								pauseMutex.wait();
						} catch (InterruptedException ex) {
							// ignored, pause state is checked again
						}
					}
				}

				// check for stop of thread while waiting
				if (!isRunning || readerThread != Thread.currentThread()) {
					break;
				}

				try {
					// Taking the start time before the read counts the read's duration toward the
					// cycle length.
					long startTime = System.currentTimeMillis();

					// =====Get the actual GPS data to process=======
					GPSData[] fixes = this.getPositionData();
					// check if listener registered
					if (gpsStatusListener != null) {
						// The listener hears the error type after every read, failed or not,
						// before the fix is filtered.
						gpsStatusListener.gpsStateChange(getErrorType());
					}
					Logger.debug("GPSReader getPositionData done", loginfo);
					GPSData data =null;
					GPSData cell =null;
					if(fixes !=null){
						data = fixes[0];
						cell = fixes[1];
					}
					//==================================
					// Console output to CSV
					if (bConsoleLogFixes) {
						logGPSFix(data);
					}
					

					// check if any error to send
					
					if (data == null) {
						Logger.debug("GPSReader:run() - errorCode:"
								+ getErrorType(), loginfo);
					} else {

						// A fix rejected by the filter is dropped: no mileage, no buffering and no
						// wakeup for waiters.
						if (!GPSFilter.getInstance().check(data)) {
							data = null;
						}
						
						// calculate mileage
						if (data != null) {
							Mileage.getInstance().calculateMileage(data);
							// add this data to the fix buffer
							synchronized (dataMutex) {
								Logger.debug(
										"*new fix" + index + "("
												+ data.timeTag + "," + data.lat
												+ "," + data.lon + ","
												+ data.speed + "," + data.errSize
												+ ")", loginfo);
								
								// Writes into the slot's existing object, so references from an
								// earlier getFixes call see the slot's later contents.
								fixArray[index].set(data);
								index++;
								// With SIZE 3, after slot 2 is written index becomes 3, so it
								// resets to 0 and the buffer is marked wrapped.
								if (index >= SIZE) {
									isWrapped = true;
									index = 0;
								}

								// valid fix received
								synchronized (validGPSMutex) {
									// Wakes threads blocked in validGPSDataUpdated.
									validGpsUpdated = true;
									validGPSMutex.notifyAll();
								}
							}
						}
					}

					// Cell data is stored even when the GPS fix was null or filtered out.
					if (cell != null) {
						synchronized (dataMutex) {
							Logger.debug("new cell index:" + index
									+ ",timestamp:" + cell.timeTag, loginfo);
							cellArray[indexCell++].set(cell);
							if (indexCell >= SIZE) {
								isWrappedCell = true;
								indexCell = 0;
							}
						}
					}

					// With gpsReaderSleep 1200, a read taking 300 ms waits 900 ms. A read taking
					// 1500 ms waits 0 ms, so the next read starts at once.
					long delta = System.currentTimeMillis() - startTime;
					if (delta < gpsReaderSleep) {
						delta = gpsReaderSleep - delta;
					} else {
						delta = 0; // no wait if the read took longer than
									// the reading interval
					}
					Logger.debug("GPSReader task wait:" + delta
							+ ",gpsReaderSleep:" + gpsReaderSleep, loginfo);
					if (delta > 0) {
						// setReadingInterval notifies waitMutex, so a changed interval ends the
						// current wait early and the next cycle starts right away.
						synchronized (waitMutex) {
							if (delta > 0)
								waitMutex.wait(delta);
						}
					}
				} catch (Exception e1) {
					// A failure in one cycle is logged and the loop goes straight on to the next
					// cycle without waiting.
					Logger.error(
							"GPSReader exception" + e1.getMessage(), loginfo);
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			Logger.error("GPSReader.run: caught E = " + e.getMessage(), loginfo);
			e.printStackTrace();
		}
	}

	@Override
	public int getLastKnownHeading() {
		return lastKnownHeading;
	}

	@Override
	public int getErrorType() {
		return errorType;
	}

	@Override
	public void setErrorType(int et) {
		this.errorType = et;
	}

	@Override
	public int getBufferSize() {
		return SIZE;
	}

	@Override
	public void setBufferSize(int size) {
		// Resizing drops all buffered fixes and cell entries and starts both buffers empty.
		synchronized (dataMutex) {
			SIZE = size;
			fixArray = new GPSData[SIZE];
			cellArray = new GPSData[SIZE];
			for (int i = 0; i < SIZE; i++) {
				fixArray[i] = new GPSData();
				cellArray[i] = new GPSData();
			}
			index = 0;
			isWrapped = false;
			indexCell = 0;
			isWrappedCell = false;
		}
	}

	/**
	 * prints a raw fix as a comma separated line to the console
	 * @param data
	 */
	protected void logGPSFix(GPSData data) {
		StringBuffer sb = new StringBuffer(100);
		// Time,Lat,Lon,Altitude,Ve,Vn,Speed,Heading,ErrSize,Satellite Count
		sb.append("RawGPS,");
		if (data != null) {
			sb.append(data.timeTag);
			sb.append(',');
			sb.append(data.lat);
			sb.append(',');
			sb.append(data.lon);
			sb.append(',');
			sb.append(data.altitude);
			sb.append(',');
			sb.append((data.ve));
			sb.append(',');
			sb.append((data.vn));
			sb.append(',');
			sb.append(data.speed);
			sb.append(',');
			sb.append(data.heading);
			sb.append(',');
			sb.append(data.errSize);
			sb.append(',');
			sb.append(data.numSats);
		} else {
			sb.append("null");
		}

		// Locking System.out keeps each fix line from interleaving with other console output.
		synchronized (System.out) {
			System.out.println(sb.toString());
		}
	}

	/**
	 * called by the application ui to pause the gps
	 */
	@Override
	public void pause() {
		// run() checks the flag only at the top of its loop, so a read already in progress
		// finishes and is stored.
		synchronized (pauseMutex) {
			isPaused = true;
		}
	}

	/**
	 * called by the application ui to resume the gps
	 */
	@Override
	public void resume() {

		synchronized (pauseMutex) {
			Logger.debug("GPS pauseMutex.notifyAl.", "gps");
			isPaused = false;
			pauseMutex.notifyAll();
		}
	}

	/**
	 * @return the gps data
	 */
	public GPSData[] getGPSData() throws Exception {

		// here is the gps code to get the data or exception
		return getPositionData();
	}

	@Override
	public void setReadingInterval(int interval) {
		Logger.debug("GPSReader setInt:" + gpsReaderSleep + "->" + (interval
				* 1000), loginfo);
		// interval is in seconds, so 5 becomes 5000 ms. The waiting thread is notified only when
		// the value actually changes.
		if ((interval * 1000) != gpsReaderSleep) {
			gpsReaderSleep = interval * 1000;
			synchronized (waitMutex) {
				waitMutex.notifyAll();
			}
		}	
	}

	@Override
	public int getReadingInterval() {
		// Integer division drops the remainder, so 1200 ms reports as 1.
		return (int) (gpsReaderSleep / 1000);
	}

	@Override
	public void requestPositionTrack() {

	}

	@Override
	public void startTN() {
		Logger.debug("ReaderTask - change gps interval to 1", loginfo);
		// Switches to the navigation interval; startTNT switches back to the normal one.
		setReadingInterval(DeviceAbstraction.getInstance()
				.getNavigationGpsReadingInterval());
	}

	@Override
	public void startTNT() {
		Logger.debug("GPSReader startTNT", loginfo);
		setReadingInterval(DeviceAbstraction.getInstance()
				.getNormalGpsReadingInterval());
	}
	
	@Override
	public byte getGPSMode() {
		return currentMode;
	}
	
	@Override
	public void cancelInstantFix(){
		
	}
	@Override
	public void getInstantFix(IGpsCallback callback, int fixCount){
		
	}
	@Override
	public void setSource(int source){
		gpsSource = source;
	}
	@Override
	public int getSource(){
		return gpsSource;
	}
	@Override
	public int getFixCount(){
		return nFixes;
	}

	/**
	 * waits up to timeout for a new valid fix
	 * @param timeout
	 */
	@Override
	public boolean validGPSDataUpdated(long timeout) {
		Logger.debug("enter validGPSDataUpdated", loginfo);
		synchronized (validGPSMutex) {
			try {
				// The flag is cleared before waiting, so only a fix stored during this wait
				// counts; a timeout of 0 waits until a fix arrives.
				validGpsUpdated = false;
				validGPSMutex.wait(timeout);
			} catch (Exception e) {
				Logger.debug("validGPSDataUpdated waiting interrupted", loginfo);
			}
		}
		Logger.debug("valid gps data updated", loginfo);
		return validGpsUpdated;
	}

	public void setGPSStatusListener(GPSStatusListener listener) {
		this.gpsStatusListener = listener;
	}

	public GPSStatusListener getGPSStatusListener() {
		return gpsStatusListener;
	}

}
