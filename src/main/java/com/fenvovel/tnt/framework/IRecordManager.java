package com.fenvovel.tnt.framework;

import java.util.Vector;

/*
 * a RMS like persist storage
 */
public interface IRecordManager {

    /**
     * Sets the maximum capacity of this Record Store.
     */
    void setMaxSize(int maxSize);

    /**
     * Returns the maximum capacity of this Record Store. Also see setMaxSize().
     */
    int getMaxSize();

    /**
     * Returns total used space taken by this storage.
     */
    int getTotalSize();

    /**
     * Returns size of given record.
     */
    int getRecordSize(String key);

    /**
     * Stores a record under the given key.
     */
    String put(String key, byte[] data);

    /**
     * Adds a new record and returns its key.
     */
    String add(final byte[] data);

    /**
     * Returns the bytes stored under key; BaseDataManager treats null or empty as absent.
     */
    byte[] get(String key);

    byte[] getFromFile(String filename);

    void remove(String key);

    void removeAll();

    /**
     * Raw Vector; BaseDataManager returns it as Vector<String>, so the elements are expected to be
     * key Strings.
     */
    Vector getKeys();

}
