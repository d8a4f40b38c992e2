package com.fenvovel.tnt.framework;

/*
 * Provides interface for application data IO.
 */

public interface IDataManager {
    /*
     * put application object into persist storage.
     */
    void put(Object key, Object data);

    // an application data query interface.
    Object get(Object key);

    // an application data drop interface.
    void remove(Object key);

}
