/*
 * Holds the user's audio, alert/message expiry and Bluetooth barcode scanner choices, and converts
 * them to and from a TxNode. The constructor accepts two msg layouts: a legacy one, where the
 * scanner fields sit at msgs 9, 10 and 14, and the current one, where address, name and type sit
 * at msgs 0, 1 and 2. toTxNode always writes the current layout, so a legacy node that is read and
 * saved comes back in the new layout.
 */
package com.fenvovel.tnt.preference;

import com.fenvovel.tnt.datatypes.TxNode;

class Preference {
    int                             audioPos = 0;   //Control audio settings, default is "Enable"

    //Message/Alert expiration
    int                             alertExpirePos = 3;
    /**
     * These defaults, with audioPos 0, stay in effect when the loaded node has no child node.
     */
    int                             msgExpirePos = 2;

    //Bluetooth barcode scanner
    String							barcodeDeviceAddr;
    byte                            barcodeType;
    String							barcodeDeviceName;

    public Preference(final TxNode node) {
        if(node.msgsSize()>0) {
            //Fix for compatibility for old preference settings..
            boolean oldSettings = node.msgAt(0).equalsIgnoreCase("0") && node.msgsSize()>14;
            if(oldSettings) {
                barcodeDeviceAddr = node.msgAt(9);
                barcodeType = Byte.parseByte(node.msgAt(10));
                barcodeDeviceName = node.msgAt(14);
            } else {
                barcodeDeviceAddr = node.msgAt(0);
                barcodeDeviceName = node.msgAt(1);
                barcodeType =  Byte.parseByte(node.msgAt(2));
            }
        }

        // Only the first child is read, and its three msgs replace the defaults in the order
        // audio, alert, message.
        if(node.childrenSize() > 0) {
            TxNode child = node.childAt(0);
            audioPos = Integer.parseInt(child.msgAt(0));
            alertExpirePos = Integer.parseInt(child.msgAt(1));
            msgExpirePos = Integer.parseInt(child.msgAt(2));
        }
    }

    TxNode toTxNode() {
        TxNode node = new TxNode();

        // The order address, name, type must match the else branch of the constructor, or saved
        // settings would be read back into the wrong fields.
        node.addMsg(barcodeDeviceAddr);
        node.addMsg(barcodeDeviceName);
        node.addMsg(String.valueOf(barcodeType));

        TxNode child = new TxNode();
        node.addChild(child);
        child.addMsg(String.valueOf(audioPos));
        child.addMsg(String.valueOf(alertExpirePos));
        child.addMsg(String.valueOf(msgExpirePos));

        return node;
    }
}
