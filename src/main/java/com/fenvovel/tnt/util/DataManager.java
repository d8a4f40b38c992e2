/*
 * Gives static, key-based access to one shared BaseDataManager store, with typed helpers for
 * strings, flags, the server index and the GPS simulation tool's host and port. Server-loaded
 * resources are kept as serialized TxNode bytes and parsed back when needed to read their version
 * or decode their logo. updateNetworkSettings reads the stored server index and connection type
 * and writes the chosen host, port and protocol into the static fields of Proxy and Comm. Most of
 * the static methods act on the gInstance singleton.
 */
package com.fenvovel.tnt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.comm.Comm;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.BaseDataManager;
import com.fenvovel.tnt.tntserverproxy.Proxy;

import java.io.File;
import java.util.Vector;

public class DataManager extends BaseDataManager
{

    private DataManager()
    {
    }

    /**
     * The store is opened under the fixed name DATA_MANAGER_NAME, and the static helpers below all
     * work on this same instance.
     */
    public void init(Context context)
    {
        init(context, DATA_MANAGER_NAME);
    }

    public static DataManager getInstance()
    {
        return gInstance;
    }

    /**
     * The value is cast, so a stored value that is not a String throws ClassCastException.
     */
    public static String getString(String key)
    {
        Object data = getStoredData(key);
        return data == null ? null : (String)data;
    }

    public static Object getStoredData(String key)
    {
        DataManager dm = getInstance();
        return dm.get(key);
    }

    public static void storeData(String key, Object data)
    {
        DataManager dm = getInstance();
        dm.put(key, data);
    }

    public static void removeData(String key)
    {
        DataManager dm = getInstance();
        dm.remove(key);
    }

    public static void storeString(String key, String data)
    {
        DataManager dm = getInstance();
        dm.put(key, data);
    }

    public static String getTNInvokeKey()
    {
        return KEY_TNT_TN_INVOKE_INFOR;
    }

    /**
     * The node is serialized and its bytes are stored as the only element of a Vector under
     * KEY_SERVER_RESOURCE, the same layout getServerLoadedResources reads back. A null node leaves
     * the stored data as it is.
     */
    public static void updateServerLoadedResources(TxNode resourcesTxNode)
    {
        if(resourcesTxNode != null)
        {
            byte b[] = null;
            try
            {
                b = TxNode.toByteArray(resourcesTxNode);
            }
            catch(Exception ex)
            {
            }
            Vector resourceVector = new Vector();
            resourceVector.addElement(b);
            storeData(KEY_SERVER_RESOURCE, resourceVector);
        }
    }

