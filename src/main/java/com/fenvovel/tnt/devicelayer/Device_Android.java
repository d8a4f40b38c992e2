/*
 * Base Android implementation of the device abstraction. It builds the request tree sent to the
 * server, sends it over HTTP, chooses the GPS reader, sizes fonts and list items by screen
 * density, and schedules pauses of recording and sending. Per-API-level behaviour such as bitmap
 * density, camera and network sending is delegated to an SDK_Level object chosen by reflection in
 * the constructor. The constructor also stores a static TelephonyManager that subclasses read, and
 * overwrites the global Comm.HTTP_TIMEOUT each time an instance is built. Carrier- and
 * model-specific subclasses override single hooks such as the cell-site fix, OTA URL and SMS
 * hiding.
 */
package com.fenvovel.tnt.devicelayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Criteria;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.barcode.BaracodaSeeker;
import com.fenvovel.tnt.barcode.CameraSeeker;
import com.fenvovel.tnt.barcode.IScannerSeeker;
import com.fenvovel.tnt.comm.Comm;
import com.fenvovel.tnt.comm.CommEvent;
import com.fenvovel.tnt.comm.HttpConnection;
import com.fenvovel.tnt.comm.HttpConnection_J2SE;
import com.fenvovel.tnt.comm.Networking;
import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.framework.Device_J2SE;
import com.fenvovel.tnt.gpsreader.AndroidGPSReader;
import com.fenvovel.tnt.gpsreader.SimMViewerGPSReader;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.sdklayer.NetworkSender;
import com.fenvovel.tnt.sdklayer.SDK_Level;
import com.fenvovel.tnt.sdklayer.SDK_Level_High;
import com.fenvovel.tnt.service.MyJobService;
import com.fenvovel.tnt.service.MyJobServiceUtil;
import com.fenvovel.tnt.tntserverproxy.ConfirmationManager;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tracking.TrackingService;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

public class Device_Android extends Device_J2SE
{
    private static final String TAG = "Device_Android";

    public static final int ECLAIR_MR1 = 7;
    public static final int FROYO = 8;
    public static final int GINGERBREAD = 9;
    public static final int GINGERBREAD_MR1 = 10;
    public static final int HONEYCOMB = 11;
    public static final int HONEYCOMB_MR1 = 12;
    public static final int HONEYCOMB_MR2 = 13;
    public static final int ICE_CREAM_SANDWICH = 14;
    public static final int ICE_CREAM_SANDWICH_MR1 = 15;
    public static final int JELLY_BEAN = 16;
    public static final int JELLY_BEAN_42 = 17;

    /**
     * Static and set by every constructor call, so all instances and subclasses share the last
     * TelephonyManager fetched.
     */
    protected static TelephonyManager tpManager = null;

    /**
     * Set once in the constructor and never null afterwards, since getSDKInstance falls back to
     * SDK_Level_High; every sdk delegate below relies on that.
     */
    protected SDK_Level sdk = null;

    /**
     * DPI thresholds, compared with strict greater-than against Util.getScreenDPI; TABLET_DP below
     * is a width in density-independent pixels.
     */
    private final int HIGH_DENSITY = 240;

    private final int MIDDLE_DENSITY = 160;

    private final int LOW_DENSITY = 120;

    private final int TABLET_DP = 500;

    public Device_Android()
    {
        sdk = getSDKInstance();
        tpManager = (TelephonyManager) TntApplication.getApp().getSystemService(Context.TELEPHONY_SERVICE);
        setCellExpirationTime( 20 * 60 );
        Logger.debug( "Device_Android constructed", TAG );

        // This is a static shared with the comm layer, so constructing any device replaces
        // whatever timeout was set before.
        Comm.HTTP_TIMEOUT = 3600000;

    }

    public static Device_Android getInstance() {
        return (Device_Android) DeviceAbstraction.getInstance();
    }

