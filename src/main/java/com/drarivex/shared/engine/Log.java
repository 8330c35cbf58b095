package com.drarivex.shared.engine;

/**
 * Wraps up the functionality of the Android Log class to allow for easier use within classes.
 *
 */
public class Log {

    /**
     * Reports a debug log message with the association of the message with the given owner class.
     *
     * @param <T> The class with which to consider the message to belong.
     * @param clazz The class instance that owns the message.
     * @param msg The message to log.
     */
    public static <T> void debug(Class<T> clazz, String msg) {
        android.util.Log.d(getTag(clazz), msg);
    }

    /**
     * Reports a debug log message with the association of the message with the given owner class.
     *
     * @param <T> The class with which to consider the message to belong.
     * @param clazz The class instance that owns the message.
     * @param msg The message to log.
     * @param e    The exception related to the log.
     */
    public static <T> void debug(Class<T> clazz, String msg, Exception e) {
        android.util.Log.d(getTag(clazz), msg, e);
    }

    /**
     * Reports an error message with the association of the message with the given owner class.
     *
     * @param <T> The class with which to consider the message to belong.
     * @param clazz The class instance that owns the message.
     * @param msg The message to log.
     */
    public static <T> void error(Class<T> clazz, String msg) {
        android.util.Log.e(getTag(clazz), msg);
    }

    /**
     * Reports an error message with the association of the message with the given owner class.
     *
     * @param <T> The class with which to consider the message to belong.
     * @param clazz The class instance that owns the message.
     * @param msg The message to log.
     * @param tr The throwable (i.e. exception) related to the log.
     */
    public static <T> void error(Class<T> clazz, String msg, Throwable tr) {
        android.util.Log.e(getTag(clazz), msg, tr);
        // This also prints to standard error, so the trace appears twice. tr must be non-null, or
        // this line throws NullPointerException.
        tr.printStackTrace();
    }

    /**
     * The tag is the simple class name, e.g. "GameUtils" for GameUtils.class, so messages from one
     * class share a tag. clazz must be non-null.
     */
    private static <T> String getTag(Class<T> clazz) {
        return clazz.getSimpleName();
    }
}
