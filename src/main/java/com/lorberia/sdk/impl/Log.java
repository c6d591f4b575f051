package com.lorberia.sdk.impl;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * android.util.Log as the app and its SDK call it. Each line is also kept in
 * Connect_debug_log.txt at the external storage root, the file that About's Send logs attaches.
 */
public final class Log {

	private Log() {
	}

	public static int d(String tag, String msg) {
		return keep('D', tag, msg, null, android.util.Log.d(tag, msg));
	}

	public static int d(String tag, String msg, Throwable tr) {
		return keep('D', tag, msg, tr, android.util.Log.d(tag, msg, tr));
	}

	public static int i(String tag, String msg) {
		return keep('I', tag, msg, null, android.util.Log.i(tag, msg));
	}

	public static int w(String tag, String msg) {
		return keep('W', tag, msg, null, android.util.Log.w(tag, msg));
	}

	public static int w(String tag, String msg, Throwable tr) {
		return keep('W', tag, msg, tr, android.util.Log.w(tag, msg, tr));
	}

	public static int e(String tag, String msg) {
		return keep('E', tag, msg, null, android.util.Log.e(tag, msg));
	}

	public static int e(String tag, String msg, Throwable tr) {
		return keep('E', tag, msg, tr, android.util.Log.e(tag, msg, tr));
	}

	public static int wtf(String tag, String msg) {
		return keep('F', tag, msg, null, android.util.Log.wtf(tag, msg));
	}

	private static synchronized int keep(char level, String tag, String msg, Throwable tr, int written) {
		try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "Connect_debug_log.txt"), true)) {
			out.write(String.format("%tF %<tT %c/%s: %s%n", new Date(), level, tag, msg));
			if (tr != null) {
				out.write(android.util.Log.getStackTraceString(tr));
			}
		} catch (IOException e) {
			// Without shared storage, or before its permission is granted, the line is in logcat only.
		}
		return written;
	}
}