    /**
     * Loads the class named SDK_Level_ plus the platform's SDK version string; for example,
     * version "8" gives com.fenvovel.tnt.sdklayer.SDK_Level_8. Any failure falls back to
     * SDK_Level_High, whether no class exists for that level or it cannot be instantiated or cast.
     */
    private SDK_Level getSDKInstance() {

        String info = android.os.Build.VERSION.SDK;
        String className = "com.fenvovel.tnt.sdklayer.SDK_Level_" + info;
        SDK_Level sdkLevel = null;
        try {
            Class<?> clazz = Class.forName( className );
            sdkLevel = (SDK_Level) clazz.newInstance();
        }
        catch ( Exception e ) {
            e.printStackTrace();
            sdkLevel = new SDK_Level_High();
        }

        return sdkLevel;
    }

    /**
     * Builds the request tree in a fixed order: time, timezone offset, track ID, port and client
     * version ID as the first five values, then optional children and values. The time is whole
     * seconds since Proxy.NEW_EPOCH_START; for example, a currTime 90,000 ms past that epoch gives
     * 90.
     */
    @Override
    public TxNode getRequestNode(long currTime, TxNode activationNode, TxNode gpsTxNode, TxNode eventsNode) {
        final long offset = getTimeZoneOffset();
        final long time = (currTime - Proxy.NEW_EPOCH_START) / 1000L;

        TxNode reqNode = new TxNode();

        // Both confirmation nodes are fetched before any values are added; either may be null and
        // is then skipped below.
        TxNode confirmationsNode = ConfirmationManager.getInstance().getConfirmationJob();
        TxNode removeConfirmNode = ConfirmationManager.getInstance().getConfirmationDelta();

        reqNode.addValue( time ); // line 0

        reqNode.addValue( offset );

        reqNode.addValue( Proxy.getInstance().getTrackID() );

        reqNode.addValue( Proxy.getInstance().getPort() );

        long cvi = getClientVersionId();

        reqNode.addValue( cvi );

        // A client version ID of -1 adds a descriptor child carrying build version, carrier,
        // OEM_model and the platform name.
        if ( cvi == -1L ) {
            TxNode descriptorNode = new TxNode();
            descriptorNode.addValue( Proxy.MSG_CLIENT_VERSION_ID );
            descriptorNode.addMsg( getBuildVersion() );
            descriptorNode.addMsg( getCarrierName() );
            String model = getDeviceOem() + "_" + getDeviceModel();
            descriptorNode.addMsg( model );
            descriptorNode.addMsg( "ANDROID" );

            reqNode.addChild( descriptorNode );
        }

        TxNode supportSize = new TxNode();
        supportSize.addValue( Proxy.MSG_SIZES );
        supportSize.addValue( Proxy.getInstance().getMsgsSize() );
        supportSize.addValue( Proxy.getInstance().getAlertSize() );
        supportSize.addValue( Proxy.getInstance().getJobSize() );

        reqNode.addChild( supportSize );

        // Only when no positive track ID is held are the MIN and PIN added as messages.
        if ( Proxy.getInstance().getTrackID() <= 0 ) {

            reqNode.addMsg( Proxy.getInstance().getMin() );
            reqNode.addMsg( Proxy.getInstance().getPin() );

        }

        // A GPS node with no children holds a fix whose values are copied inline onto the request;
        // a node with children is a cell reading and is attached whole as a child.
        if ( gpsTxNode != null ) {
            if ( gpsTxNode.childrenSize() == 0 ) { // GPS value
                for ( byte i = 0; i < gpsTxNode.getValuesCount(); i++ ) {
                    reqNode.addValue( gpsTxNode.valueAt( i ) );
                }
            } else { // Cell value
                reqNode.addChild( gpsTxNode );
            }
        }

        // An events node is attached only if it has at least one child; an empty one is dropped.
        if ( eventsNode != null ) {
            if ( eventsNode.childrenSize() > 0 ) {
                reqNode.addChild( eventsNode );
            }
        }

        if ( confirmationsNode != null ) {
            // Each confirmation job becomes a separate direct child of the request rather than
            // staying wrapped in its node.
            for ( int i = 0; i < confirmationsNode.childrenSize(); i++ ) {
                reqNode.addChild( confirmationsNode.childAt( i ) );
            }
        }

        if ( removeConfirmNode != null ) {
            reqNode.addChild( removeConfirmNode );
        }

        if ( activationNode != null ) {
            reqNode.addChild( activationNode );
        }

        // The version child is always appended last.
        TxNode versionNode = new TxNode();
        versionNode.addValue( Proxy.MSG_VERSION_NUMBER );
        versionNode.addMsg( Proxy.getInstance().getVersion() );

        reqNode.addChild( versionNode );

        return reqNode;
    }

