/*
 * Stores one TxNode under a fixed key in an IDataManager, converting it to and from bytes with
 * TxNode's own byte format. The instance methods lock on this object and, once setEnableCache has
 * been called, keep the last loaded or saved node in memory. The static load and save do the
 * actual conversion and never throw.
 */
package com.fenvovel.tnt.framework;

import com.fenvovel.tnt.datatypes.TxNode;

public class Persistence {
    private IDataManager dm;
    private String key;
    TxNode cache;
    boolean isEnableCache;
    /**
     * With this constructor, init must be called before load, save or remove, because dm stays
     * null until then.
     */
    public Persistence(){
        
    }
    
    public Persistence(IDataManager dm, String key)
    {
        init(dm, key);
    }
    public void init(IDataManager dm, String key)
    {
        this.dm = dm;
        this.key = key;
        isEnableCache = false;
    }
    
    public void setEnableCache()
    {
        isEnableCache = true;
    }

    /**
     * With caching off, each call reads storage again. With caching on, the first result, even an
     * empty node, is kept until remove or save replaces it.
     */
    public TxNode load() {
        synchronized (this) {
            if (cache != null)
                return cache;
            else if (isEnableCache == false)
                return load(dm, key);
            else {
                cache = load(dm, key);
                return cache;
            }
        }
    }

    public byte[] save(TxNode node) {
        synchronized (this) {
            if (isEnableCache) {
                // The cache holds the caller's own object, so later changes to that node show up
                // in load without another save.
                cache = node;
            }
            // Returns the serialized bytes, or null if serializing or storing failed.
            return save(dm, key, node);
        }
    }

    public void remove() {
        synchronized (this) {
            dm.remove(key);
            cache = null;
        }
    }

    public static TxNode load(IDataManager dm, String key) {
        try {
            byte[] buf;
            buf = (byte[]) dm.get(key);

            if (buf != null && buf.length != 0) {
                return TxNode.fromByteArray(buf, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Never returns null: missing, empty or unreadable data all yield a new empty TxNode.
        return new TxNode();
    }

    public static byte[] save(IDataManager dm, String key, TxNode node) {
        byte[] buf = null;
        try {
            buf = TxNode.toByteArray(node);
            dm.put(key, buf);
        } catch (Throwable e) {
            e.printStackTrace();
            buf = null;
        }
        return buf;
    }

}
