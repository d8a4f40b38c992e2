/*
 * Holds one process-wide device description, the network and GPS settings that device-specific
 * subclasses fill in, and shared logic for building server URLs and fetching a network cell fix. A
 * subclass is registered once through setInstance and then read everywhere through getInstance,
 * and it must supply the GPS reader, HTTP connection and request node factories. getParleyX starts
 * a worker thread that posts a TxNode to the URL from createURL, parses the reply into
 * m_networkFix through getDataFromResponse, and notifies the static m_gpsMutex. The calling thread
 * waits on that mutex for at most one minute.
 */
package com.fenvovel.tnt.framework;

import com.fenvovel.tnt.comm.Comm;
import com.fenvovel.tnt.comm.CommEvent;
import com.fenvovel.tnt.comm.HttpConnection;
import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.gpsreader.GPSFilter;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.tntserverproxy.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DeviceAbstraction {
    // ----------------------------//
    // common definitions
    // ----------------------------//
    protected static String loginfo = "com.fenvovel.tnt.framework.DeviceAbstraction";
    /**
     * This byte value is widened to int as the default for clientVersionId, so an unset version
     * reads as -1.
     */
    protected static byte   UNKNOWN_CLIENT_VERSION_ID = -1;

    // ----------------------------//
    // Singleton
    // ----------------------------//
    private static DeviceAbstraction device = null;

    /**
     * Logs an error when nothing has been registered but still returns null, so setInstance must
     * run before the first use.
     */
    public static DeviceAbstraction getInstance() {
        if (device == null) {
            Logger.error("DeviceAbstraction getInstance ERROR", loginfo);
        }
        return device;
    }

    public static void setInstance(DeviceAbstraction instance) {
        // Only the first registered instance is kept. A later call logs both device models and
        // leaves the original in place.
        if (device != null) {
            Logger.error("DeviceAbstraction setInstance ERROR. Instance already exists. current:" + device.getDeviceModel() + ",new:"
                    + instance.getDeviceModel(), loginfo);
        } else {
            device = instance;
        }
    }

    public DeviceAbstraction() {

    }

    // ----------------------------//
    // basic fields that must be set
    // ----------------------------//
    protected String deviceModel;
    protected String deviceOem;
    protected String buildVersion;
    protected byte   networkType;
    protected byte   keyboardType;
    protected byte   audioType;
    protected String carrierName           = "";
    protected int clientVersionId     = UNKNOWN_CLIENT_VERSION_ID;

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceModel() {
        // Each string getter maps a null field to "", so callers can concatenate or compare
        // without null checks. carrierName also starts out as "".
        return deviceModel != null ? deviceModel : "";
    }

    public String getCarrierName() {
        return carrierName != null ? carrierName : "";
    }

    public void setCarrierName(String deviceCarrier) {
        carrierName = deviceCarrier;
    }

    public String getDeviceOem() {
        return deviceOem != null ? deviceOem : "";
    }

    public void setDeviceOem(String deviceOem) {
        this.deviceOem = deviceOem;
    }

    public String getBuildVersion() {
        return buildVersion != null ? buildVersion : "";
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    /**
     * Static lock shared by every instance. getParleyX waits on it, and its worker thread notifies
     * it once the request attempt ends.
     */
    private static final Object m_gpsMutex = new Object();
    protected CommEvent.ISender sender    = null;

    public CommEvent.ISender getSender() {
        return sender;
    }

    // //////////////////////////////////////////
    // Device Specific methods to be implemented
    // //////////////////////////////////////////

    public abstract GPSSource getGPSReaderInstance() throws Exception;

    public abstract HttpConnection getHttpConnection(String url) throws IOException;

    public abstract TxNode getRequestNode(long clientId, TxNode login, TxNode credential, TxNode data);

    // Returns null when the device GPS reader cannot be created
    public GPSSource getGPSReader() {
        // Any Throwable from the subclass factory, not only Exception, is logged and turned into a
        // null return.
        try {
            return getGPSReaderInstance();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // ----------------------------//
    // optional fields that must be
    // set
    // ----------------------------//
    protected boolean needPDE                = false;
    protected int     gpsWarmupInverval      = 60;
    protected int     normalGpsReadingInterval = 5;   // sec

    public int getNormalGpsReadingInterval() {
        return normalGpsReadingInterval;
    }

    public void setNormalGpsReadingInterval(int deviceGpsTntReadingSec) {
        this.normalGpsReadingInterval = deviceGpsTntReadingSec;
    }

    protected int     navigationGpsReadingInterval        = 1; // sec

    public int getNavigationGpsReadingInterval() {
        return navigationGpsReadingInterval;
    }

    public void setNavigationGpsReadingInterval(int deviceGpsTnReadingSec) {
        this.navigationGpsReadingInterval = deviceGpsTnReadingSec;
    }

    protected boolean isCellSiteSupported = true;

    public boolean getIsCellSiteSupported() {
        return isCellSiteSupported;
    }

    public void setIsCellSiteSupported(boolean isCellSiteSupported) {
        this.isCellSiteSupported = isCellSiteSupported;
    }

    public final static String HTTP_HEAD = "http://";
    public final static String HTTPS_HEAD = "https://";

    public String createURL(CommEvent ce) {
        String prefix = HTTP_HEAD;
        String serverName = Proxy.HOST_NAME;
        String hostPort = Proxy.HOST_PORT;
        String appName = Proxy.APP_NAME;
        String servlet = Proxy.SERVLET_TK;

        if (ce != null) {
            if (Comm.type == Comm.TYPE_HTTPS && ce.isHttpsSupported()) {
                prefix = DeviceAbstraction.HTTPS_HEAD;
            }
            serverName = ce.getServerName();
            hostPort = ce.getAppPort();
            appName = ce.getAppName();
            servlet = ce.getServletName();
        } else {
            if (Comm.type == Comm.TYPE_HTTPS) {
                prefix = DeviceAbstraction.HTTPS_HEAD;
            }
        }

        String url = prefix + serverName + ":" + hostPort + "/" + appName + "/" + servlet;
        return url;
    }

    public int getGpsWarmupInverval() {
        return gpsWarmupInverval;
    }

    public void setGpsWarmupInverval(int deviceGpsWarmupSec) {
        this.gpsWarmupInverval = deviceGpsWarmupSec;
    }

    public boolean isNeedPDE() {
        return needPDE;
    }

    public void setNeedPDE(boolean needPDE) {
        this.needPDE = needPDE;
    }

    public byte getNetworkType() {
        return networkType;
    }

    public void setNetworkType(byte networkType) {
        this.networkType = networkType;
    }

    public byte getKeyboardType() {
        return keyboardType;
    }

    public void setKeyboardType(byte keyboardType) {
        this.keyboardType = keyboardType;
    }

    public byte getAudioType() {
        return audioType;
    }

    public void setAudioType(byte audioType) {
        this.audioType = audioType;
    }

    public int getClientVersionId() {
        return clientVersionId;
    }

    public void setClientVersionId(int clientVersionId) {
        this.clientVersionId = clientVersionId;
    }

    protected static String TN_OTA_ATT = "http://carrier.vendor.example/nav";
    protected static String TN_OTA_SPRINT = "http://ota.vendor.example/ota/sn/nav";
    protected static String TN_OTA_VERIZON = "http://ota.vendor.example/ota/btvz";
    protected static String TN_BRAND_OTA_SPRINT = "http://ota.vendor.example/ota/sn";
    protected static String TN_OTA = "http://ota.vendor.example/ota";

    /**
     * Returns TN_OTA. The method is public and not final, so a subclass may override it to return
     * another of the constants above.
     */
    public String getTNOTAUrl() {
        return TN_OTA;
    }

    /**
     * Reads -1 until a cell fix response sets a value through setCellExpirationTime, taken from
     * value index 5.
     */
    public int getCellExpirationTime() {
        return cellsiteExpirationTime;
    }

    public void setCellExpirationTime(int time) {
        cellsiteExpirationTime = time;
    }

    // ----------------------------//
    // HTTP Connection:capable to
    // getCellsiteFix
    // ----------------------------//
    protected int cellsiteExpirationTime = -1;

    /**
     * The default gives no fix here; getParleyX is the path that produces a cell-site fix from the
     * network.
     */
    public GPSData getCellsiteFix() {
        return null;
    }

    /**
     * With the default false, getParleyX always attempts the network request. A subclass that
     * returns true makes getParleyX return null at once.
     */
    public boolean isOutOfCoverage() {
        return false;
    }

    /**
     * Delegates the precision test to the GPSFilter singleton.
     */
    public boolean check(GPSData gps) {
        return GPSFilter.getInstance().check_precise(gps);
    }

    /**
     * Written by the worker thread inside getParleyX and read by the caller after the wait. It is
     * reset to null at the start of each call.
     */
    private GPSData m_networkFix = null;

    /**
     * Blocks the caller for up to 60 seconds (1000 * 60 ms) while a new thread performs the
     * request. Returns the parsed fix, or null when out of coverage, when the request node is
     * null, when the connection or response fails, when the content length is not positive, or
     * when no fix has been parsed by the time the wait ends.
     */
    public GPSData getParleyX() {
        this.m_networkFix = null;

        if (!isOutOfCoverage()) {
            Thread t = new Thread() {
                public void run() {
                    TxNode request = getParleyXRequestNode();
                    if (request != null) {

                        HttpConnection con = null;
                        OutputStream os = null;
                        InputStream is = null;
                        try {
                            // Passing null to createURL selects the Proxy defaults, with HTTPS
                            // only when Comm.type is TYPE_HTTPS.
                            con = getHttpConnection(createURL(null));
                            if (con != null) {
                                final byte[] packet = TxNode.toByteArray(request);
                                con.setRequestMethod(HttpConnection.POST);
                                // Content-Length is set to the packet size before the output
                                // stream is opened.
                                con.setRequestProperty("Content-Length", "" + packet.length);
                                os = con.getOutputStream();
                                if (os != null) {
                                    os.write(packet, 0, packet.length);
                                    os.flush();
                                }
                                // Any status other than HTTP_OK leaves m_networkFix null.
                                if (con.getResponseCode() == HttpConnection.HTTP_OK) {
                                    is = con.getInputStream();
                                    if (is != null) {
                                        // The declared length drives the read, so a missing or
                                        // zero length (any value <= 0) skips parsing entirely.
                                        final int len = (int) con.getContentLength();
                                        if (len > 0) {
                                            ByteArrayOutputStream received = new ByteArrayOutputStream();
                                            byte[] chunk = new byte[Math.min(len, 4096)];
                                            int remaining = len;
                                            int actualRead;
                                            // Reads until exactly len bytes have arrived or the
                                            // stream ends, never asking for more than remains. For
                                            // len 10000 the 4096-byte buffer takes at most 4096,
                                            // 4096, then 1808 bytes; shorter reads simply repeat
                                            // the loop, and an early end of stream leaves a
                                            // shorter array to parse.
                                            while (remaining > 0 && (actualRead = is.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                                                received.write(chunk, 0, actualRead);
                                                remaining -= actualRead;
                                            }
                                            byte[] result = received.toByteArray();

                                            // Parsed from offset 0. Exceptions from parsing or
                                            // from getDataFromResponse are caught below and
                                            // logged.
                                            TxNode response = TxNode.fromByteArray(result, 0);
                                            getDataFromResponse(response);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Close errors are swallowed so they cannot skip the notify that
                            // follows.
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (os != null) {
                                    os.close();
                                }
                                if (con != null) {
                                    con.close();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }

                    // Runs after both success and caught failures, including a null request node,
                    // so the waiting caller wakes as soon as the attempt ends rather than after
                    // the full timeout.
                    synchronized (DeviceAbstraction.m_gpsMutex) {
                        DeviceAbstraction.m_gpsMutex.notify();
                    }
                }
            };
            synchronized (DeviceAbstraction.m_gpsMutex) {
                // Started under the lock, so the worker's notify cannot come before this wait.
                t.start();
                try {
                    final long timeoutMilsec = 1000 * 60;
                    // The wait can also end by timeout or an early wakeup. Exceptions are
                    // swallowed, and the method then returns whatever m_networkFix holds.
                    DeviceAbstraction.m_gpsMutex.wait(timeoutMilsec);
                } catch (Exception ex) {
                }
            }
            if (this.m_networkFix != null) {
                Logger.debug("Parley-x cell fix:" + this.m_networkFix.timeTag + "," + this.m_networkFix.lat + "," + this.m_networkFix.lon, "Device_Att");
            } else {
                Logger.debug("Parley-x no cell fix", "Device_Att");
            }

            return this.m_networkFix;

        } else {
            return null;
        }

    }

    /**
     * Builds the request as the value MSG_ATT_PARLEYX followed by three message strings: "J2ME",
     * "4.2", and the result of Proxy's getMin.
     */
    public TxNode getParleyXRequestNode() {
        TxNode request = new TxNode();
        if (request != null) {
            request.addValue(Proxy.MSG_ATT_PARLEYX);
            request.addMsg("J2ME");
            request.addMsg("4.2");
            request.addMsg(Proxy.getInstance().getMin());
        }
        return request;
    }

    private void getDataFromResponse(TxNode response) throws Exception {
        // Only the first child is read. It must carry at least six values and start with
        // MSG_ATT_PARLEYX, or else the fix stays null.
        if (response != null && response.childrenSize() > 0) {
            TxNode child = response.childAt(0);
            if (child != null && child.getValuesCount() >= 6) {
                if (child.valueAt(0) == Proxy.MSG_ATT_PARLEYX) {
                    // Value 4 divided by 10 is the first argument, values 1, 2 and 3 are passed as
                    // ints, and three zeros fill the parameters in between.
                    this.m_networkFix = new GPSData(child.valueAt(4) / 10, (int) child.valueAt(1), (int) child.valueAt(2), 0, 0, 0, (int) child.valueAt(3));
                    this.m_networkFix.type = GPSData.TYPE_CELLSITE;
                    this.m_networkFix.numSats = 0;
                    // Records the local receive time in milliseconds, separate from the time tag
                    // taken from the response.
                    this.m_networkFix.localTime = System.currentTimeMillis();

                    // Value 5 becomes the cell expiration time later returned by
                    // getCellExpirationTime.
                    this.setCellExpirationTime((int) child.valueAt(5));

                }
            }
        }
    }

    /**
     * Empty hooks that subclasses can override; the base class does nothing before pausing or
     * resuming recording or sending.
     */
    public void prePauseRecording(long triggerTime) {}

    public void preResumeRecording() {}

    public void prePauseSending(long triggerTime) {}

    public void preResumeSending() {}

    /**
     * Defaults to true; a subclass overrides this to report false.
     */
    public boolean isMaiTaiSupported() {
        return true;
    }

}