    /**
     * Returns the negated local offset from UTC in milliseconds for the current moment, daylight
     * saving included, via the era-based TimeZone.getOffset where era 1 is AD. For example, at
     * UTC-5 getOffset gives -18,000,000 and this returns 18,000,000.
     */
    private static long getTimeZoneOffset() {
        // get the offset at now
        Calendar cal = Calendar.getInstance();
        int year = cal.get( Calendar.YEAR );
        int month = cal.get( Calendar.MONTH );
        int day = cal.get( Calendar.DAY_OF_MONTH );
        int dayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
        int hour = cal.get( Calendar.HOUR_OF_DAY );
        int minute = cal.get( Calendar.MINUTE );
        int second = cal.get( Calendar.SECOND );

        int millisOfDay = ((hour * 3600) + (minute * 60) + second) * 1000;
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset( 1, year, month, day, dayOfWeek, millisOfDay );
        return -offset;
    }

    @Override
    public HttpConnection getHttpConnection(String url) throws IOException {
        return new HttpConnection_J2SE( url );
    }

    @Override
    public GPSData getCellsiteFix() {

        // No cell-site fix at this level; the carrier subclasses override this.
        return null;
    }

    @Override
    public GPSSource getGPSReaderInstance() throws Exception {
        Log.v( TAG, "create gps reader instance" );
        // The DataManager flag switches to the simulated reader; otherwise the platform GPS reader
        // is used.
        if ( DataManager.isEnableMViewerGPSReader() ) {
            return new SimMViewerGPSReader();
        } else {
            return new AndroidGPSReader();
        }
    }

