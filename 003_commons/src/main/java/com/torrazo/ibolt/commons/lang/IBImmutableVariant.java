/*
 * Holds a single value of one kind and converts it to the other kinds when read: long (1), double
 * (2), string (3), date-time (4), boolean (5), arbitrary object (6) or byte array (7), with 0
 * meaning no type. Each typed constructor fills the field for its kind and sets the rest to zero
 * or null, and mType stores the code negated when the value is null. getType strips that sign, and
 * isNull reads it. Every converter has three overloads: one with no argument supplies a type
 * default, one takes a default and passes BYVAL_DEFAULT, and a package-private one takes byVal to
 * choose between copying and sharing mutable dates, byte arrays and IBCloneable objects.
 */
package com.torrazo.ibolt.commons.lang;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.util.IBDateTimeUtils;
import com.torrazo.ibolt.commons.util.IBUtils;

import java.util.Arrays;
import java.util.Date;

public class IBImmutableVariant implements IBVariant {
	private final String mValString;

	private final long mValLong;

	private final double mValDouble;

	private final boolean mValBoolean;

	private final Date mValDateTime;

	private final byte[] mValBytes;

	private final Object mValObject;

	/**
	 * Signed type code: positive when a value is present, the negated code when it is null, and 0
	 * for no type. Methods that must keep null-ness, such as clone, switch on this raw value
	 * rather than getType.
	 */
	public final int mType;

	/**
	 * Passed as byVal by every public converter and by clone(). When true, toDateTime, toBytes and
	 * object reads of IBCloneable values hand out copies.
	 */
	private final boolean BYVAL_DEFAULT = true;

	/**
	 * Package-private; yields type 0, which isNull reports as null. Every field gets its interface
	 * default.
	 */
	IBImmutableVariant() {
		mValString = TYPE_STRING_DEFAULT;
		mValLong = 0L;
		mValDouble = 0.0;
		mValBoolean = false;
		mValDateTime = TYPE_DATETIME_DEFAULT;
		mValBytes = TYPE_BYTES_DEFAULT;
		mValObject = TYPE_OBJECT_DEFAULT;
		mType = 0;
	}

	/**
	 * A null argument gives the same state as the no-argument constructor. The object reference is
	 * shared, not copied.
	 */
	public IBImmutableVariant(IBImmutableVariant other) {
		if (other == null) {
			mValString = TYPE_STRING_DEFAULT;
			mValLong = 0L;
			mValDouble = 0.0;
			mValBoolean = false;
			mValDateTime = TYPE_DATETIME_DEFAULT;
			mValBytes = TYPE_BYTES_DEFAULT;
			mValObject = TYPE_OBJECT_DEFAULT;
			mType = 0;
		} else {
			mValString = other.mValString;
			mValLong = other.mValLong;
			mValDouble = other.mValDouble;
			mValBoolean = other.mValBoolean;
			// taking a clone instead of reference
			mValDateTime = !IBUtils.isEmpty(other.mValDateTime) ? (Date) other.mValDateTime.clone()
					: null;
			// Whatever IBUtils.isEmpty treats as empty is stored as null instead of being cloned.
			// The byte[] constructor, by contrast, tests only for null.
			mValBytes = !IBUtils.isEmpty(other.mValBytes) ? other.mValBytes.clone() : null;
			mValObject = other.mValObject;
			mType = other.mType;
		}
	}

	/**
	 * A null string gets -3, so getType still reports 3 while isNull is true.
	 */
	public IBImmutableVariant(String value) {
		mValString = value;
		if (value == null)
			mType = -3;
		else
			mType = 3;

		mValLong = 0L;
		mValDouble = 0.0;
		mValBoolean = false;
		mValDateTime = null;
		mValBytes = null;
		mValObject = null;
	}

	/**
	 * When given an object-kind IBVariant, it unwraps that variant's inner object through
	 * toObject(). Any other variant is stored as the wrapper itself.
	 */
	public IBImmutableVariant(Object value) {
		if (value instanceof IBVariant) {
			IBVariant val = (IBVariant) value;
			if (val.isObject())
				mValObject = val.toObject();
			else {
				mValObject = value;
			}
		} else {
			mValObject = value;
		}
		// The null test uses the argument, not the unwrapped object, so wrapping an object variant
		// always gives code 6, even when the unwrapped result is null.
		if (value == null)
			mType = -6;
		else
			mType = 6;
		mValLong = 0L;
		mValDouble = 0.0;
		mValBoolean = false;
		mValDateTime = null;
		mValBytes = null;
		mValString = null;
	}

