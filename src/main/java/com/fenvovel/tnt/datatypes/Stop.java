/*
 * Holds one address stop and maps it to and from a TxNode. toTxNode writes five values: the
 * TYPE_STOP tag, lat, lon, stopType and a 1/0 geocoded flag, then six text messages. fromTxNode
 * reads the same positions back. It returns null for a null node or one whose first value is not
 * the tag.
 */
package com.fenvovel.tnt.datatypes;

public class Stop {

    public String firstLine = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public String label = "";
    public String stopId = "";
    public int lat;
    public int lon;
    public boolean isGeocoded = false;
    public byte stopType = STOP_GENERIC;

    public static final byte TYPE_STOP = 28;
    public static final byte STOP_GENERIC  = 0;
    public static final byte STOP_FAVORITE = 1;
    public static final byte STOP_RECENT   = 2;
    public static final byte STOP_WAYPOINT = 3;

    public TxNode toTxNode() {
        TxNode node = new TxNode();
        node.addValue(TYPE_STOP);
        node.addValue(lat);
        node.addValue(lon);
        node.addValue(stopType);
        node.addValue(isGeocoded ? 1:0);
        // This message order must match the msgAt indices 0 to 5 that fromTxNode reads.
        node.addMsg(label);
        node.addMsg(firstLine);
        node.addMsg(city);
        node.addMsg(state);
        node.addMsg(stopId);
        node.addMsg(zip);
        return node;
    }

    public static Stop fromTxNode(TxNode node) {
        Stop stop = null;
        if (node != null && node.valueAt(0) == TYPE_STOP){
            stop = new Stop();
            stop.lat = (int)node.valueAt(1);
            stop.lon = (int)node.valueAt(2);
            stop.stopType = (byte)node.valueAt(3);
            // Any stored value other than 1 reads back as not geocoded.
            stop.isGeocoded = (int)node.valueAt(4) == 1? true: false;
            stop.label = node.msgAt(0);
            stop.firstLine = node.msgAt(1);
            stop.city = node.msgAt(2);
            stop.state = node.msgAt(3);
            stop.stopId = node.msgAt(4);
            stop.zip = node.msgAt(5);
        }
        return stop;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("--- Stop ----\n");
        buf.append("stop type = " + stopType + "\n");
        buf.append("label = " + label + "\n");
        buf.append("firstline = " + firstLine + "\n");
        // City and state are printed together on one line, with zip on its own line.
        buf.append("lastline = " + city + ", " + state + "\n");
        buf.append("zip = " + zip + "\n");
        buf.append(" lat, lon = " + lat + ", " + lon + "\n");
        buf.append(" id = " + stopId + "\n");
        buf.append("is geocoded = " + isGeocoded + "\n");
        buf.append("\n");
        return buf.toString();
    }

}
