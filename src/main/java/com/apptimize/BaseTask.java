/*
 * Runnable whose run delegates to runTask, a no-op by default, so subclasses may override either
 * method.
 */
package com.apptimize;

public abstract class BaseTask implements Runnable {
    public static boolean flipped;
    public static boolean toggle;
    public static boolean controlFlag;
    public static boolean countingEnabled;
    public static boolean countInstances;

    public BaseTask() {
        super();
    }

    @Override
    public void run() {
        runTask();
    }

    public void runTask() {
    }
}
