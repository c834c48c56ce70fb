/*
 * Stores four display flags, reverse and inverse for the front and the rear view, as booleans in
 * the private preferences file "LiveView.prefs". Each setter writes one key and commits it at
 * once, and the matching getter reads the same key, returning false if it was never set.
 */
package com.gardenor.aw1;

import android.content.Context;
import android.content.SharedPreferences;

public class DisplayPrefs {

	public static void setFrontReverse(Context context, boolean reverse) {
		SharedPreferences.Editor editor = context.getSharedPreferences("LiveView.prefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("front_reverse", reverse);
		// commit() writes synchronously on the calling thread and its boolean result is ignored,
		// so a getter called afterwards already sees the new value.
		editor.commit();
	}
	
	public static boolean isFrontReverse(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("LiveView.prefs", Context.MODE_PRIVATE);
		// Key strings must match their setters exactly; a mismatch would silently return the false
		// default.
		return prefs.getBoolean("front_reverse", false);
	}
	
	public static void setFrontInverse(Context context, boolean inverse) {
		SharedPreferences.Editor editor = context.getSharedPreferences("LiveView.prefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("front_inverse", inverse);
		editor.commit();
	}
	
	public static boolean isFrontInverse(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("LiveView.prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("front_inverse", false);
	}

	public static void setRearReverse(Context context, boolean reverse) {
		SharedPreferences.Editor editor = context.getSharedPreferences("LiveView.prefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("rear_reverse", reverse);
		editor.commit();
	}
	
	public static boolean isRearReverse(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("LiveView.prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("rear_reverse", false);
	}
	
	public static void setRearInverse(Context context, boolean inverse) {
		SharedPreferences.Editor editor = context.getSharedPreferences("LiveView.prefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("rear_inverse", inverse);
		editor.commit();
	}
	
	public static boolean isRearInverse(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("LiveView.prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("rear_inverse", false);
	}
}
