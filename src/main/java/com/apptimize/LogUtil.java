/*
 * Forwards each call to Logger at the same level, except fatal, which goes to Logger.critical and
 * so logs at error level.
 */
package com.apptimize;

// ImageCache's log calls; each goes to the Logger method of its level.
public final class LogUtil {
    private LogUtil() {
    }

    /**
     * Both info overloads log at info level; the Throwable form passes the exception on so its
     * stack trace is logged too.
     */
    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        Logger.info(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Logger.error(tag, msg, t);
    }

    public static void fatal(String tag, String msg, Throwable t) {
        Logger.critical(tag, msg, t);
    }
}
