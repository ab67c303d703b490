/*
 * Wraps an IBImmutableVariant in the replaceable field mVariant, so one holder can change value
 * and type over time. The setters and init methods replace it with a newly built
 * IBImmutableVariant, and every query, conversion, comparison and hash delegates to whichever
 * instance is held at the time. Conversions, clone and the Date and byte-array constructors pass
 * the constant flag BYVAL_DEFAULT down to the wrapped variant. The no-argument conversions route
 * through the one-argument forms, using the type defaults from IBVariant.
 */
package com.torrazo.ibolt.commons.lang;

import java.util.Date;

@SuppressWarnings("unused")
public class IBMutableVariant implements IBVariant
{

	// data
	protected IBImmutableVariant mVariant = null;
	/**
	 * Constant false, passed as the by-value flag to the IBImmutableVariant constructors,
	 * conversions and clone; changing it changes all of those calls at once.
	 */
	private final boolean BYVAL_DEFAULT = false;

	// construction
	public IBMutableVariant(IBImmutableVariant variant)
	{
		// Keeps the given instance itself, so a null argument leaves mVariant null, and any later
		// delegating call then throws NullPointerException.
		mVariant = variant;
	}

	public IBMutableVariant()
	{
		init();
	}

	private void init()
	{
		mVariant = new IBImmutableVariant();
	}

	public IBMutableVariant(String value)
	{
		mVariant = new IBImmutableVariant(value);
	}

	private void init(long value)
	{
		mVariant = new IBImmutableVariant(value);
	}

	public IBMutableVariant(long value)
	{
		init(value);
	}

	private void init(double value)
	{
		mVariant = new IBImmutableVariant(value);
	}

	public IBMutableVariant(double value)
	{
		init(value);
	}

	private void init(boolean value)
	{
		mVariant = new IBImmutableVariant(value);
	}
	
	public IBMutableVariant(boolean value) {
		init(value);
	}	

	public IBMutableVariant(Date value)
	{
		// Date and byte-array values go straight to the two-argument constructors with the flag,
		// unlike the other types, which go through init.
		mVariant = new IBImmutableVariant(value, BYVAL_DEFAULT);
	}

	public IBMutableVariant(byte[] value)
	{
		mVariant = new IBImmutableVariant(value, BYVAL_DEFAULT);
	}

	private void init(Object value)
	{
		mVariant = new IBImmutableVariant(value);
	}

	private void init(String value)
	{
		mVariant = new IBImmutableVariant(value);
	}

	/**
	 * By Java overload resolution, a String, long, double or boolean argument binds to its more
	 * specific constructor instead of this one.
	 */
	public IBMutableVariant(Object value)
	{
		init(value);
	}

	// implementation
	public int getType()
	{
		return mVariant.getType();
	}

	public String toString()
	{
		return toString(TYPE_STRING_DEFAULT);
	}

	public String toString(String defaultValue)
	{
		return mVariant.toString(defaultValue, BYVAL_DEFAULT);
	}

	public long toLong()
	{
		return toLong(TYPE_LONG_DEFAULT);
	}

	public long toLong(long defaultValue)
	{
		return mVariant.toLong(defaultValue, BYVAL_DEFAULT);
	}

	public byte[] toBytes()
	{
		return toBytes(TYPE_BYTES_DEFAULT);
	}

	public byte[] toBytes(byte[] defaultValue)
	{
		return mVariant.toBytes(defaultValue, BYVAL_DEFAULT);
	}

	public Date toDateTime()
	{
		return toDateTime(TYPE_DATETIME_DEFAULT);
	}

	public Date toDateTime(Date defaultValue)
	{
		return mVariant.toDateTime(defaultValue, BYVAL_DEFAULT);
	}

	public double toDouble()
	{
		return toDouble(TYPE_DOUBLE_DEFAULT);
	}

	public double toDouble(double defaultValue)
	{
		return mVariant.toDouble(defaultValue, BYVAL_DEFAULT);
	}

	public boolean toBoolean()
	{
		return toBoolean(TYPE_BOOLEAN_DEFAULT);
	}

	public boolean toBoolean(boolean defaultValue)
	{
		return mVariant.toBoolean(defaultValue, BYVAL_DEFAULT);
	}

	public Object toObject()
	{
		return toObject(TYPE_OBJECT_DEFAULT);
	}

	public Object toObject(Object defaultValue)
	{
		return mVariant.toObject(defaultValue, BYVAL_DEFAULT);
	}

	public boolean isNull()
	{
		return mVariant.isNull();
	}

	public boolean isNumeric()
	{
		return mVariant.isNumeric();
	}

	public boolean isString()
	{
		return mVariant.isString();
	}

	public boolean isDouble()
	{
		return mVariant.isDouble();
	}

	public boolean isLong()
	{
		return mVariant.isLong();
	}

	public boolean isBytes()
	{
		return mVariant.isBytes();
	}

	public boolean isDateTime()
	{
		return mVariant.isDateTime();
	}