	/**
	 * With isNull set, the value is dropped and 0 is stored. clone uses this overload to keep a
	 * null long null.
	 */
	IBImmutableVariant(long value, boolean isNull) {
		if (!isNull) {
			mType = 1;
			mValLong = value;
		} else {
			mType = -1;
			mValLong = 0;
		}
		mValString = null;
		mValDouble = 0.0;
		mValBoolean = false;
		mValDateTime = null;
		mValBytes = null;
		mValObject = null;
	}

	public IBImmutableVariant(long value) {
		this(value, false);
	}

	public IBImmutableVariant(double value) {
		this(value, false);
	}

	/**
	 * Unlike the long overload, the given value is stored even when isNull is true.
	 */
	IBImmutableVariant(double value, boolean isNull) {
		mValDouble = value;
		if (!isNull) {
			mType = 2;
		} else {
			mType = -2;
		}

		mValString = null;
		mValLong = 0L;
		mValBoolean = false;
		mValDateTime = null;
		mValBytes = null;
		mValObject = null;
	}

	public IBImmutableVariant(boolean value) {
		this(value, false);
	}

	IBImmutableVariant(boolean value, boolean isNull) {
		mValBoolean = value;
		if (!isNull) {
			mType = 5;
		} else {
			mType = -5;
		}
		mValString = null;
		mValLong = 0L;
		mValDouble = 0.0;
		mValDateTime = null;
		mValBytes = null;
		mValObject = null;
	}

	/**
	 * IBUtils.isEmpty decides null-ness here. When byVal is true, the date is cloned so that later
	 * changes to the caller's Date cannot reach this variant.
	 */
	IBImmutableVariant(Date value, boolean byVal) {

		if (IBUtils.isEmpty(value)) {
			mType = -4;
			mValDateTime = null;
		} else {
			mType = 4;
			if (byVal) {
				mValDateTime = (Date) value.clone();
			} else {
				mValDateTime = value;
			}
		}
		mValString = null;
		mValLong = 0L;
		mValDouble = 0.0;
		mValBoolean = false;
		mValBytes = null;
		mValObject = null;
	}

	public IBImmutableVariant(Date value) {
		this(value, true);
	}

	/**
	 * Only null counts as null here, so an empty array gets type 7.
	 */
	IBImmutableVariant(byte[] value, boolean byVal) {
		if (value == null) {
			mType = -7;
			mValBytes = null;
		} else {
			if (byVal) {
				mValBytes = value.clone();
			} else {
				mValBytes = value;
			}
			mType = 7;
		}
		mValString = null;
		mValLong = 0L;
		mValDouble = 0.0;
		mValBoolean = false;
		mValDateTime = null;
		mValObject = null;
	}

	public IBImmutableVariant(byte[] value) {
		this(value, true);
	}

	@Override
	public int getType() {
		return Math.abs(mType);
	}

	@Override
	public String toString() {
		return toString(TYPE_STRING_DEFAULT);
	}

	@Override
	public String toString(String defaultValue) {
		return toString(defaultValue, BYVAL_DEFAULT);
	}

	/**
	 * Converts by kind: booleans and numbers go through String.valueOf, bytes are decoded with the
	 * platform default charset, and dates use Date.toString. For objects, char[] and byte[] are
	 * turned into text, nested variants delegate, and anything else uses its own toString. A null
	 * result falls back to defaultValue. For example, a null string (-3) reaches case 3 with
	 * mValString null and returns defaultValue.
	 */
	String toString(String defaultValue, boolean byVal) {
		String result;
		switch (getType()) {
		case 5:
			result = String.valueOf(mValBoolean);
			break;
		case 7:
			result = mValBytes != null ? new String(mValBytes) : defaultValue;
			break;
		case 4:
			result = mValDateTime != null ? mValDateTime.toString() : defaultValue;
			break;
		case 2:
			result = String.valueOf(mValDouble);
			break;
		case 1:
			result = String.valueOf(mValLong);
			break;
		case 3:
			result = mValString;
			break;
		case 6:
			// With byVal true, an IBCloneable object is cloned just to read its text.
			Object o = toObject(null, byVal);
			if (o != null)
				if (o instanceof char[])
					result = new String((char[]) o);
				else if (o instanceof byte[])
					result = new String((byte[]) o);
				else if (o instanceof IBVariant)
					result = ((IBVariant) o).toString(defaultValue);
				else
					result = o.toString();
			else
				result = defaultValue;
			break;
		default:
			result = defaultValue;
			break;
		}
		if (result == null)
			result = defaultValue;
		return result;
	}

