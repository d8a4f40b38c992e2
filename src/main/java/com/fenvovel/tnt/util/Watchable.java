/*
 * Declares what an implementer must provide: a timeout call, getting and setting an ETime value,
 * and replacing or appending content, each allowed to throw.
 */
package com.fenvovel.tnt.util;

public interface Watchable {

    public void timeout() throws Exception;

    public long getETime() throws Exception;

    public void setETime(long eTime) throws Exception;

    public void updateWatchableContent(String content)
            throws Exception;

    public void appendWatchableContent(String content)
            throws Exception;

}