    /**
     * Fine accuracy for normal fixes, whereas getCellsiteCriteria asks for coarse accuracy at low
     * power.
     */
    public Criteria getNormalCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy( Criteria.ACCURACY_FINE );
        return criteria;
    }

    public Criteria getCellsiteCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy( Criteria.ACCURACY_COARSE );
        criteria.setPowerRequirement( Criteria.POWER_LOW );

        return criteria;
    }

    /**
     * Maps screen DPI to a base font size with strict thresholds, so exactly 240 dpi gives 160 and
     * exactly 160 dpi gives 120; anything at or below 120 gives 100. The initial 160 is always
     * overwritten.
     */
    public int getHtmlBaseFontSize() {
        int baseSize = 160;
        int dp = Util.getScreenDPI();
        if ( dp > HIGH_DENSITY ) {
            baseSize = 220;
        } else if ( dp > MIDDLE_DENSITY ) {
            baseSize = 160;
        } else if ( dp > LOW_DENSITY ) {
            baseSize = 120;
        } else {
            baseSize = 100;
        }
        return baseSize;

    }

    /**
     * Caches the tablet font scale; 0 means not yet computed.
     */
    float logicalSize = 0;

    /**
     * Phones, whose portrait width in dp is under TABLET_DP, always get 1 and nothing is cached,
     * so they recompute on each call. Tablets get a DPI-based scale cached in logicalSize. For
     * example, 1600 px at density 2.0 is 800 dp, and 320 dpi then yields 1.3.
     */
    public float getGlobalBaseFontSize() {
        if ( logicalSize > 0 ) {
            return logicalSize;
        }
        float density = Util.getScreenDensity();
        int w = Util.getPortraitWidth();
        float sw = w / density;

        if ( sw < TABLET_DP ) {
            return 1f;
        }

        float baseSize = 1.1f;
        int dp = Util.getScreenDPI();
        if ( dp > HIGH_DENSITY ) {
            baseSize = 1.3f;
        } else if ( dp > MIDDLE_DENSITY ) {
            baseSize = 1.25f;
        } else if ( dp > LOW_DENSITY ) {
            baseSize = 1.2f;
        } else {
            baseSize = 1.1f;
        }

        logicalSize = baseSize;
        return baseSize;
    }

    public String getDrawableFolder() {
        return "drawable";
    }

    /**
     * Same strict DPI thresholds as the font sizes: above 240 gives 110, above 160 gives 90, above
     * 120 gives 70, else 45.
     */
    public int getListItemHeight() {
        int itemHeight;
        int dp = Util.getScreenDPI();
        if ( dp > HIGH_DENSITY ) {
            itemHeight = 110;
        } else if ( dp > MIDDLE_DENSITY ) {
            itemHeight = 90;
        } else if ( dp > LOW_DENSITY ) {
            itemHeight = 70;
        } else {
            itemHeight = 45;
        }
        return itemHeight;
    }

    /**
     * Subclasses that turn off the TN flag still report navigation support through the Google
     * flag.
     */
    public boolean isNavSupported() {
        return isTNSupported() || isGoogleSupported();
    }

    public boolean isTNSupported() {
        return true;
    }

    public boolean isTNDownloadFromMarket() {
        return true;
    }

    public boolean isGoogleSupported() {
        return true;
    }

    @Override
    public boolean isOutOfCoverage() {
        return Util.isOutOfCoverage();
    }

    public boolean getMustHideSms() {
        return false;
    }

    /**
     * These delegates forward to the per-API-level sdk object picked in the constructor.
     */
    public int getBitmapDensity(Bitmap bitmap) {
        return sdk.getBitmapDensity( bitmap );
    }

    public void setBitmapDensity(Bitmap bitmap, int density) {
        sdk.setBitmapDensity( bitmap, density );
    }

    public void setCameraZoom(Camera.Parameters params) {
        sdk.setCameraZoom( params );
    }

    public void setCameraDisplayOrientation(android.hardware.Camera camera) {
        sdk.setCameraDisplayOrientation( camera );
    }

    public boolean isGoodCameraPreview() {
        return sdk.isGoodCameraPreview();
    }

    public NetworkSender.ISender getNetworkSender() {
        return sdk.getNetworkSender();
    }

    public static final int UNSPTD_CVI_FOR_UNKNOWN_CARRIER = 8000;
    public static final int UNSPTD_CVI_FOR_SPRINT = 8001;
    public static final int UNSPTD_CVI_FOR_ATT = 8002;
    public static final int UNSPTD_CVI_FOR_VERIZON = 8003;

    /**
     * Returns a new array on each call, with the camera seeker first.
     */
    public IScannerSeeker[] getScannerSeekers() {
        return new IScannerSeeker[] { new CameraSeeker(), new BaracodaSeeker() };
    }

    public boolean isNeedDownloadFromMarket() {
        return true;
    }

    /**
     * Creates the sender lazily and caches it in the inherited sender field, so later calls return
     * the same instance.
     */
    @Override
    public CommEvent.ISender getSender() {
        if ( sender == null ) {
            sender = new CommEvent.ISender() {

                // Posts the serialized node to the URL built for the event and parses a 200
                // response back into a TxNode. Any other status, or any Throwable along the way,
                // yields null instead of an exception.
                @Override
                public TxNode send(CommEvent ce, TxNode node) throws Exception {
                    TxNode result = null;

                    // The network sender is shut down in the finally block, so it is closed after
                    // every request, whether it succeeded or failed.
                    NetworkSender.ISender networkSender = getNetworkSender();

                    @SuppressWarnings( "rawtypes" )
                    Networking callback = null;
                    try {
                        callback = ce.getCallback();
                        // Progress callbacks are optional; when present they get a send-start
                        // event here and a receive-start event once the response arrives.
                        if ( callback != null ) {
                            callback.showProgress( null, Networking.EVENT_SEND_START );
                        }

                        String path = DeviceAbstraction.getInstance().createURL( ce );
                        HttpPost httpPost = new HttpPost( path );

                        // The header carries the client's current time in whole seconds since the
                        // Unix epoch, cast to int.
                        httpPost.setHeader( "X-TNT-Client-Send-Time", String.valueOf( (int) (System.currentTimeMillis() / 1000) ) );

                        InputStream content = node.getInputStream();
                        // The entity length is taken from available() on the node's stream.
                        InputStreamEntity entity = new InputStreamEntity( content, content.available() );
                        httpPost.setEntity( entity );

                        HttpResponse response = networkSender.execute( httpPost );
                        if ( callback != null ) {
                            callback.showProgress( null, Networking.EVENT_RECEIVE_START );
                        }
                        if ( response.getStatusLine().getStatusCode() == 200 ) {
                            byte[] bytes = EntityUtils.toByteArray( response.getEntity() );
                            result = TxNode.fromByteArray( bytes, 0 );
                        }
                    } catch ( Throwable e ) {
                        e.printStackTrace();
                    } finally {
                        networkSender.shutdown();
                    }
                    return result;
                }
            };
        }
        return sender;
    }

    public String getNavMainIntentAction() {
        return "com.fenvovel.intent.action.START_APP";
    }

    /**
     * With job-service support the pause becomes a JOB_RECORDING job. Otherwise an alarm is
     * registered first and the recording wake lock is released after it, so a wake-up is in place
     * before the lock goes.
     */
    @Override
    public void prePauseRecording(long time) {
        if ( MyJobServiceUtil.isSupport() ) {
            MyJobService.start( MyJobService.JOB_RECORDING, time);
        } else {
            TrackingService service = TrackingService.getService();
            service.registerRecordingAlarm( time );
            TrackingService.releaseRecordingWakeLock();
        }
    }

    /**
     * The wake lock is taken only on the alarm path, matching the release in prePauseRecording.
     */
    @Override
    public void preResumeRecording() {
        if ( !MyJobServiceUtil.isSupport() ) {
            TrackingService.acquireRecordingWakeLock();
        }
    }

    /**
     * Follows the same pattern as recording, with JOB_SENDING and the sending wake lock.
     */
    @Override
    public void prePauseSending(long time) {
        if ( MyJobServiceUtil.isSupport() ) {
            MyJobService.start( MyJobService.JOB_SENDING, time);
        } else {
            TrackingService service = TrackingService.getService();
            service.registerSendingAlarm( time );
            TrackingService.releaseSendingWakeLock();
        }
    }

    @Override
    public void preResumeSending() {
        if ( !MyJobServiceUtil.isSupport() ) {
            TrackingService.acquireSendingWakeLock();
        }
    }

    /**
     * Asks DeviceBuilder only while the stored name is empty and keeps a non-empty result, so
     * later calls reuse it.
     */
    @Override
    public String getCarrierName() {
        if ( this.carrierName.equals( "" ) ) {
            String tempName = DeviceBuilder.getCarrierName();
            if ( !tempName.equals( "" ) ) {
                this.carrierName = tempName;
            }
        }
        return carrierName;
    }

    /**
     * Base devices report no need to reset HTML content.
     */
    public boolean isNeedResetHtmlContent() {
        return false;
    }



}