	@Override
	public long toLong() {
		return toLong(0L);
	}

	@Override
	public long toLong(long defaultValue) {
		return toLong(defaultValue, BYVAL_DEFAULT);
	}

	/**
	 * Null-ness is not checked. A null long returns its stored 0, not defaultValue. Doubles are
	 * truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Dates give epoch milliseconds.
	 */
	long toLong(long defaultValue, boolean byVal) {
		long result;
		switch (getType()) {
		case 5:
			result = mValBoolean ? 1 : 0;
			break;
		case 4:
			result = mValDateTime != null ? mValDateTime.getTime() : defaultValue;
			break;
		case 2:
			result = (long) mValDouble;
			break;
		case 1:
			result = mValLong;
			break;
		case 3:
			// Parses through toString(), so a null string is parsed from TYPE_STRING_DEFAULT
			// rather than yielding defaultValue directly.
			result = IBUtils.toLong(toString(), defaultValue);
			break;
		case 6:
			Object o = toObject(null, byVal);
			if (o != null) {
				if (o instanceof Long)
					result = (Long) o;
				else if (o instanceof Integer)
					result = ((Integer) o).intValue();
				else if (o instanceof Double)
					result = ((Double) o).longValue();
				else if (o instanceof Boolean)
					result = ((Boolean) o) ? 1 : 0;
				else if (o instanceof Float)
					result = ((Float) o).longValue();
				else if (o instanceof Date)
					result = ((Date) o).getTime();
				else if (o instanceof String)
					result = IBUtils.toLong((String) o, defaultValue);
				else if (o instanceof IBVariant)
					result = ((IBVariant) o).toLong(defaultValue);
				else
					result = defaultValue;
			} else
				result = defaultValue;
			break;
		default:
			result = defaultValue;
			break;
		}
		return result;
	}

	@Override
	public double toDouble() {
		return toDouble(0.0);
	}

	@Override
	public double toDouble(double defaultValue) {
		return toDouble(defaultValue, BYVAL_DEFAULT);
	}

	/**
	 * Follows the same kind-by-kind path as toLong, without truncation. A null double returns
	 * whatever value was stored by its constructor.
	 */
	double toDouble(double defaultValue, boolean byVal) {
		double result;
		switch (getType()) {
		case 5:
			result = mValBoolean ? 1 : 0;
			break;
		case 4:
			result = mValDateTime != null ? mValDateTime.getTime() : defaultValue;
			break;
		case 2:
			result = mValDouble;
			break;
		case 1:
			result = (double) mValLong;
			break;
		case 3:
			// As in toLong, a null string is parsed from TYPE_STRING_DEFAULT.
			result = IBUtils.toDouble(toString(), defaultValue);
			break;
		case 6:
			Object o = toObject(null, byVal);
			if (o != null) {
				if (o instanceof Double)
					result = (Double) o;
				else if (o instanceof Integer)
					result = ((Integer) o).doubleValue();
				else if (o instanceof Boolean)
					result = ((Boolean) o) ? 1 : 0;
				else if (o instanceof Float)
					result = ((Float) o).doubleValue();
				else if (o instanceof Long)
					result = ((Long) o).doubleValue();
				else if (o instanceof Date)
					result = ((Date) o).getTime();
				else if (o instanceof String)
					result = IBUtils.toDouble((String) o, defaultValue);
				else if (o instanceof IBVariant)
					result = ((IBVariant) o).toDouble(defaultValue);
				else
					result = defaultValue;
			} else
				result = defaultValue;
			break;
		default:
			result = defaultValue;
			break;
		}
		return result;
	}

	@Override
	public Date toDateTime() {
		return toDateTime(TYPE_DATETIME_DEFAULT);
	}

	@Override
	public Date toDateTime(Date defaultValue) {
		return toDateTime(defaultValue, BYVAL_DEFAULT);
	}

