/*
 * Wraps a form field node: values hold the field type at 0, the id at 1 and optional limits after
 * that, while messages hold the name at 0 followed by text and choice strings. The FIELD_
 * constants are the type codes stored in value 0, and the TIME_ constants are positions for the
 * hour and minute parts of a time field. Fields are leaves, so they never return sub nodes.
 */
package com.fenvovel.tnt.form;

import com.fenvovel.tnt.datatypes.TxNode;

public class Field extends Form {

    public static final byte FIELD_NONE = -1;
    public static final byte FIELD_LABEL = 1;
    public static final byte FIELD_NUMERIC = 2;
    public static final byte FIELD_TEXT = 3;
    public static final byte FIELD_SINGLE_CHOICE = 4;
    public static final byte FIELD_MULTIPLE_CHOICE = 5;
    public static final byte FIELD_TIME = 6;
    public static final byte FIELD_DURATION = 7;
    public static final byte FIELD_CURRENCY = 9;
    public static final byte FIELD_SEARCHABLE = 10;
    public static final byte FIELD_ADDRESS = 11;
    public static final byte FIELD_MULTI_SCAN = 12;
    public static final byte FIELD_PHONE = 14;
    public static final byte FIELD_IMAGE_CAPTURE = 15;
    public static final byte FIELD_DECISION_TREE = 16;
    public static final byte FIELD_SINGLE_SCAN = 17;
    
    public static final byte FIELD_DOCUMENT = 18;
    public static final byte FIELD_DOCUMENT_LIST = 19;
    public static final byte FIELD_SIGNATURE_CAPTURE = 20;
    public static final byte FIELD_GPS_CAPTURE = 21;

    public static final byte TIME_HOUR_POS = 0;
    public static final byte TIME_MIN_POS = 1;


    public Field(TxNode aNode) {
        super(aNode);
    }

    /**
     * Puts type at value 0 and id at value 1, the same layout Form(long, long) builds.
     */
    public Field(int fieldType, int fieldId) {
        super(new TxNode());
        node.addValue(fieldType);
        node.addValue(fieldId);
    }

    public long getMaxChar() {
        // Value 3 is the character limit; a node with four or fewer values reports 0.
        return node.getValuesCount() > 3 ? node.valueAt(3) : 0;
    }

    public int getItemsCount() {
        return node != null ? node.msgsSize() : 0;
    }

    public long getItemValueByIndex(int index) {
        // Reads the values list directly, so index 0 returns the field type and index 1 the id.
        return node.valueAt(index);
    }

    public String getStrValue() {
        return node != null && node.msgsSize() > 1 ? node.msgAt(1) : "";
    }

    /**
     * get the two optional values from messages 3 and 4
     * 
     * @return empty strings if the node has no more than 5 values, null if the messages are missing
     */

    public String[] getOptionalValues() {
        // More than five values means the field has optional values: messages 3 and 4 are
        // returned, or null when fewer than five messages exist. Otherwise two empty strings are
        // returned.
        String[] c = new String[2];

        if (node.getValuesCount() > 5) {
            if (node.msgsSize() > 4) {
                c[0] = node.msgAt(3);
                c[1] = node.msgAt(4);
            } else {
                c = null;
            }
        } else {
            c[0] = "";
            c[1] = "";
        }
        return c;
    }

    public void setName(String name) {
        // Adds the name only while the node has no messages, so it lands at message 0, where
        // getName reads it; later calls are ignored.
        if (node != null && node.msgsSize() < 1) {
            node.addMsg(name);
        }
    }

    public String getName() {
        return node != null && node.msgsSize() > 0 ? node.msgAt(0) : "Field";
    }

    public String getChoiceMsg(int index) {
        // Choices start at message 1, so choice index 0 reads message 1.
        return node.msgsSize() > 1 ? node.msgAt(index + 1) : "";
    }


    public void setSub(NestedNode sub) {
    }

    public NestedNode getSubByIndex(int index) {
        return null;
    }

    public void addMsg(String msg) {
        node.addMsg(msg);
    }
}
