package com.sytadex.stampcard.wallet.web;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Thin wrapper over android.util.Log. Single-argument forms use AppConst.LOG_TAG as the tag.
 */
public class ESLog { 
	/**
	 * This is a compile-time constant. When it is true, every method except e(String) returns 0
	 * without logging.
	 */
	private static final boolean RELEASE = false;
	
	private static final String TAG = AppConst.LOG_TAG;

	/**
	 * The levels equal the android.util.Log values, so they pass straight to println.
	 */
	public static final int VERBOSE = android.util.Log.VERBOSE;

	public static final int DEBUG = android.util.Log.DEBUG;

	public static final int INFO = android.util.Log.INFO;

	public static final int WARN = android.util.Log.WARN;

	public static final int ERROR = android.util.Log.ERROR;

	public static final int ASSERT = android.util.Log.ASSERT;

	private ESLog() {
    }

    public static int v(String msg) {
    	if(RELEASE)
    		return 0;
        return println(VERBOSE, TAG, msg);
    }

    /**
     * Send a VERBOSE log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int v(String tag, String msg) {
    	if(RELEASE)
    		return 0;
        return println(VERBOSE, tag, msg);
    }

    /**
     * Send a VERBOSE log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int v(String tag, String msg, Throwable tr) {
    	if(RELEASE)
    		return 0;
        // The stack trace follows a newline. A null tr adds an empty string, so the message just
        // ends in '\n'.
        return println(VERBOSE, tag, msg + '\n'
                + getStackTraceString(tr));
    }

    /**
     * Send a DEBUG log message.
     * @param msg The message you would like logged.
     */
    public static int d(String msg) {
    	if(RELEASE)
    		return 0;
        return println(DEBUG, TAG, msg);
    }

    /**
     * Send a DEBUG log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int d(String tag, String msg) {
    	if(RELEASE)
    		return 0;
        return println(DEBUG, tag, msg);
    }

    /**
     * Send a DEBUG log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(String tag, String msg, Throwable tr) {
    	if(RELEASE)
    		return 0;
        return println(DEBUG, tag, msg + '\n'
                + getStackTraceString(tr));
    }

    /**
     * Send an INFO log message.
     * @param msg The message you would like logged.
     */
    public static int i(String msg) {
    	if(RELEASE)
    		return 0;
        return println(INFO, TAG, msg);
    }

    /**
     * Send an INFO log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int i(String tag, String msg) {
    	if(RELEASE)
    		return 0;
        return println(INFO, tag, msg);
    }

    /**
     * Send a INFO log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(String tag, String msg, Throwable tr) {
    	if(RELEASE)
    		return 0;
        return println(INFO, tag, msg + '\n'
                + getStackTraceString(tr));
    }

    /**
     * Send a WARN log message.
     * @param msg The message you would like logged.
     */
    public static int w(String msg) {
    	if(RELEASE)
    		return 0;
        return println(WARN, TAG, msg);
    }

    /**
     * Send a WARN log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int w(String tag, String msg) {
    	if(RELEASE)
    		return 0;
        return println(WARN, tag, msg);
    }

    /**
     * Send a WARN log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int w(String tag, String msg, Throwable tr) {
    	if(RELEASE)
    		return 0;
    	
        return println(WARN, tag, msg + '\n'
                + getStackTraceString(tr));
    }

    /**
     * Send a WARN log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param tr An exception to log
     */
    public static int w(String tag, Throwable tr) {
    	if(RELEASE)
    		return 0;
    	
        // Logs only the stack trace, with no message text.
        return println(WARN, tag, getStackTraceString(tr));
    }

    /**
     * Send an ERROR log message.
     * @param msg The message you would like logged.
     */
    public static int e(String msg) {
        // No RELEASE check here, so this form logs even when RELEASE is true.
        return println(ERROR, TAG, msg);
    }

    /**
     * Send a ERROR log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int e(String tag, String msg) {
    	if(RELEASE)
    		return 0;
        return println(ERROR, tag, msg);
    }

    /**
     * Send a ERROR log message and log the exception.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(String msg, Throwable tr) {
    	if(RELEASE)
    		return 0;
    	
        // Passes tr to Log.e itself, so the trace is formatted by Log rather than by
        // getStackTraceString.
        return android.util.Log.e(TAG, msg, tr);
    }

    /**
     * Send a ERROR log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
    	if(RELEASE)
    		return 0;
    	
        return android.util.Log.e(tag, msg, tr);
    }

    /**
     * Low-level logging call.
     * @param priority The priority/type of this log message
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int println(int priority, String tag, String msg) {
       // Returns the number of bytes written. Suppressed calls return 0 instead.
       return android.util.Log.println(priority, tag, msg);
    }

    /**
     * Returns "" for null, so callers may pass a null throwable.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }

}