	/**
	 * Numbers are read as epoch milliseconds, so a long 1000 gives one second past the epoch.
	 * Boolean and byte kinds fall to defaultValue.
	 */
	Date toDateTime(Date defaultValue, boolean byVal) {
		Date result;
		switch (getType()) {
		case 4:
			if (byVal) {
				result = mValDateTime != null ? (Date) mValDateTime.clone() : defaultValue;
			} else {
				// When byVal is false, the stored instance is handed out, so the caller can change
				// this variant's date.
				result = mValDateTime;
			}
			break;
		case 2:
			result = new Date((long) mValDouble);
			break;
		case 1:
			result = new Date(mValLong);
			break;
		case 6:
			Object o = toObject(null, byVal);
			if (o != null) {
				if (o instanceof Double)
					result = new Date(((Double) o).longValue());
				else if (o instanceof Float)
					result = new Date(((Float) o).longValue());
				else if (o instanceof Long)
					result = new Date((Long) o);
				else if (o instanceof Integer)
					result = new Date(((Integer) o).longValue());
				else if (o instanceof IBVariant)
					result = ((IBVariant) o).toDateTime(defaultValue);
				else
					result = defaultValue;
			} else
				result = defaultValue;
			break;
		case 3:
			// A string that IBUtils.isInt accepts is read as epoch milliseconds. Other strings are
			// tried against three patterns in turn, and only the last attempt receives
			// defaultValue.
			if (IBUtils.isInt(toString())) {
				result = new Date(Long.parseLong(toString()));
			} else {
				// try date and time, then date only, then time of day
				result = IBDateTimeUtils.parseDateTime(toString(),
						"yyyy-MM-dd'T'HH:mm:ss");
				if (result == null)
					result = IBDateTimeUtils.parseDateTime(toString(),
							"yyyy-MM-dd");
				if (result == null)
					result = IBDateTimeUtils.parseDateTime(toString(),
							"HH:mm:ss", defaultValue);
			}
			break;
		default:
			result = defaultValue;
			break;
		}

		if (result == null)
			result = defaultValue;

		return result;
	}

	@Override
	public byte[] toBytes() {
		return toBytes(TYPE_BYTES_DEFAULT);
	}

	@Override
	public byte[] toBytes(byte[] defaultValue) {
		return toBytes(defaultValue, BYVAL_DEFAULT);
	}

	/**
	 * Strings are encoded with the platform default charset. Numbers, booleans and dates fall to
	 * defaultValue.
	 */
	byte[] toBytes(byte[] defaultValue, boolean byVal) {
		byte[] result;
		switch (getType()) {
		case 7:
			if (byVal) {
				result = mValBytes != null ? mValBytes.clone() : defaultValue;
			} else {
				result = mValBytes;
			}
			break;
		case 3:
			result = mValString != null ? mValString.getBytes() : defaultValue;
			break;
		case 6:
			// defaultValue, not null, is passed down. For a null object, toObject returns
			// defaultValue, and if that is a byte[] it is cloned below when byVal is true.
			Object o = toObject(defaultValue, byVal);
			if (o != null) {
				if (o instanceof byte[]) {
					if (byVal) {
						result = ((byte[]) o).clone();
					} else {
						result = (byte[]) o;
					}
				} else if (o instanceof IBVariant)
					result = ((IBVariant) o).toBytes(defaultValue);
				else
					result = defaultValue;
			} else
				result = defaultValue;
			break;
		default:
			result = defaultValue;
			break;
		}
		return result;
	}

	@Override
	public boolean toBoolean() {
		return toBoolean(false);
	}

	@Override
	public boolean toBoolean(boolean defaultValue) {
		return toBoolean(defaultValue, BYVAL_DEFAULT);
	}

	/**
	 * Numbers map to true when nonzero, so 0.0 gives false and -3 gives true. Strings are passed
	 * to IBUtils.toBoolean without defaultValue.
	 */
	boolean toBoolean(boolean defaultValue, boolean byVal) {
		boolean result;
		switch (getType()) {
		case 5:
			result = mValBoolean;
			break;
		case 2:
			result = mValDouble != 0;
			break;
		case 1:
			result = mValLong != 0;
			break;
		case 3:
			result = IBUtils.toBoolean(mValString);
			break;
		case 6:
			result = IBUtils.toBoolean(toObject(null, byVal), defaultValue);
			break;
		default:
			result = defaultValue;
			break;
		}
		return result;
	}

