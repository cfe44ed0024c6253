/*
 * Wraps one app-wide SharedPreferences file named "orca" behind static getters and setters.
 * initPreferences must run first: until then sPreferences is null and every call throws
 * NullPointerException. Each write commits synchronously on the calling thread.
 */
package net.daldanor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences.
 */
public class OrcaPreference {
	private static SharedPreferences sPreferences;

	public static void initPreferences(Context context) {
		// The application context is used, so the stored preferences keep no reference to the
		// Activity passed in.
		sPreferences = context.getApplicationContext().getSharedPreferences("orca", Context.MODE_PRIVATE);
	}

	public static void putString(String key, String value) {
		sPreferences.edit().putString(key, value).commit();
	}

	public static String getString(String key, String defValue) {
		return sPreferences.getString(key, defValue);
	}

	public static void putInt(String key, int value) {
		sPreferences.edit().putInt(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return sPreferences.getInt(key, defValue);
	}

	public static void putLong(String key, long value) {
		sPreferences.edit().putLong(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return sPreferences.getLong(key, defValue);
	}

	public static void remove(String key) {
		sPreferences.edit().remove(key).commit();
	}

	/**
	 * True when the key holds a string other than value ("" asks whether it is set).
	 */
	public static boolean isString(String key, String value) {
		String s = sPreferences.getString(key, null);
		// With the key stored as "a", isString(key, "a") is false and isString(key, "b") is true;
		// an absent key is false for any value.
		return s != null && !s.equals(value);
	}
}
