package com.fenvovel.tnt.datatypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import com.fenvovel.tnt.comm.CommEvent;
import com.fenvovel.tnt.framework.IRecordManager;

/**
 * Ordered tree node: a list of long values, a list of String msgs, a list of child nodes and
 * optional binary data. Every stored record, request and response is a tree of these. A node has
 * no parent pointer, so one child may sit under several parents.
 *
 * One byte format serves storage and the wire (big-endian, as DataOutputStream writes):
 * <pre>
 * node := int valueCount, byte[valueCount] widths, the values each in its width,
 *         int msgCount, per msg: int byteLength, UTF-8 bytes (a null msg is written as ""),
 *         int childCount, per child: node,
 *         int binLength (-1 = no binData), binLength bytes
 * </pre>
 * A file reference [-103, fileLength] msgs[path] is stored as the reference only. Written with
 * expand = true (the request body from getInputStream), such a node without binData carries the
 * file's bytes, read through the bin data manager, in its binData slot, so the reader finds them
 * in that node's binData.
 */
public class TxNode {

    private static final long FILE_DATA_REF = -103L;

    private static IRecordManager binDataManager;

    /*
     * The value list is these three fields together: value i takes statusBytes[i] bytes (1, 2, 4
     * or 8) of buff, big-endian, after the bytes of values 0..i-1; masterByte is the number of
     * values. Both arrays may be longer than what is in use.
     */
    public byte[] statusBytes = new byte[0];
    public byte[] buff = new byte[0];
    public int masterByte;

    private ArrayList<String> msgs = new ArrayList<String>();
    private ArrayList<TxNode> children = new ArrayList<TxNode>();

    public byte[] binData;

    public TxNode() {
    }

