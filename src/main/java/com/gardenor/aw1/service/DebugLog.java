/*
 * Sends each debug message to logcat under the app's package-name tag.
 */
package com.gardenor.aw1.service;

import android.util.Log;

public class DebugLog {

	public static void log(String message) {
		Log.d("com.gardenor.aw1", message);
	}
}