	@Override
	public Object toObject() {
		return toObject(TYPE_OBJECT_DEFAULT);
	}

	@Override
	public Object toObject(Object defaultValue) {
		return toObject(defaultValue, BYVAL_DEFAULT);
	}

	/**
	 * Primitive values are boxed into new wrapper objects on every call. Dates and byte arrays are
	 * returned as the stored instances whatever byVal is, and only IBCloneable objects are copied,
	 * with a deep clone(true).
	 */
	Object toObject(Object defaultValue, boolean byVal) {
		Object result = defaultValue;

		switch (getType()) {
		case 4:
			result = mValDateTime;
			break;
		case 2:
			result = new Double(mValDouble);
			break;
		case 1:
			result = new Long(mValLong);
			break;
		case 5:
			result = new Boolean(mValBoolean);
			break;
		case 3:
			result = mValString;
			break;
		case 7:
			result = mValBytes;
			break;
		case 6:
			if (mValObject == null) {
				result = defaultValue;
			} else {
				if (byVal) {
					if (mValObject instanceof IBCloneable) {
						result = ((IBCloneable) mValObject).clone(true);
					} else {
						result = mValObject;
					}
				} else {
					result = mValObject;
				}

			}
			break;
		default:
			result = defaultValue;
			break;
		}
		// Catches a null string, date or bytes field and returns defaultValue instead.
		if (result == null)
			result = defaultValue;

		return result;
	}

	/**
	 * Any code at or below zero counts as null, including type 0 from the no-argument constructor.
	 */
	@Override
	public boolean isNull() {
		if (mType <= 0)
			return true;
		else
			return false;
	}

	@Override
	public Object clone() {
		return clone(BYVAL_DEFAULT);
	}

	/**
	 * Rebuilds the variant through the constructor that matches the signed code, so null-ness
	 * carries over. byVal controls copying only for dates, bytes and objects.
	 */
	@Override
	public Object clone(boolean byVal) {
		switch (mType) {
		case -3:
		case 3:
			return new IBImmutableVariant(mValString);
		case -1:
			return new IBImmutableVariant(mValLong, true);
		case 1:
			return new IBImmutableVariant(mValLong);
		case -2:
			return new IBImmutableVariant(mValDouble, true);
		case 2:
			return new IBImmutableVariant(mValDouble);
		case -5:
			return new IBImmutableVariant(mValBoolean, true);
		case 5:
			return new IBImmutableVariant(mValBoolean);
		case -4:
		case 4:
			return new IBImmutableVariant(mValDateTime, byVal);
		case -7:
		case 7:
			return new IBImmutableVariant(mValBytes, byVal);
		case -6:
			return new IBImmutableVariant((Object) null);
		case 6:
			if (mValObject == null) {
				return new IBImmutableVariant((Object) null);
			} else {
				if (byVal) {
					if (mValObject instanceof IBCloneable) {
						return new IBImmutableVariant(((IBCloneable) mValObject).clone(byVal));
					} else {
						// A non-null object that cannot be cloned makes a by-value clone throw
						// rather than share the instance.
						throw new IBRTException(-8, mValObject);
					}
				} else {
					return new IBImmutableVariant(mValObject);
				}
			}
		// Type 0, and any code not listed above, yields a fresh no-type variant through the copy
		// constructor's null branch.
		case 0:
		default:
			// default new Variant of TYPE_NONE
			return new IBImmutableVariant((IBImmutableVariant) null);
		}
	}

	/**
	 * A null argument, a non-IBImmutableVariant, or a variant whose getType differs is ranked
	 * below this one by returning 1.
	 */
	@Override
	public int compareTo(Object o) {
		IBImmutableVariant var = checkInputCompareTo(o);
		if (var == null)
			return 1;
		return compareTo(var);
	}

