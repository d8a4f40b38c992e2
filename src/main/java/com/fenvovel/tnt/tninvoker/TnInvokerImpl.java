/*
 * Builds a request URI from the stored action and Stop and hands it to the adapter returned by
 * MaiTaiAdapterFactory, and persists or removes the invoke data through DataManager. init must run
 * before invokeTN, since composeRequestURI reads the action and address fields that init sets. The
 * match flag and the running flag are set together in setIsTnMatched, while exitTN clears only the
 * running flag.
 */
package com.fenvovel.tnt.tninvoker;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.Stop;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.maitai.MaiTaiAdapterFactory;
import com.fenvovel.tnt.util.DataManager;

import java.net.URLEncoder;

/**
 * invoke TN using m_tn URI
 * 
 */
public class TnInvokerImpl extends TnInvoker {

    private byte action;

    private Stop address;

    private boolean isTnMatched;

    private boolean isTnRunningViaTNT;

    /**
     * constructor
     */
    protected TnInvokerImpl() {
        // instances are created through TnInvoker.getInstance()
    }

    /**
     * prepare data for invocation
     * @param _action an int TnInvoker.ACTION_NAVIGATION, ACTION_MAP_IT,
     *            ACTION_SEARCH
     * @param destination Address
     */
    public void init(byte _action, Stop destination) {
        this.action = _action;
        this.address = destination;
    }

    /**
     * invoke TN
     */
    public void invokeTN() {
        MaiTaiAdapterFactory.getMaiTaiAdapter().request(composeRequestURI());
    }

    /**
     * compose URI with parameters
     * @return a URI in form of String
     */
    private String composeRequestURI() {
        // compose URI
        StringBuffer request = new StringBuffer(SCHEME);
        String s = "";
        // An action outside 0 to URI_ACTIONS.length - 1, including any negative byte, yields an
        // empty string, which is still passed to request. For example, action 1 gives SCHEME +
        // "navTo?v=1.0&c=cn&k=" + key, then the address parameters, then "&cb=FenvoVelTrack".
        if (action >= ACTION_NAVIGATION && action < URI_ACTIONS.length) {
            request.append(URI_ACTIONS[action]).append("?").append("v=")
                .append(VERSION).append(COPYRIGHT).append("&k=")
                .append(MAITAI_API_KEY);

            if (action == ACTION_SEARCH) {
                request.append("&term=");
            }
            request.append(addressToParameter()).append("&cb=")
                .append(CALLBACK_URI);
            s = request.toString();
        }
        return s;
    }

    /**
     * convert destination into parameter required by URI
     */
    private String addressToParameter() {
        // &addr=100+Main+St,Springfield,ST,00000&lat=40.00000&lon=-111.00000
        String s = "";
        // A null address still produces an "&addr=" parameter with an empty value.
        if (address == null) {
            s = "&addr=";

        } else {
            StringBuffer parameter = new StringBuffer();
            final char SPLITTER = ',';
            // address
            if (!isStringEmpty(address.firstLine)
            // a hack:
                && address.firstLine.indexOf("unknown address") == -1) {
                // The first line is used only when it is non-blank and does not contain "unknown
                // address". City, state and zip are then appended after commas, each trimmed and
                // URL-encoded, and blank ones are skipped.
                parameter.append("&addr=").append(URLEncoder.encode(address.firstLine.trim()));
                if (!isStringEmpty(address.city)) {
                    parameter.append(SPLITTER).append(URLEncoder.encode(address.city.trim()));
                }
                if (!isStringEmpty(address.state)) {
                    parameter.append(SPLITTER).append(URLEncoder.encode(address.state.trim()));
                }
                if (!isStringEmpty(address.zip)) {
                    parameter.append(SPLITTER).append(URLEncoder.encode(address.zip.trim()));
                }
            }
            // latitude and longitude
            if (address.lat != 0 && address.lon != 0) {
                // Coordinates are added only when both are nonzero, so a point with zero latitude
                // or zero longitude is left out. Each value is divided by GPSData.DEGREES_TO_DM5
                // as a float.
                parameter.append("&lat=").append((float)address.lat / GPSData.DEGREES_TO_DM5)
                    .append("&lon=").append((float)address.lon / GPSData.DEGREES_TO_DM5);
            }
            s = parameter.toString();
        }
        return s;
    }

    private boolean isStringEmpty(String string) {
        return string == null || string.trim().length() == 0;
    }

    public void saveTnInvokeInfor(byte action, Stop address) {
        // The action becomes the node's first value and the address, when present, its only child.
        // The node is then serialized under DataManager.getTNInvokeKey(), and storage errors are
        // printed, not rethrown.
        TxNode node = new TxNode();
        node.addValue(action);
        if (address != null) {
            node.addChild(address.toTxNode());
        }
        try {
            DataManager.storeData(DataManager.getTNInvokeKey(),
                TxNode.toByteArray(node));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearTnInvokeInfor() {
        try {
            DataManager.removeData(DataManager.getTNInvokeKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isTnMatched() {
        return isTnMatched;
    }

    public boolean isTnRunningViaTNT() {
        return isTnRunningViaTNT;
    }

    public void setIsTnMatched(boolean isTnMatched) {
        // Setting a match also marks the invocation as running through this app, and clearing the
        // match clears both flags.
        this.isTnMatched = isTnMatched;
        isTnRunningViaTNT = isTnMatched;
    }

    public void exitTN() {
        this.isTnRunningViaTNT = false;
    }
}
