package com.FR.util;

/**
 * The app's log, under one tag.
 */
public class Log {

	/** The tag of every line. */
	private static final String TAG = "FR";

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}
}
