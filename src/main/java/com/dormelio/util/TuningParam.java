package com.dormelio.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Abstract base class and factory for all tuning parameters. Generally you
 * should use @link{TuningParam#get(String name)} to retrieve a tuning
 * parameter by name.
 */
public class TuningParam
{
	/** Role of current process is unknown */
	public static final int ROLE_UNKNOWN = 0;

	/** Role of current process running as Client */
	public static final int ROLE_CLIENT = 1;

	/** Role of current process running as peer */
	public static final int ROLE_PEER = 2;

	/** Role of current process running as dedicated server */
	public static final int ROLE_SERVER = 3;

	/** Number of roles */
	private static final int N_ROLES = 4;

	/** Set of prefixes to try when searching for Tuning parameters */
	private static HashSet prefixes = new HashSet();

	/** Cache of previous lookups */
	private static HashMap cache = new HashMap();

	/** Current role */
	protected static int currentRole = ROLE_UNKNOWN;

	/** Name of this tuning parameter */
	protected String name;

	/** Current value of this tuning parameter */
	protected String value;

	/** Have we had a value set on this tuning parameter? */
	protected boolean isSet = false;

	/** Default values for the getters */
	protected String[] defaults = new String[N_ROLES];
	/**
	 * All three arrays are indexed by role, 0..N_ROLES-1. setDefaults writes them together, so
	 * every getter sees the same default whichever form a subclass reads.
	 */
	protected int[] intDefaults = new int[N_ROLES];
	protected boolean[] boolDefaults = new boolean[N_ROLES];

	/** Base class can only be constructed internally */
	protected TuningParam(String nm)
	{
		name = nm;
	}

	/**
	 * Retrieve the name of this tuning parameter
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Retrieve the current value of this tuning parameter as a character string
	 */
	public String getValue()
	{
		// Until a value is set, the answer comes from the current role's default. A later setRole
		// call therefore changes what unset parameters report.
		return (isSet? value : getDefault());
	}

	/**
	 * Retrieve the current value of this tuning parameter as an int value
	 * (not valid on all subclasses). The default implementation throws
	 * and UnsupportedOperationException, but can be overridden by subclasses.
	 * 
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public int getIntValue()
	{
		throw new UnsupportedOperationException(
			"getIntValue not supported for " + getClass().getName());
	}

	/**
	 * Retrieve the current value of this tuning parameter as a boolean value
	 * (not valid on all subclasses). The default implementation throws
	 * and UnsupportedOperationException, but can be overridden by subclasses.
	 * 
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public boolean getBooleanValue()
	{
		throw new UnsupportedOperationException(
			"getBooleanValue not supported for " + getClass().getName());
	}

	/**
	 * Set the value of this tuning parameter from a String, mark it as having
	 * been set. Subclasses that support other types can either convert the
	 * string to the appropriate type, or throw and UnsupportedOperationException
	 * 
	 * @param s new value for the tuning parameter
	 * 
	 * @exceptions IllegalArgumentException s could not be converted to the
	 * type of this tuning parameter
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public void setValue(String s)
	{
		value = s;
		isSet = true;
	}

	/**
	 * Set the value of this tuning parameter from an integer.
	 * The default implementation throws an UnsupportedOperationException
	 * unless overriden in subclasses.
	 * 
	 * @param i new value for the tuning parameter
	 *
	 * @exceptions IllegalArgumentException i could not be converted to the
	 * type of this tuning parameter or was out of range
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public void setValue(int i)
	{
		throw new UnsupportedOperationException("setValue(int)" +
			" not supported for " + getClass().getName());
	}

	/**
	 * Set the value of this tuning parameter from an boolean.
	 * The default implementation throws an UnsupportedOperationException
	 * unless overriden in subclasses.
	 *
	 * @param b new value for the tuning parameter
	 *
	 * @exceptions IllegalArgumentException b could not be converted to a valid
	 * type for this tuning parameter
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public void setValue(boolean b)
	{
		throw new UnsupportedOperationException("setValue(boolean)" +
			" not supported for " + getClass().getName());
	}

	/**
	 * Set the default value of this tuning parameter from a String.
	 * This is overridden in most subclasses, but the default implementation
	 * is provided here for those few cases where it is useful. Subclasses
	 * that do provide an implementation generally use the setDefaults
	 * utility method in this class.
	 * 
	 * @param s new default value for the tuning parameter
	 * 
	 * @exceptions IllegalArgumentException s could not be converted to the
	 * type of this tuning parameter
	 */
	public void setDefault(String s)
	{
		// Applies the string to every role. The int and boolean defaults become 0 and false.
		setDefaults(s, 0, false);
	}

	/**
	 * Set the default value of this tuning parameter from an int value.
	 * The default implementation throws an UnsupportedOperationException
	 * unless overriden in subclasses.
	 * 
	 * @param i new value for the tuning parameter
	 *
	 * @exceptions IllegalArgumentException i could not be converted to the
	 * type of this tuning parameter or was out of range
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public void setDefault(int i)
	{
		throw new UnsupportedOperationException("setDefault(int)" +
			" not supported for " + getClass().getName());
	}

	/**
	 * Set the default value of this tuning parameter from an boolean.
	 * The default implementation throws an UnsupportedOperationException
	 * unless overriden in subclasses.
	 *
	 * @param b new value for the tuning parameter
	 *
	 * @exceptions IllegalArgumentException b could not be converted to a valid
	 * type for this tuning parameter
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public void setDefault(boolean b)
	{
		throw new UnsupportedOperationException("setDefault(boolean)" +
			" not supported for " + getClass().getName());
	}

	/**
	 * Set the default value of this tuning parameter from a String for
	 * a specific role. This is overridden in most subclasses, but the
	 * default implementation is provided by the base class for those few
	 * cases where it is useful. Subclasses that do provide an
	 * implementation generally use the setDefaults method in this class.
	 * 
	 * @param role one of the constants ROLE_XXX in this class
	 * @param s new default value for the tuning parameter
	 * 
	 * @exceptions IllegalArgumentException s could not be converted to the
	 * type of this tuning parameter
	 */
	public void setDefault(int role, String s)
	{
		setDefaults(role, s, 0, false);
	}

	/**
	 * Set the default value of this tuning parameter from an int value
	 * for a specific role. The default implementation throws an
	 * UnsupportedOperationException unless overriden in subclasses.
	 * 
	 * @param role one of the constants ROLE_XXX in this class
	 * @param i new value for the tuning parameter
	 *
	 * @exceptions IllegalArgumentException i could not be converted to the
	 * type of this tuning parameter or was out of range
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public void setDefault(int role, int i)
	{
		throw new UnsupportedOperationException("setDefault(role,int)" +
			" not supported for " + getClass().getName());
	}

	/**
	 * Set the default value of this tuning parameter from an boolean
	 * for a specific role. The default implementation throws
	 * an UnsupportedOperationException unless overriden in subclasses.
	 *
	 * @param role one of the constants ROLE_XXX in this class
	 * @param b new value for the tuning parameter
	 *
	 * @exceptions IllegalArgumentException b could not be converted to a valid
	 * type for this tuning parameter
	 * @exception UnsupportedOperationException not valid for all subclasses
	 */
	public void setDefault(int role, boolean b)
	{
		throw new UnsupportedOperationException("setDefault(role,boolean)" +
			" not supported for " + getClass().getName());
	}

	/**
	 * Maintain the appropriate default value as a String for subclasses.
	 * This should only be used with the base class.
	 */
	protected String getDefault()
	{
		// currentRole is used as an index directly. setRole keeps it within 0..N_ROLES-1.
		return defaults[currentRole];
	}

	/**
	 * Maintain the appropriate default value as an integer for subclasses.
	 * This should only be used with subclasses that support integers.
	 */
	protected int getIntDefault()
	{
		return intDefaults[currentRole];
	}

	/**
	 * Maintain the appropriate default value as a boolean for subclasses.
	 * This should only be used with subclasses that support booleans.
	 */
	protected boolean getBooleanDefault()
	{
		return boolDefaults[currentRole];
	}

	/**
	 * Utility to set fields to be used as default values by the getters.
	 * Ensures that all default fields are set consistently. This should be
	 * used rather than setting the default arrays directly.
	 * 
	 * @param sv value for the string default
	 * @param iv value for the int default
	 * @param bv value for the boolean default
	 */
	protected void setDefaults(String sv, int iv, boolean bv)
	{
		// defaults.length equals N_ROLES, so this overwrites every role and discards any earlier
		// per-role default.
		for (int i = 0; i < defaults.length; i++)
		{
			defaults[i] = sv;
			intDefaults[i] = iv;
			boolDefaults[i] = bv;
		}
	}

	/**
	 * Utility to set fields to be used as default values by the getters.
	 * Ensures that all default fields are set consistently. This should be
	 * used rather than setting the default arrays directly.
	 * 
	 * @param role role to set defaults for 
	 * @param sv value for the string default
	 * @param iv value for the int default
	 * @param bv value for the boolean default
	 */
	protected void setDefaults(int role, String sv, int iv, boolean bv)
	{
		// For a bad role the first store already fails, so none of the three arrays changes. The
		// array exception is turned into IllegalArgumentException.
		try
		{
			defaults[role] = sv;
			intDefaults[role] = iv;
			boolDefaults[role] = bv;
		}
		catch (ArrayIndexOutOfBoundsException oobx)
		{
			throw new IllegalArgumentException("Invalid Tuning parameter role " +
				role + " in call to setDefault");
		}
	}

	/**
	 * Subclass for enumerated valued tuning parameter.
	 */
	public static class EnumTuningParam extends TuningParam
	{
		/** List of valid values */
		String[] valid;

		/**
		 * Cached value of tuning parameter in int form
		 * Only valid if isSet is true
		 */
		int intValue;

		/**
		 * Constructor requries a default and a list of valid values
		 */
		public EnumTuningParam(String nm, String dft, String[] set)
		{
			super(nm);
			valid = new String[set.length];
			// The copy keeps later changes to the caller's array from altering the valid set. It
			// must happen before setDefault, which checks against valid.
			System.arraycopy(set, 0, valid, 0, set.length);
			setDefault(dft);
		}

		/**
		 * Retrieve a tuning parameter's value as an int (if valid)
		 * 
		 * @return integer index of the tuning parameter's value in the
		 * validValues array.
		 */
		public int getIntValue()
		{
			// The int form is the index of the value in valid.
			return (isSet? intValue : getIntDefault());
		}

		/**
		 * Set the value of a tuning parameters value from a String
		 * (if valid)
		 * 
		 * @exceptions IllegalArgumentException value not in validValues list
		 * 
		 * @see setValue(int)
		 */
		public void setValue(String v)
		{
			// Validation runs before anything is stored, so a rejected string throws and leaves
			// the previous value and isSet unchanged.
			intValue = checkValue(v);
			super.setValue(v);
		}

		/**
		 * Set the value of a tuning parameters value from an int (if valid)
		 * 
		 * @exceptions IllegalArgumentException value not in validValues list
		 * 
		 * @see setValue(String)
		 */
		public void setValue(int iv)
		{
			// Checked first for the same reason. Both negative and too-large indexes are rejected.
			String v = checkValue(iv);
			intValue = iv;
			super.setValue(v);
		}

		/**
		 * Set the default value for tuning parameter (if valid)
		 * 
		 * @exceptions IllegalArgumentException value not in validValues list
		 * @see EnumTuningParam#setDefault(int)
		 */
		public void setDefault(String v)
		{
			int iv = checkValue(v);
			// Enumerations have no boolean form, so false is stored.
			setDefaults(v, iv, false);
		}

		/**
		 * Set the default value for tuning parameter (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid index (out of range)
		 * @see EnumTuningParam#setDefault(String)
		 */
		public void setDefault(int iv)
		{
			String v = checkValue(iv);
			setDefaults(v, iv, false);
		}

		/**
		 * Set the default value for tuning parameter (if valid)
		 * 
		 * @exceptions IllegalArgumentException value not in validValues list
		 * @see EnumTuningParam#setDefault(int, int)
		 */
		public void setDefault(int role, String v)
		{
			int iv = checkValue(v);
			setDefaults(role, v, iv, false);
		}

		/**
		 * Set the default value for tuning parameter (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid index (out of range)
		 * @see EnumTuningParam#setDefault(int, String)
		 */
		public void setDefault(int role, int iv)
		{
			String v = checkValue(iv);
			setDefaults(role, v, iv, false);
		}

		/**
		 * Check that the specified value is in the range of valid values
		 * for this tuning parameter. String values in valid are an
		 * indication of this, integer values are an index into the array.
		 * 
		 * @param i integer value to validate
		 * 
		 * @return string value at the specified integer index of valid values
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see EnumTuningParam.checkValue(String v)
		 */
		protected String checkValue(int i)
		{
			try
			{
				// A negative or too-large index both raise the array exception. It becomes an
				// IllegalArgumentException giving the range, e.g. "(0..2)" for three values.
				String v = valid[i];
				return v;
			}
			catch (ArrayIndexOutOfBoundsException oobx)
			{}

			throw new IllegalArgumentException("Value '" + i +
				"' for tuning parameter " + getName() + " is out of range (0.." +
				(valid.length-1) + ")");
		}

		/**
		 * Check that the specified value is in the set of valid values
		 * for this tuning parameter. 
		 * 
		 * @param v value to validate
		 * 
		 * @return integer index of v into valid values
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see EnumTuningParam.checkValue(int i)
		 */
		protected int checkValue(String v)
		{
			for (int i = 0; i < valid.length; i++)
			{
				// The match is exact and case-sensitive. If valid holds duplicates, the lowest
				// index wins. A null v throws NullPointerException.
				if (v.equals(valid[i]))
				{
					return i;
				}
			}
			// Builds the list of choices for the message, e.g. {"a","b"} gives "[a,b]".
			StringBuffer list = new StringBuffer();
			char sep = '[';
			for (int i = 0; i < valid.length; i++)
			{
				list.append(sep);
				list.append(valid[i]);
				sep = ',';
			}
			list.append(']');
			throw new IllegalArgumentException("Invalid value '" + v +
				"' for tuning parameter " + getName() + " " + list);
		}

		void read(String v)
		{
			// Goes through setValue, so the same validation applies.
			setValue(v);
		}
	}

	/**
	 * Subclass for integer range tuning parameter
	 */
	public static class IntTuningParam extends TuningParam
	{
		/**
		 * Hides the base class field; the string form of the value is
		 * kept in the base class.
		 */
		private String value;
		private int intValue;

		private int minimum;
		private int maximum;
		
		public IntTuningParam(String nm, int dft, int min, int max)
		{
			super(nm);
			// Bounds are stored before any checkValue call uses them. The constructor default goes
			// straight to setDefaults and does not pass through checkValue.
			minimum = min;
			maximum = max;
			setDefaults(Integer.toString(dft), dft, false);
		}

		public int getIntValue()
		{
			return (isSet? intValue : getIntDefault());
		}

		/**
		 * Set our current value from a string value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setValue(int i)
		 */
		public void setValue(String v)
		{
			// The parse and range check happen before anything is stored, so a rejected string
			// leaves the old value in place.
			intValue = checkValue(v);
			super.setValue(v);
		}

		/**
		 * Set our current value from an int value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setValue(String v)
		 */
		public void setValue(int iv)
		{
			String v = checkValue(iv);
			intValue = iv;
			super.setValue(v);
		}

		/**
		 * Set our default value from a string value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setDefault(int i)
		 */
		public void setDefault(String v)
		{
			int iv = checkValue(v);
			// The string default is stored exactly as given, while the int is parsed after
			// trimming. For example, " 42 " gives getValue " 42 " and getIntValue 42 while unset.
			setDefaults(v, iv, false);
		}

		/**
		 * Set out default value from an int value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setDefault(String v)
		 */
		public void setDefault(int iv)
		{
			String v = checkValue(iv);
			setDefaults(v, iv, false);
		}

		/**
		 * Set the default value for this tuning parameter for a
		 * specific role from a string value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setDefault(int role, int i)
		 */
		public void setDefault(int role, String v)
		{
			int iv = checkValue(v);
			setDefaults(role, v, iv, false);
		}

		/**
		 * Set the default value for this tuning parameter for a
		 * specific role from an int value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setDefault(int role, String v);
		 */
		public void setDefault(int role, int iv)
		{
			String v = checkValue(iv);
			setDefaults(role, v, iv, false);
		}

		/**
		 * Check that a numeric value is within our expected range
		 * 
		 * @throws IllegalArgumentException outside the allowed range
		 */
		protected String checkValue(int iv)
		{
			// Both bounds are inclusive. With min 1 and max 10, both 1 and 10 pass and 11 throws.
			if (iv >= minimum && iv <= maximum)
			{
				return Integer.toString(iv);
			}
			throw new IllegalArgumentException("Value " + iv +
				" is out of range for tuning parameter " + getName() + " (" 
				+ minimum + ".." + maximum + ")");
		}

		/**
		 * Check that a string value can be converted into a numeric from our
		 * expected range.
		 * 
		 * @throws IllegalArgumentException number format error or
		 * outside the allowed range
		 */
		private int checkValue(String v)
		{
			int i;
			try
			{
				// Surrounding whitespace is allowed. A null v throws NullPointerException, which
				// is not converted here.
				i = Integer.parseInt(v.trim());
			}
			catch (NumberFormatException nfx)
			{
				throw new IllegalArgumentException("Value " + v +
					" could not be converted to an integer value " +
					"for tuning parameter " + getName());
			}
			// Called only for its range check, which throws. The returned string is not needed.
			checkValue(i);
			return i;
		}
	}

	/**
	 * Subclass for int tuning parameters that can be set once only
	 */
	public static class ConstIntTuningParam extends IntTuningParam
	{
		/**
		 * Set true after our value has been set. Once true, further
		 * calls to setValue (either with a string or integer
		 * representation) will be ignored. This of course includes reads.
		 */
		boolean setOnce = false;

		public ConstIntTuningParam(String nm, int dft, int min, int max)
		{
			super(nm, dft, min, max);
		}

		/**
		 * Only allow one set of our value. Extra calls will be ignored
		 */
		public void setValue(String v)
		{
			// setOnce is raised only after super.setValue returns, so a rejected value throws and
			// the parameter can still be set. After one success every later call is silently
			// ignored, including calls from TuningParamReader. Defaults stay changeable.
			if (setOnce)
			{
				return; // ignore this call
			}
			super.setValue(v);
			setOnce = true;
		}

		/**
		 * Only allow one set of our value. Extra calls will be ignored
		 */
		public void setValue(int iv)
		{
			if (setOnce)
			{
				return; // ignore this call
			}
			super.setValue(iv);
			setOnce = true;
		}
	}

	/**
	 * Subclass for boolean tuning parameter
	 */
	public static class BoolTuningParam extends TuningParam
	{
		/**
		 * Hides the base class field; the string form of the value is
		 * kept in the base class.
		 */
		private String value;
		private boolean boolValue;

		public BoolTuningParam(String nm, boolean dft)
		{
			super(nm);
			// Booleans have no int form, so the int default is 0.
			setDefaults(dft ? "true" : "false", 0, dft);
		}

		public boolean getBooleanValue()
		{
			return (isSet? boolValue : getBooleanDefault());
		}

		/**
		 * Set our value from a String value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setValue(boolean)
		 */
		public void setValue(String v)
		{
			// Any letter case is accepted, but the caller's spelling is kept as the string form.
			// For example, "TRUE" gives getValue "TRUE" and getBooleanValue true.
			boolValue = checkValue(v);
			super.setValue(v);
		}

		/**
		 * Set our value from a boolean value
		 * 
		 * @see #setValue(String)
		 */
		public void setBooleanValue(boolean v)
		{
			// This has a different name from setValue(boolean), so it does not override it.
			// setValue(boolean) on this class is overridden below and delegates here.
			boolValue = v;
			super.setValue(v ? "true" : "false");
		}

		/**
		 * Set our value from a boolean value
		 * 
		 * @see #setBooleanValue(boolean)
		 */
		public void setValue(boolean b)
		{
			setBooleanValue(b);
		}

		/**
		 * Set our default value from a String value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setDefault(boolean)
		 */
		public void setDefault(String v)
		{
			boolean bv = checkValue(v);
			setDefaults(v, 0, bv);
		}

		/**
		 * Set our default value from a boolean value
		 * 
		 * @see #setDefault(String)
		 */
		public void setDefault(boolean bv)
		{
			setDefaults(bv ? "true" : "false", 0, bv);
		}

		/**
		 * Set the default value for this tuning parameter for a
		 * specific role from a string value (if valid)
		 * 
		 * @exceptions IllegalArgumentException invalid value
		 * 
		 * @see #setDefault(int role, boolean b)
		 */
		public void setDefault(int role, String v)
		{
			boolean bv = checkValue(v);
			setDefaults(role, v, 0, bv);
		}

		/**
		 * Set the default value for this tuning parameter for a
		 * specific role from a boolean value
		 * 
		 * @see #setDefault(int role, String v);
		 */
		public void setDefault(int role, boolean bv)
		{
			setDefaults(role, bv ? "true" : "false", 0, bv);
		}

		/**
		 * Check that a string value can be converted into a boolean value.
		 * Valid values are 'true' or 'false', case-insensitive.
		 * 
		 * @return boolean representation of v
		 * 
		 * @throws IllegalArgumentException number format error or
		 * outside the allowed range
		 */
		protected boolean checkValue(String v)
		{
			// A null v throws NullPointerException.
			if (v.equalsIgnoreCase("true"))
			{
				return true;
			}
			if (v.equalsIgnoreCase("false"))
			{
				return false;
			}
			throw new IllegalArgumentException("Invalid value '" + v +
				"' for tuning parameter " + getName() + " (true/false)");
		}
	}

	/** Add a prefix to the set of prefixs to be searched by get. */
	public static void addSearchPrefix(String prefix)
	{
		// prefixes is a HashSet, so adding the same prefix twice has no effect. The search order
		// is not defined, so if several prefixes resolve a name, which one wins is unspecified.
		prefixes.add(prefix);
	}

	/** Remove a prefix from the set of prefixs to be searched by get */
	public static void removeSearchPrefix(String prefix)
	{
		// Names already cached from this prefix stay cached.
		prefixes.remove(prefix);
	}

	/** Define the role of the current process */
	public static void setRole(int newRole)
	{
		// Valid roles are 0..3, matching the ROLE_ constants.
		if (newRole < 0 || newRole >= N_ROLES)
		{
			throw new IllegalArgumentException("Specified role is out of range" +
				" (0.." + N_ROLES + ')');
		}
		currentRole = newRole;
	}

	/**
	 * Find a tuning parameter with the specified name. Each prefix added
	 * by addSearchPrefix is searched in turn. No wildcards or regular
	 * expressions are used, the names must match exactly.
	 * 
	 * <p>
	 * The tuning parameter name is split at its last dot into packageName
	 * and varName. If there is no such split, varName is the entire name
	 * and the class searched is prefix + ".Tuning". Otherwise:
	 * 
	 * tuningClassName = prefix + "." + packageName + "." + LastPart + "Tuning";
	 * 
	 * where LastPart is the last component of packageName with its first
	 * letter in upper case. varName must then name a public field of
	 * that class.
	 * 
	 * <p>
	 * Note that once a successful match has been made, the resolved name is
	 * cached so later lookups will not have to be repeaded.
	 * 
	 * @return TuningParam subclass corresponding to named tuning parameter.
	 * @exception UnknownTuningParamException no tuning parameter by that name
	 * can be found.
	 */
	public static TuningParam get(String nm) throws UnknownTuningParamException
	{
		// Try to find a cached entry for this name
		if (cache.containsKey(nm))
		{
			// A hit returns the same instance each time, and the prefix set is not consulted again
			// for this name.
			return (TuningParam) cache.get(nm);
		}

		String pkg = null;
		String var = null;

		// Look for a package and varname
		// If we can't split this into a package.var combination,
		// there is no package and varName is the entire nm name.
		int dot = nm.lastIndexOf('.');
		// A dot at index 0 does not count as a split. Example: "net.timeout" gives pkg "net", var
		// "timeout" and suffix ".net.NetTuning".
		if (dot > 0)
		{
			pkg = nm.substring(0, dot);
			var = nm.substring(dot+1);
		}
		else
		{
			var = nm;
		}

		String suffix = tuningFileName(pkg);

		Iterator i = prefixes.iterator();
		while (i.hasNext())
		{
			// The suffix starts with a dot, so prefixes are given without a trailing dot. For
			// example, "a.b" becomes "a.b.net.NetTuning".
			String fqName = ((String) i.next()) + suffix;
			try
			{
				Class cls = Class.forName(fqName);
				Field f = cls.getField(var);
				// The field must be public and static and hold a TuningParam. A field of another
				// type is skipped through the ClassCastException handler.
				TuningParam p = (TuningParam) f.get(null);
				// Only successful lookups are cached, so an unknown name repeats the reflective
				// search on every call.
				cache.put(nm, p);
				return p;
			}
			catch (ClassNotFoundException cnfx)
			{}
			catch (NoSuchFieldException nsfx)
			{}
			catch (IllegalAccessException iax)
			{}
			catch (ClassCastException ccx)
			{}
		}
		// Also reached when no prefix has been added.
		throw new UnknownTuningParamException("Unknown tuning parameter: '" +
			nm + "'");
	}

	/** Class name suffix for tuning parameters in the given package */
	private static String tuningFileName(String pkgNm)
	{
		if (pkgNm == null)
		{
			return ".Tuning";
		}

		// pick out rightmost component of package for class prefix
		// (for example, com.dormelio.jinx becomes 'Jinx')
		String fName;
		int dot = pkgNm.lastIndexOf('.');
		if (dot > 0)
		{
			fName = pkgNm.substring(dot+1);
		}
		else
		{
			fName = pkgNm;
		}
		// Only the first letter of the last package component is upper-cased. For example,
		// "net.io" gives ".net.io.IoTuning".
		fName = fName.substring(0,1).toUpperCase() + fName.substring(1);
		return "." + pkgNm + '.' + fName + "Tuning";
	}
}