    /**
     * KEY_SERVER_RESOURCE is tried first. If it is empty, the raw bytes under
     * KEY_SERVER_RESOURCE_TNT are parsed and then copied into KEY_SERVER_RESOURCE in Vector form,
     * so later calls take the else branch. The result is null when neither key has data or when
     * parsing throws.
     */
    private static TxNode getServerLoadedResources()
    {
        TxNode menuResourcesTxNode = null;
        try
        {
            if(getStoredData(KEY_SERVER_RESOURCE) == null)
            {
                byte msg[] = (byte[])getStoredData(KEY_SERVER_RESOURCE_TNT);
                if(msg == null)
                    return null;
                menuResourcesTxNode = TxNode.fromByteArray(msg, 0);
                Vector resourceVector = new Vector();
                resourceVector.addElement(msg);
                storeData(KEY_SERVER_RESOURCE, resourceVector);
            } else
            {
                menuResourcesTxNode = TxNode.fromByteArray((byte[])((Vector)getStoredData(KEY_SERVER_RESOURCE)).elementAt(0), 0);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return menuResourcesTxNode;
    }

    /**
     * The version is the node's first msg. It is an empty string when there is no node, the node
     * has no msgs, or reading it throws.
     */
    public static String getServerLoadedResourcesVersion()
    {
        String version = "";
        TxNode menuResourcesTxNode = getServerLoadedResources();
        if(menuResourcesTxNode != null)
            try
            {
                if(menuResourcesTxNode.msgsSize() > 0)
                    version = menuResourcesTxNode.msgAt(0);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        return version;
    }

    /**
     * The node's binData is decoded as an image. The result is null when there is no node, no
     * binData, or the bytes cannot be decoded. The gc calls and log lines around the decoding
     * report free memory before and after it.
     */
    public static Bitmap getServerLoadedLogo()
    {
        Bitmap bitmap = null;
        System.gc();
        Log.d(TAG, "Free mem before decoding: " + Runtime.getRuntime().freeMemory() + "; total: " + Runtime.getRuntime().totalMemory());
        TxNode menuResourcesTxNode = getServerLoadedResources();
        if(menuResourcesTxNode != null)
        {
            byte logoImageBinData[] = menuResourcesTxNode.binData;
            if(logoImageBinData != null)
            {
                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(logoImageBinData, 0, logoImageBinData.length, options);
            }
        }
        System.gc();
        Log.d(TAG, "Free mem after decoding: " + Runtime.getRuntime().freeMemory() + "; total: " + Runtime.getRuntime().totalMemory());
        return bitmap;
    }

    /**
     * The path is built as external storage root, then telenavtrack, then images, joined with the
     * platform separator.
     */
    public final String getImagePathTemp()
    {
        return Environment.getExternalStorageDirectory() + File.separator + EXT_PATH_ROOT + File.separator + EXT_PATH_IMAGES;
    }

    public final String getImagePathHistory()
    {
        return getImagePathTemp() + File.separator + EXT_PATH_HISTORY;
    }

    /**
     * The port is stored as an Integer under the literal key "KEY_MVIEWER_PORT", which is the key
     * getMViewerPort reads.
     */
    public static void storeMViewerIP(String hostIP, int port)
    {
        storeData(KEY_MVIEWER_IP, hostIP);
        storeData("KEY_MVIEWER_PORT", Integer.valueOf(port));
    }

    /**
     * When no IP has been stored, the GPS_SIMULATION_TOOL_HOST_NAME string resource is used.
     */
    public static String getMViewerIP()
    {
        String mvIP = (String)getStoredData(KEY_MVIEWER_IP);
        if(mvIP == null)
            mvIP = Util.getString(R.string.GPS_SIMULATION_TOOL_HOST_NAME);
        return mvIP;
    }

    public static int getMViewerPort()
    {
        // Falls back to the GPS_SIMULATION_TOOL_HOST_PORT resource when nothing is stored. A
        // non-numeric value throws NumberFormatException.
        Integer mvPort = (Integer)getStoredData("KEY_MVIEWER_PORT");
        if(mvPort == null)
            mvPort = Integer.valueOf(Integer.parseInt(Util.getString(R.string.GPS_SIMULATION_TOOL_HOST_PORT)));
        return mvPort.intValue();
    }

    public static void setEnableMViewerGPSReader(Boolean bEnableMViewer)
    {
        storeData(KEY_ENABLE_MVIEWER_GPS, bEnableMViewer);
    }

    /**
     * The result is false when nothing has been stored, and a stored value must be a Boolean or
     * the cast throws.
     */
    public static Boolean isEnableMViewerGPSReader()
    {
        Boolean isEnableMViewer = Boolean.valueOf(false);
        Object object = getStoredData(KEY_ENABLE_MVIEWER_GPS);
        if(object != null)
            isEnableMViewer = (Boolean)object;
        return isEnableMViewer;
    }

    /**
     * The index is kept as a Byte, so only its low 8 bits survive: storing 300 gives back 44, and
     * storing 200 gives back -56, because Byte.intValue is signed.
     */
    public static void storeServerIndex(int index)
    {
        storeData(KEY_SERVER_INDEX, new Byte((byte)index));
    }

    /**
     * A result of -1 means no index has been stored.
     */
    public static int getServerIndex()
    {
        int serverIndex = -1;
        Byte data = (Byte)getStoredData(KEY_SERVER_INDEX);
        if(data != null)
            serverIndex = data.intValue();
        return serverIndex;
    }

    /**
     * The server index (0 when unset) picks the resource ids for the host, HTTP port and HTTPS
     * port. The host and app name are written into Proxy. HTTPS is used only when KEY_COMM_TYPE
     * parses to 1; any other value, or a missing, blank or unparseable one, gives HTTP. Example:
     * index 1 with comm "1" gives the staging host, the HTTPS staging port and Comm.TYPE_HTTPS.
     */
    public static void updateNetworkSettings()
    {
        int hostNameId;
        int httpPortId;
        int httpsPortId;
        int appNameId = R.string.APP_NAME;
        int serverIndex = 0;
        if(getServerIndex() != -1)
            serverIndex = getServerIndex();
        switch(serverIndex)
        {
        // Any index outside 0 to 3, such as a stored -56, falls through to the production
        // settings.
        default:
        case INDEX_PRODUCTION:
            hostNameId = R.string.HOST_NAME_PRODUCTION;
            httpPortId = R.string.HOST_PORT_PRODUCTION;
            httpsPortId = R.string.HOST_PORT_HTTPS_PRODUCTION;
            break;

        case INDEX_STAGING:
            hostNameId = R.string.HOST_NAME_STAGING;
            httpPortId = R.string.HOST_PORT_STAGING;
            httpsPortId = R.string.HOST_PORT_HTTPS_STAGING;
            break;

        case INDEX_DEBUG:
            hostNameId = R.string.HOST_NAME_DEV;
            httpPortId = R.string.HOST_PORT_DEV;
            httpsPortId = R.string.HOST_PORT_HTTPS_DEV;
            break;

        // Index 3 uses the HOST_NAME, HOST_PORT and HOST_PORT_HTTPS resources, which have no
        // suffix.
        case INDEX_CN_QA:
            hostNameId = R.string.HOST_NAME;
            httpPortId = R.string.HOST_PORT;
            httpsPortId = R.string.HOST_PORT_HTTPS;
            break;
        }
        Proxy.HOST_NAME = Util.getString(hostNameId);
        Proxy.APP_NAME = Util.getString(appNameId);
        boolean isHttps = false;
        try
        {
            // A value under KEY_COMM_TYPE that is not a String throws from the cast. The catch
            // below takes it, and isHttps stays false.
            String comm = getString(KEY_COMM_TYPE);
            if(comm != null && comm.trim().length() > 0)
                if(Integer.parseInt(comm) == 1)
                    isHttps = true;
                else
                    isHttps = false;
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
        if(isHttps)
        {
            Proxy.HOST_PORT = Util.getString(httpsPortId);
            Comm.type = Comm.TYPE_HTTPS;
        } else
        {
            Proxy.HOST_PORT = Util.getString(httpPortId);
            Comm.type = Comm.TYPE_HTTP;
        }
    }

    /**
     * This is the store name passed to BaseDataManager.init.
     */
    private static final String DATA_MANAGER_NAME = "DataManager";
    private static final String TAG = "DataManager";
    public static final String KEY_TNT_TN_INVOKE_INFOR = "KEY_TNT_TN_INVOKE_INFOR";
    public static final String KEY_PERFERENCE = "KEY_PERFERENCE";
    public static final String KEY_FORM_VALUES = "KEY_FORM";
    public static final String KEY_LOGIN = "KEY_TNT_LOGIN";
    public static final String KEY_CRASH_TIME = "KEY_CRASH_TIME";
    public static final String KEY_PANIC_NUMBER = "KEY_PANIC_NUMBER";
    public static final String KEY_CLIENT_VERSION_ID = "KEY_CLIENT_VERSION_ID";
    public static final String KEY_MSGS_ID = "KEY_TNT_MSGS_ID";
    public static final String KEY_TRACKING = "KEY_TRACKING";
    public static final String KEY_BREAK_TIMESTAMPS = "KEY_BREAK_TIMESTAMPS";
    public static final String KEY_LOGS = "KEY_LOGS";
    public static final String KEY_PREV_LOGIN_PTN = "KEY_TNT_PREV_LOGIN_PTN";
    public static final String KEY_MSGS_CONTAINER = "KEY_TNT_MESSAGE";
    public static final String KEY_SELF_STATUS = "KEY_TIMECARD_SELF";
    public static final String KEY_CARRIER_NAME = "KEY_CARRIER_NAME";
    public static final String KEY_UPGRADE = "KEY_UPGRADE";
    public static final String KEY_DYNAMIC_AUDIO = "KEY_DYNAMIC_AUDIO";
    public static final String KEY_ALERTS_ID = "KEY_ALERTS_ID";
    public static final String KEY_CONFIRMATION = "KEY_CONFIRMATION";
    public static final String KEY_DATATRACKER = "KEY_TNT_DATATRACKER";
    public static final String KEY_LOCATE = "KEY_TNT_LOCATE";
    public static final String KEY_EVENT = "KEY_TNT_EVENT";
    public static final String KEY_TIMECARD_HISTORY = "KEY_TIMECARD_HISTORY";
    public static final String KEY_TEAM_TIMECARD = "KEY_TEAM_TIMECARD";
    public static final String KEY_TEAM_FORMS = "KEY_TEAM_FORMS";
    public static final String KEY_TIMESHEETFORMS = "KEY_TIMESHEETFORMS";
    public static final String KEY_TEAM_TIMECARD_STATUS = "KEY_TEAM_TIMECARD_STATUS";
    public static final String KEY_JOB_TEMPLATE = "KEY_TNT_JOB_TEMPLATE";
    public static final String KEY_JOB_DATA = "KEY_TNT_JOB_DATA";
    public static final String KEY_JOB_FORMS_STATUS = "KEY_JOB_FORMS_STATUS";
    public static final String KEY_SHIFT_PROP = "KEY_SHIFT_PROP";
    public static final String KEY_CLOCKIN_TIMESTAMPS = "KEY_CLOCKIN_TIMESTAMPS";
    public static final String KEY_CURRENT_TIMESTAMPS = "KEY_CURRENT_TIMESTAMPS";
    public static final String KEY_JOB_CONFIRMATION = "KEY_TNT_JOB_CONFIRMATION";
    public static final String KEY_ALERTS_CONTAINER = "KEY_ALERTS_CONTAINER";
    public static final String KEY_ALARM_LAUNCH = "KEY_ALARM_LAUNCH";
    public static final String KEY_PREFERENCES = "KEY_PREFERENCES";
    public static final String KEY_COMM_TYPE = "KEY_COMM_TYPE";
    public static final String KEY_USERP = "KEY_TNT_USERP";
    public static final String KEY_BUILD_VERSION = "KEY_BUILD_VERSION";
    public static final String KEY_MVIEWER_IP = "KEY_MVIEWER_IP";
    public static final String KEY_ENABLE_MVIEWER_GPS = "KEY_ENABLE_MVIEWER_GPS";
    public static final String KEY_SERVER_INPUT = "KEY_SERVER_INPUT";
    public static final String KEY_SERVER_INDEX = "KEY_SERVER_INDEX";
    public static final String KEY_BIN_DATA = "KEY_BIN_DATA";
    public static final String EXT_PATH_ROOT = "telenavtrack";
    public static final String EXT_PATH_IMAGES = "images";
    public static final String EXT_PATH_HISTORY = "history";
    /**
     * This key holds a Vector whose one element is the serialized resource node's byte array.
     */
    public static final String KEY_SERVER_RESOURCE = "KEY_SERVER_RESOURCE";
    /**
     * This key holds a bare byte array and is read only when KEY_SERVER_RESOURCE is empty.
     */
    public static final String KEY_SERVER_RESOURCE_TNT = "KEY_SERVER_RESOURCE_TNT";
    /**
     * These values match what getServerIndex returns and are used as the switch cases in
     * updateNetworkSettings.
     */
    private static final byte INDEX_PRODUCTION = 0;
    private static final byte INDEX_STAGING = 1;
    private static final byte INDEX_DEBUG = 2;
    private static final byte INDEX_CN_QA = 3;
    public static final String loginfo = "com.fenvovel.tnt.util.DataManager";
    /**
     * The instance is created when the class loads, and the private constructor keeps it the only
     * one.
     */
    private static DataManager gInstance = new DataManager();

}