    private int offsetOf(int index) {
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += statusBytes[i];
        }
        return offset;
    }

    public void addValue(long value) {
        int width = value == (byte) value ? 1 : value == (short) value ? 2 : value == (int) value ? 4 : 8;
        int offset = offsetOf(masterByte);
        if (statusBytes.length <= masterByte) {
            statusBytes = Arrays.copyOf(statusBytes, masterByte * 2 + 4);
        }
        if (buff.length < offset + width) {
            buff = Arrays.copyOf(buff, (offset + width) * 2);
        }
        statusBytes[masterByte] = (byte) width;
        for (int i = width - 1; i >= 0; i--) {
            buff[offset + i] = (byte) value;
            value >>= 8;
        }
        masterByte++;
    }

    /**
     * Returns 0 for an index past the end.
     */
    public long valueAt(int index) {
        if (index < 0 || index >= masterByte) {
            return 0;
        }
        int offset = offsetOf(index);
        long value = buff[offset];
        for (int i = 1; i < statusBytes[index]; i++) {
            value = (value << 8) | (buff[offset + i] & 0xFF);
        }
        return value;
    }

    public int getValuesCount() {
        return masterByte;
    }

    public void addMsg(String msg) {
        msgs.add(msg);
    }

    /**
     * Returns null for an index past the end.
     */
    public String msgAt(int index) {
        return index >= 0 && index < msgs.size() ? msgs.get(index) : null;
    }

    public int msgsSize() {
        return msgs.size();
    }

    public void setMsgAt(String msg, int index) {
        msgs.set(index, msg);
    }

    public void removeAllMsgs() {
        msgs.clear();
    }

    public void addChild(TxNode child) {
        children.add(child);
    }

    /**
     * Returns null for an index past the end.
     */
    public TxNode childAt(int index) {
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    public int childrenSize() {
        return children.size();
    }

    public void insertChildAt(TxNode child, int index) {
        children.add(index, child);
    }

    public void setChildAt(TxNode child, int index) {
        children.set(index, child);
    }

    public void removeChildAt(int index) {
        children.remove(index);
    }

    public void setBinData(byte[] data) {
        binData = data;
    }

    /**
     * Deep copy: values, msgs, children and binData are all copied.
     */
    @Override
    public TxNode clone() {
        TxNode copy = new TxNode();
        copy.statusBytes = statusBytes.clone();
        copy.buff = buff.clone();
        copy.masterByte = masterByte;
        copy.msgs.addAll(msgs);
        for (TxNode child : children) {
            copy.children.add(child == null ? null : child.clone());
        }
        copy.binData = binData == null ? null : binData.clone();
        return copy;
    }

    /**
     * Keeps the store that file references are read through when a node goes on the wire.
     */
    public static void setBinDataManager(IRecordManager manager) {
        binDataManager = manager;
    }

    private boolean isFileDataRef() {
        return masterByte > 0 && valueAt(0) == FILE_DATA_REF && msgAt(0) != null;
    }

    /**
     * The request body: the node with the bytes of the files it references.
     */
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(toByteArray(this, true));
    }

    /**
     * The stored form: file references only.
     */
    public static byte[] toByteArray(TxNode node) throws IOException {
        return toByteArray(node, false);
    }

    /**
     * With expand, file reference nodes without binData carry their file's bytes.
     */
    public static byte[] toByteArray(TxNode node, boolean expand) throws IOException {
        if (node == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        write(out, node, expand);
        out.flush();
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream out, TxNode node, boolean expand) throws IOException {
        if (node == null) {
            node = new TxNode();
        }
        out.writeInt(node.masterByte);
        out.write(node.statusBytes, 0, node.masterByte);
        out.write(node.buff, 0, node.offsetOf(node.masterByte));
        out.writeInt(node.msgs.size());
        for (String msg : node.msgs) {
            byte[] b = (msg == null ? "" : msg).getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }
        out.writeInt(node.children.size());
        for (TxNode child : node.children) {
            write(out, child, expand);
        }
        byte[] bin = node.binData;
        if (bin == null && expand && binDataManager != null && node.isFileDataRef()) {
            bin = binDataManager.getFromFile(node.msgAt(0));
        }
        if (bin == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(bin.length);
            out.write(bin);
        }
    }

    /**
     * Size of the node in bytes; with expand it counts each referenced file by the length its
     * reference node declares (value 1), so no file is read.
     */
    public static LinkedByteArray toLinkedByteArray(TxNode node, boolean expand) throws IOException {
        return new LinkedByteArray(toByteArray(node, false), expand ? fileDataLength(node) : 0);
    }

    private static long fileDataLength(TxNode node) {
        long length = 0;
        if (node != null) {
            if (node.binData == null && node.isFileDataRef()) {
                length += node.valueAt(1);
            }
            for (TxNode child : node.children) {
                length += fileDataLength(child);
            }
        }
        return length;
    }

    public static class LinkedByteArray {
        private final byte[] bytes;
        private final long fileLength;

        LinkedByteArray(byte[] bytes, long fileLength) {
            this.bytes = bytes;
            this.fileLength = fileLength;
        }

        public int getSize() {
            return (int) (bytes.length + fileLength);
        }
    }

    /**
     * Returns null for null bytes.
     */
    public static TxNode fromByteArray(byte[] b, int offset) throws IOException {
        if (b == null) {
            return null;
        }
        return read(new DataInputStream(new ByteArrayInputStream(b, offset, b.length - offset)));
    }

    /**
     * Reads one node from the stream, no further.
     */
    public static TxNode fromInputStream(CommEvent ce, InputStream is) throws IOException {
        return read(new DataInputStream(is));
    }

    /**
     * The mode (4 = low memory) reads the same way.
     */
    public static TxNode fromInputStream(CommEvent ce, InputStream is, int mode) throws IOException {
        return read(new DataInputStream(is));
    }

    private static TxNode read(DataInputStream in) throws IOException {
        TxNode node = new TxNode();
        int count = readCount(in);
        node.statusBytes = new byte[count];
        in.readFully(node.statusBytes);
        int length = 0;
        for (byte width : node.statusBytes) {
            if (width != 1 && width != 2 && width != 4 && width != 8) {
                throw new IOException("bad value width " + width);
            }
            length += width;
        }
        node.buff = new byte[length];
        in.readFully(node.buff);
        node.masterByte = count;
        count = readCount(in);
        for (int i = 0; i < count; i++) {
            byte[] b = new byte[readCount(in)];
            in.readFully(b);
            node.msgs.add(new String(b, StandardCharsets.UTF_8));
        }
        count = readCount(in);
        for (int i = 0; i < count; i++) {
            node.children.add(read(in));
        }
        int binLength = in.readInt();
        if (binLength >= 0) {
            node.binData = new byte[binLength];
            in.readFully(node.binData);
        }
        return node;
    }

    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("bad count " + count);
        }
        return count;
    }

    /**
     * Msg 0 of every node in the tree whose value 0 is type; acc (a new Vector when null) collects
     * them and is returned.
     */
    public static Vector<String> getBinDataRecordIDs(Vector<String> acc, TxNode node, int type) {
        if (acc == null) {
            acc = new Vector<String>();
        }
        if (node != null) {
            if (node.masterByte > 0 && node.valueAt(0) == type && node.msgAt(0) != null) {
                acc.addElement(node.msgAt(0));
            }
            for (TxNode child : node.children) {
                getBinDataRecordIDs(acc, child, type);
            }
        }
        return acc;
    }
}
