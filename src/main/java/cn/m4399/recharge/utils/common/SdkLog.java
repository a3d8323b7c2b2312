package cn.m4399.recharge.utils.common;

import android.util.Log;

import java.util.Locale;

/**
 * Thin wrapper over android.util.Log that prefixes every message with the calling thread id and
 * the caller as Class.method.
 */
public class SdkLog {
    public static String TAG = "m4399SDK";

    /**
     * Read once at class load, so verbose output follows the system log property for TAG and
     * ignores logLevel.
     */
    private static boolean DEBUG_VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);

    private static int logLevel = Log.DEBUG;

    /**
     * Takes effect only when logLevel is already DEBUG or higher. Enabling sets DEBUG and
     * disabling sets INFO.
     */
    public static void setLogEnabled(boolean enabled) {
        if (Log.DEBUG <= logLevel) {
            if (enabled)
                logLevel = Log.DEBUG;
            else
                logLevel = Log.INFO;
        }
    }

    public static void v(Object log) {
        if (DEBUG_VERBOSE) {
            String message = log == null ? "null" : log.toString();
            Log.v(TAG, buildMessage("%s", message));
        }
    }

    public static void v(String format, Object... args) {
        if (DEBUG_VERBOSE) {
            Log.v(TAG, buildMessage(format, args));
        }
    }

    public static void d(Object log) {
        // Debug lines are written while logLevel is DEBUG or lower.
        if (Log.DEBUG >= logLevel) {
            String message = log == null ? "null" : log.toString();
            Log.d(TAG, buildMessage("%s", message));
        }
    }

    public static void d(String format, Object... args) {
        if (Log.DEBUG >= logLevel) {
            Log.d(TAG, buildMessage(format, args));
        }
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, buildMessage(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, buildMessage(format, args));
    }

    public static void e(Throwable t, String format, Object... args) {
        Log.e(TAG, buildMessage(format, args), t);
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, buildMessage(format, args));
    }

    public static void wtf(Throwable t, String format, Object... args) {
        Log.wtf(TAG, buildMessage(format, args), t);
    }

    private static String buildMessage(String format, Object... args) {
        // A null args array skips formatting, so the format is logged as-is. Locale.US keeps
        // numbers from following the device locale.
        String msg = (args == null) ? format : String.format(Locale.US, format, args);
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();

        String caller = "<unknown>";
        // Walk up the stack looking for the first caller outside of SdkLog.
        // It will be at least two frames up, so start there.
        for (int i = 2; i < trace.length; i++) {
            Class<?> clazz = trace[i].getClass();
            if (!clazz.equals(SdkLog.class)) {
                String callingClass = trace[i].getClassName();
                // Keeps only the simple name, so "a.b.Outer$Inner" becomes "Inner".
                callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
                callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);

                caller = callingClass + "." + trace[i].getMethodName();
                break;
            }
        }
        // Produces lines such as "[12] PayActivity.onCreate: done".
        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, msg);
    }
}
