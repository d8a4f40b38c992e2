/*
 * Runs task.doTask(flow) on a new thread that the constructor starts, so creating the object is
 * enough to launch the work.
 */
package com.fenvovel.tnt.util;

public class CommandThread
    implements Runnable
{

    public CommandThread(Task task, int flow)
        throws Exception
    {
        this.task = task;
        this.flow = flow;
        Thread t = new Thread(this);
        t.start();
    }

    public void run()
    {
        try
        {
            // Exceptions from the task are printed.
            task.doTask(flow);
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    private Task task;
    private int flow;
}
