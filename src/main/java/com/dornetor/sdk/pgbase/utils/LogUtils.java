/*
 * Keeps one static debug flag, false until init is called, that gates the d and i levels; both e
 * overloads always write.
 */
package com.dornetor.sdk.pgbase.utils;

import android.util.Log;

/**
 * android.util.Log with String.format arguments; d and i are written only after init(true).
 */
public class LogUtils {
	private static boolean sDebug = false;

	public static void init(boolean debug) {
		sDebug = debug;
	}

	public static void d(String tag, String format, Object... args) {
		if (sDebug) {
			Log.d(tag, format(format, args));
		}
	}

	public static void i(String tag, String format, Object... args) {
		if (sDebug) {
			Log.i(tag, format(format, args));
		}
	}

	public static void e(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	/**
	 * Java picks this overload over the varargs one when the third argument is a Throwable, and
	 * Log records its stack trace.
	 */
	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	private static String format(String format, Object... args) {
		// With no arguments the text is written as it is, so a lone % in it cannot make
		// String.format throw.
		return args.length == 0 ? String.valueOf(format) : String.format(format, args);
	}
}
