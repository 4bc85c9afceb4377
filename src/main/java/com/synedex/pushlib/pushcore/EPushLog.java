/*
 * Writes String.format(msg, args) to the debug log under tag EPUSH.
 */
package com.synedex.pushlib.pushcore;

import android.util.Log;

public class EPushLog {
	public static final String sTag = "EPUSH";
	public static void d(String msg, Object... args) {
		Log.d(sTag, String.format(msg, args));
	}

}
