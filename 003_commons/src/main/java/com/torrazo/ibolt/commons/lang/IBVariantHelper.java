/*
 * Static conversion helpers that accept a possibly null IBVariant. Each two-argument form returns
 * the caller's fallback when the variant is null, and otherwise delegates to the variant's own
 * conversion with that fallback. Each one-argument form supplies the matching IBVariant default.
 */
package com.torrazo.ibolt.commons.lang;

import java.util.Date;

public class IBVariantHelper {

	public static boolean toBoolean(IBVariant var) {
		// With a null variant this returns false, the boolean default.
		return toBoolean(var, IBVariant.TYPE_BOOLEAN_DEFAULT);
	}

	public static boolean toBoolean(IBVariant var, boolean defaultValue) {
		if (var != null)
			return var.toBoolean(defaultValue);
		return defaultValue;
	}

	public static byte[] toBytes(IBVariant var) {
		// For a null variant, the byte-array, Date, Object and String forms all return null,
		// because their defaults are null.
		return toBytes(var, IBVariant.TYPE_BYTES_DEFAULT);
	}

	public static byte[] toBytes(IBVariant var, byte[] defaultValue) {
		if (var != null)
			return var.toBytes(defaultValue);
		return defaultValue;
	}
	
	public static Date toDateTime(IBVariant var) {
		return toDateTime(var, IBVariant.TYPE_DATETIME_DEFAULT);
	}
	
	public static Date toDateTime(IBVariant var, Date defaultValue) {
		if (var != null)
			return var.toDateTime(defaultValue);
		return defaultValue;
	}
	
	public static double toDouble(IBVariant var) {
		return toDouble(var, IBVariant.TYPE_DOUBLE_DEFAULT);
	}
	
	public static double toDouble(IBVariant var, double defaultValue) {
		if (var != null)
			return var.toDouble(defaultValue);
		return defaultValue;
	}
	
	public static long toLong(IBVariant var) {
		return toLong(var, IBVariant.TYPE_LONG_DEFAULT);
	}
	
	public static long toLong(IBVariant var, long defaultValue) {
		if (var != null)
			return var.toLong(defaultValue);
		return defaultValue;
	}


	public static Object toObject(IBVariant var) {
		return toObject(var, IBVariant.TYPE_OBJECT_DEFAULT);
	}

	public static Object toObject(IBVariant var, Object defaultValue) {
		if (var != null)
			return var.toObject(defaultValue);
		return defaultValue;
	}

	public static String toString(IBVariant var) {
		return toString(var, IBVariant.TYPE_STRING_DEFAULT);
	}
	
	public static String toString(IBVariant var, String defaultValue) {
		if (var != null)
			return var.toString(defaultValue);
		return defaultValue;
	}

}
