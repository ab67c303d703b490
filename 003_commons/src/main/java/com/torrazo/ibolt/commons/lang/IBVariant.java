/*
 * Declares the common contract for variant values: a type code, and conversions to long, double,
 * String, Date, boolean, byte[] and Object, each with and without a fallback value. It also
 * declares type tests, comparison, serialization and cloning with or without a by-value flag. Type
 * codes run from TYPE_NULL at 0 to TYPE_BYTES at 7.
 */
package com.torrazo.ibolt.commons.lang;

import java.io.Serializable;
import java.util.Date;

public interface IBVariant extends Comparable, Serializable, IBCloneable
{

	// type constants
	public static final int TYPE_NULL = 0;

	public static final int TYPE_LONG = 1;
	/**
	 * Each *_NULL code is the negation of its type code, here -1 for TYPE_LONG.
	 */
	public static final int TYPE_LONG_NULL = -1; 
	/**
	 * The *_DEFAULT constants are the fallbacks that the no-argument conversions in
	 * IBMutableVariant and IBVariantHelper pass on; the reference types default to null.
	 */
	public static final long TYPE_LONG_DEFAULT = 0L;

	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_DOUBLE_NULL = -2; 
	public static final double TYPE_DOUBLE_DEFAULT = 0d;

	public static final int TYPE_STRING = 3;
	public static final int TYPE_STRING_NULL = -3; 
	public static final String TYPE_STRING_DEFAULT = null;

	public static final int TYPE_DATETIME = 4;
	public static final int TYPE_DATETIME_NULL = -4; 
	public static final Date TYPE_DATETIME_DEFAULT = null;

	public static final int TYPE_BOOLEAN = 5;
	public static final int TYPE_BOOLEAN_NULL = -5; 
	public static final boolean TYPE_BOOLEAN_DEFAULT = false;

	public static final int TYPE_OBJECT = 6;
	public static final int TYPE_OBJECT_NULL = -6; 
	public static final Object TYPE_OBJECT_DEFAULT = null;

	public static final int TYPE_BYTES = 7;
	public static final int TYPE_BYTES_NULL = -7; 
	public static final byte[] TYPE_BYTES_DEFAULT = null;

	// required methods
	public int getType();

	public String toString();

	public String toString(String defaultValue);

	public long toLong();

	public long toLong(long defaultValue);

	public double toDouble();

	public double toDouble(double defaultValue);
	
	public boolean toBoolean();

	public boolean toBoolean(boolean defaultValue);

	public Date toDateTime();

	public Date toDateTime(Date defaultValue);

	public byte[] toBytes();

	public byte[] toBytes(byte[] defaultValue);

	public Object toObject();

	public Object toObject(Object defaultValue);

	public boolean isNull();
	
	public boolean isNumeric(); 

	public boolean isString();

	public boolean isDouble();

	public boolean isLong();

	public boolean isBytes();

	public boolean isDateTime();

	public boolean isBoolean();

	public boolean isObject();

	public boolean isOfType(int type);

	public Object clone();

	/**
	 * IBMutableVariant's clone() calls this form with false.
	 */
	public Object clone(boolean byVal);

}