	public boolean isBoolean()
	{
		return mVariant.isBoolean();
	}

	public boolean isObject()
	{
		return mVariant.isObject();
	}

	public boolean isOfType(int type)
	{
		return mVariant.isOfType(type);
	}

	public Object clone()
	{
		return clone(BYVAL_DEFAULT);
	}

	public Object clone(boolean byVal)
	{
		// The new holder wraps the clone returned by the inner variant; the cast requires that
		// clone to be an IBImmutableVariant.
		return new IBMutableVariant((IBImmutableVariant) mVariant.clone(byVal));
	}

	public int compareTo(Object other)
	{
		// Throws ClassCastException if other is not an IBMutableVariant; otherwise the two holders
		// compare by their wrapped variants.
		return compareTo((IBMutableVariant) other);
	}

	private int compareTo(IBMutableVariant variant)
	{
		return mVariant.compareTo(variant.mVariant);
	}

	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (o == null)
			return false;
		// Exact class match, so a subclass instance never equals an IBMutableVariant even when
		// both wrap equal values; hashCode delegates the same way, which keeps the two consistent.
		if (this.getClass() != o.getClass())
			return false;
		IBMutableVariant variant = (IBMutableVariant) o;
		return mVariant.equals(variant.mVariant);
	}

	public int hashCode()
	{
		return mVariant.hashCode();
	}

	/**
	 * Returns the held instance itself; a later setValue only reassigns the field and does not
	 * touch the returned object.
	 */
	public IBImmutableVariant getImmutableVariant()
	{
		return mVariant;
	}

	public void setValue(boolean value)
	{
		init(value);
	}

	public void setValue(Object value)
	{
		init(value);
	}

	public void setValue(Date value)
	{
		mVariant = new IBImmutableVariant(value, BYVAL_DEFAULT);
	}

	public void setValue(String value)
	{
		init(value);
	}

	public void setValue(long value)
	{
		init(value);
	}

	public void setValue(double value)
	{
		init(value);
	}

	protected void setToNull()
	{
		init();
	}
	
	public void setValue(IBImmutableVariant variant)
	{
		// Does nothing when the argument is the held instance or null, so passing null keeps the
		// current value instead of clearing it.
		if (mVariant != variant && variant != null)
		{
			int type = variant.getType();
			
			if (variant.isNull())
			{
				setToNull();
			}
			else
			{
				// Each case rebuilds from the argument's converted value instead of storing the
				// argument, so the holder never keeps the caller's IBImmutableVariant.
				switch (variant.getType()) 
				{
				case TYPE_BOOLEAN:
					setValue(variant.toBoolean());
					break;
				
				case TYPE_DATETIME:
					setValue(variant.toDateTime());
					break;
				
				case TYPE_DOUBLE:
					setValue(variant.toDouble());
					break;
				
				case TYPE_LONG:
					setValue(variant.toLong());
					break;
				
				case TYPE_STRING:
					setValue(variant.toString());
					break;
				
				case TYPE_OBJECT:
					setValue(variant.toObject());
					break;

				case TYPE_BYTES:
					// No setValue(byte[]) exists, and setValue(Object) would use the one-argument
					// Object constructor, so the byte-array constructor is called here directly.
					mVariant = new IBImmutableVariant(variant.toBytes(), BYVAL_DEFAULT);
					break;

				case TYPE_NULL:
				default:
					setToNull();
					break;
				}
			}
		}
	}

	/**
	 * Unlike setToNull, this rebuilds the value from the default constant of the current type. For
	 * example, a long holder is rebuilt from 0L with flag true, and a boolean holder from false
	 * with true; a null-typed holder is left as it is.
	 */
	public void setValueToNull()
	{
		int type = getType();
		switch (type) 
		{
			case TYPE_NULL:
				break;
			case TYPE_BOOLEAN:
				mVariant = new IBImmutableVariant(TYPE_BOOLEAN_DEFAULT, true);
				break;
			case TYPE_BYTES:
				mVariant = new IBImmutableVariant(TYPE_BYTES_DEFAULT);
				break;
			case TYPE_DATETIME:
				mVariant = new IBImmutableVariant(TYPE_DATETIME_DEFAULT);
				break;
			case TYPE_DOUBLE:
				mVariant = new IBImmutableVariant(TYPE_DOUBLE_DEFAULT, true);
				break;
			case TYPE_LONG:
				mVariant = new IBImmutableVariant(TYPE_LONG_DEFAULT, true);
				break;
			case TYPE_OBJECT:
				mVariant = new IBImmutableVariant(TYPE_OBJECT_DEFAULT);
				break;
			case TYPE_STRING:
				mVariant = new IBImmutableVariant(TYPE_STRING_DEFAULT);
				break;
	
			// Any type code outside the listed ones falls back to the Object default.
			default:
				mVariant = new IBImmutableVariant(TYPE_OBJECT_DEFAULT);
		}
	}

}
