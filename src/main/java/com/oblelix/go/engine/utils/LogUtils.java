package com.oblelix.go.engine.utils;

import android.util.Log;

/**
 * 日志输出，DEBUG 为 false 时不输出
 */
public class LogUtils {
	public static boolean DEBUG = true;

	public static void v(String tag, Object msg) {
		if (DEBUG)
			Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, Object msg) {
		if (DEBUG)
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, Object msg) {
		if (DEBUG)
			Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, Object msg) {
		if (DEBUG)
			Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, Object msg) {
		if (DEBUG)
			Log.e(tag, String.valueOf(msg));
	}

	public static void out(String msg) {
		if (DEBUG)
			System.out.println(msg);
	}
}