	/**
	 * Null variants sort first, and two nulls compare as 0. The branch is picked by this variant's
	 * type only, and the other variant is converted to match. Strings compare case-insensitively.
	 * Byte arrays, and objects that do not both wrap IBImmutableVariant, compare as 0.
	 */
	public int compareTo(IBImmutableVariant other) {
		int result = 0;
		if (other == null || other.isNull())
			result = this.isNull() ? 0 : 1;
		else if (this.isNull())
			result = -1;
		else {
			if (this.isString())
				result = toString().compareToIgnoreCase(other.toString());
			else if (this.isLong())
				result = new Long(toLong()).compareTo(new Long(other.toLong()));
			else if (this.isDouble())
				result = new Double(toDouble()).compareTo(new Double(other.toDouble()));
			else if (this.isDateTime())
				result = this.toDateTime().compareTo(other.toDateTime());
			else if (this.isBoolean()) {
				// Orders false before true: false versus true gives -1.
				if (toBoolean() == other.toBoolean())
					result = 0;
				else if (!toBoolean() && other.toBoolean())
					result = -1;
				else if (toBoolean() && !other.toBoolean())
					result = 1;
			} else if (this.isObject() && toObject() instanceof IBImmutableVariant
					&& other.toObject() instanceof IBImmutableVariant)
				return ((IBImmutableVariant) toObject()).compareTo((IBImmutableVariant) other
						.toObject());
		}
		return result;
	}

	// only a variant of the same type can be compared
	private IBImmutableVariant checkInputCompareTo(Object o) {
		// Only an IBImmutableVariant whose getType matches is returned. The sign is ignored, so a
		// null string and a non-null string both pass.
		IBImmutableVariant var = null;

		if (o == null)
			var = null;
		else if (!(o instanceof IBImmutableVariant))
			var = null;
		else {
			var = (IBImmutableVariant) o;
			if (getType() != var.getType())
				var = null;
		}
		return var;
	}

	@Override
	public boolean isNumeric() {
		return (getType() == 1 || getType() == 2);
	}

	@Override
	public boolean isString() {
		return (getType() == 3);
	}

	@Override
	public boolean isDouble() {
		return (getType() == 2);
	}

	@Override
	public boolean isLong() {
		return (getType() == 1);
	}

	@Override
	public boolean isBytes() {
		return (getType() == 7);
	}

	@Override
	public boolean isDateTime() {
		return (getType() == 4);
	}

	@Override
	public boolean isBoolean() {
		return (getType() == 5);
	}

	@Override
	public boolean isObject() {
		return (getType() == 6);
	}

	@Override
	public boolean isOfType(int type) {
		// Compares against the unsigned code, so a null value matches its own kind.
		return (getType() == type);
	}

	/**
	 * Compares getType and then only that kind's field, so null-ness is ignored. A null long and a
	 * long 0 are equal, because both store 0. Doubles use ==, so NaN never equals itself and 0.0
	 * equals -0.0. Type 0 has no case and leaves res true.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IBImmutableVariant other = (IBImmutableVariant) obj;
		boolean res = true;
		if (getType() != other.getType()) {
			res = false;
		} else {
			switch (getType()) {
			case 5:
				res = (mValBoolean == other.mValBoolean);
				break;
			case 7:
				res = Arrays.equals(mValBytes, other.mValBytes);
				break;
			case 4:
				res = (mValDateTime == null ? other.mValDateTime == null : mValDateTime.equals(other.mValDateTime));
				break;
			case 2:
				res = (mValDouble == other.mValDouble);
				break;
			case 1:
				res = (mValLong == other.mValLong);
				break;
			case 6:
				res = (mValObject == null ? other.mValObject == null : mValObject.equals(other.mValObject));
				break;
			case 3:
				res = (mValString == null ? other.mValString == null : mValString.equals(other.mValString));
				break;
			}
		}

		return res;

	}

	/**
	 * Mixes the unsigned type with a hash of that kind's field, and ignores null-ness to match
	 * equals. Numbers are cast to int first, so 2.3 and 2.7 share a hash. For a long 2: 0x11 ^ 1 =
	 * 16, 39 * 2 = 78, and 16 ^ 78 = 94.
	 */
	@Override
	public int hashCode() {
		int type = getType();
		int ret = 0x11 ^ type;
		switch (type) {
		case 5:
			ret ^= ((mValBoolean) ? 31 : 37);
			break;
		case 7:
			ret ^= (mValBytes != null ? Arrays.hashCode(mValBytes) : 41);
			break;
		case 4:
			ret ^= (mValDateTime != null ? mValDateTime.hashCode() : 41);
			break;
		case 2:
			ret ^= 39 * (int) mValDouble;
			break;
		case 1:
			ret ^= 39 * (int) mValLong;
			break;
		case 6:
			ret ^= (mValObject != null ? mValObject.hashCode() : 41);
			break;
		case 3:
			ret ^= (mValString != null ? mValString.hashCode() : 41);
			break;
		}
		return ret;
	}
}
