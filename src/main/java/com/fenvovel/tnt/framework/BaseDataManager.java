/*
 * Persists any object under a String key by turning it into bytes with standard Java object
 * serialization and handing those bytes to a RecordStoreManager, then reads them back the same
 * way. init must run first, because it creates the store that every other method uses. put and get
 * go through the private serialize and deserialize helpers, while remove, removeAll and getKeys
 * pass straight through to the store. Failures never escape put or get: a value that cannot be
 * serialized is not stored, and unreadable bytes come back as null.
 */
package com.fenvovel.tnt.framework;

import android.content.Context;

import com.fenvovel.tnt.util.RecordStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/*
 * Default implement of IDataManager using RecordStoreManager.
 * Handles T-Object serialization and de-serialization.
 */

public class BaseDataManager implements IDataManager {

    private RecordStoreManager storeManger;

    public void init(Context context, String classname) {
        // Must be called before put, get, remove, removeAll or getKeys, because until then
        // storeManger is null and those calls throw NullPointerException.
        storeManger = new RecordStoreManager(context, classname);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenvovel.tnt.framework.IDataManager#put(java.lang.Object,
     * java.lang.Object)
     */
    public void put(Object key, Object data) {
        // A null key or value is ignored rather than stored. The key must also be a String, since
        // the cast below throws ClassCastException for any other type.
        if (key == null || data == null) {
            return;
        }

        byte[] byteArray = serializeObject(data);
        // A null here means serialization failed, for example because the object is not
        // Serializable, and any earlier record under this key is left untouched.
        if (byteArray == null) {
            return;
        }

        storeManger.put((String) key, byteArray);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenvovel.tnt.framework.IDataManager#get(java.lang.Object)
     */
    public Object get(Object key) {
        if (key == null) {
            return null;
        }

        byte[] byteArray = storeManger.get((String) key);
        if (byteArray != null) {
            // Can also return null when the stored bytes cannot be read back as an object, so a
            // null result covers both a missing key and an unreadable record.
            return deserializeObject(byteArray);
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenvovel.tnt.framework.IDataManager#remove(java.lang.Object)
     */
    public void remove(Object key) {
        if (key == null) {
            return;
        }

        storeManger.remove((String) key);
    }

    public void removeAll() {
        storeManger.removeAll();
    }

    public Vector<String> getKeys() {
        return storeManger.getKeys();
    }

    /*
     * convert a T-Object to byte[].
     */
    private static byte[] serializeObject(Object obj) {
        byte[] bs = null;
        if (obj != null) {

            try {
                // Any Throwable, including NotSerializableException from writeObject, is caught
                // and logged below, which leaves bs null.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
                bs = baos.toByteArray();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return bs;
    }

    /*
     * convert a byte[] to T-Object.
     */
    private static Object deserializeObject(byte[] byteArray) {
        Object o = null;
        // An empty array is treated like missing data and gives null without opening a stream.
        if (byteArray != null && byteArray.length != 0) {

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
                ObjectInputStream ois;

                ois = new ObjectInputStream(bais);
                o = ois.readObject();

            } catch (Throwable ex) {

                ex.printStackTrace();
            }
        }
        return o;
    }
}
