/*
 * Contract for a logger that runs on its own thread and accepts text.
 */
package com.fenvovel.tnt.log;

public interface LogHandler extends Runnable
{
    void start();
    void stop(boolean force);
    void log(String text);
}
