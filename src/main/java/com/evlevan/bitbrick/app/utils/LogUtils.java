/*
 * Wraps android.util.Log debug and error output so messages are written only when
 * ConstantsApp.IS_DEBUG is true.
 */
package com.evlevan.bitbrick.app.utils;

import android.util.Log;

import com.evlevan.bitbrick.app.constants.ConstantsApp;

public class LogUtils {
	
	public static void d(String Tag, String message) {
		if(ConstantsApp.IS_DEBUG) {
			Log.d(Tag, message);
		}
	}
	public static void e(String Tag, String message) {
		if(ConstantsApp.IS_DEBUG) {
			Log.e(Tag, message);
		}
	}
}
