package com.dormelio.gui;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class provides common management of application hot-keys. The {@link
 * com.dormelio.platform.Platform Platform} class is used to create and manage
 * the platform specific hot-key registrations and activations. The {@link
 * com.dormelio.util.Preferences Preferences} class is used to store
 * current hot-key definitions and to receive change notifications.
 */
public class HotKeyMgr
{
	/**
	* Internal class encapsulating managed hot-key information.
	*/
	private class KeyInfo {
		/**
		* The unique (within this hot-key manager instance) name for
		* the hot-key (used as the name of the corresponding
		* preference setting).
		*/
		public String name;

		/**
		* The short description of the hot-key usage intended to be 
		* presented in hot-key configuration dialogs.
		*/
		public String desc;

		/**
		* The platform hot-key being managed.
		*/
		public ManagedHotKey hotKey;

		/**
		* Creates a hot-key information record.
		*/
		public KeyInfo(String name, String desc, ManagedHotKey hotKey) {
			this.name = name;
			this.desc = desc;
			this.hotKey = hotKey;
		}
	}

	/**
	* Separator character used in the serialized representation.
	*/
	private static final char SEPARATOR = '|';

	/**
	* The preferences database being used by this hot-key manager.
	*/
	private Preferences preferences = null;

	/**
	* Collection of hot-key change listeners registered on the preferences.
	*/
	private ArrayList preferenceListeners = new ArrayList();
	
	/**
	* Map containing hot-key information. Keys are strings naming hot-keys,
	* values are instances of the {@link KeyInfo} class.
	*/
	private HashMap keyMap = new HashMap();

	/**
	* Sets the property store to be used by this hot-key manager. This method
	* must be called prior to registering any managed keys (via {@link 
	* #register register()}.
	* 
	*/
	public void setPropertyStore(Preferences preferences)
	{
		// Keys registered before this call are neither loaded from nor stored in preferences, and
		// get no change listener.
		this.preferences = preferences;
	}


	/**
	* Registers a managed hot-key with the manager.
	* <p>
	* @param name	a unique (within this hot-key manager instance)
	* name for the hot-key (used as the name of the corresponding
	* preference setting)
	* @param desc	a short description of the hot-key usage intended
	* to be presented in hot-key configuration dialogs
	* @param run	the Runnable to be run when the hot-key is triggered
	* @param dftKey	the default keycode value
	* @param dftMod	the default modifiers value
	* @return	the registered hot-key
	* 
	*/
	public ManagedHotKey register(String name, String desc, Runnable run,
					  int dftKey, int dftMod)
	{
		int key = dftKey;
		int mod = dftMod;

		String prop = null;

		// Insure a unique hot-key name
		//
		if (keyMap.containsKey(name))
			throw new IllegalArgumentException(
				"Duplicate hot-key name '" + name + "'");

		// Lookup current hot-key settings
		//
		if (preferences != null)
			prop = preferences.getSetting(name);

		// Extract keycode and modifiers
		//
		if (prop != null) {
			try {
				// Both parts are decoded before either is assigned, so a setting with one bad half
				// leaves both key and modifiers at their defaults.
				int tKey = decodePropKey(prop);
				int tMod = decodePropMod(prop);

				key = tKey;
				mod = tMod;
			} catch (NumberFormatException ignore) {}
		}

		ManagedHotKey k = new ManagedHotKey(key, mod, run);
		k.setDefaultKeyCode(dftKey);
		k.setDefaultModifiers(dftMod);

		keyMap.put(name, new KeyInfo(name, desc, k));

		// The stored value is rewritten in encodeProp form. The listener is added only afterwards,
		// so this write does not reach changeKey.
		if (preferences != null) {
			
			// Add a setting with the current hot-key settings and create
			//  a setting change listener to handle preference changes
			//
			preferences.setSetting(name, encodeProp(key, mod));
			java.beans.PropertyChangeListener l = 
				new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent e) {
						String	name = e.getPropertyName();
						String	prop = preferences.getSetting(name);
						long	hotKey = parseHotKey(prop);
						int	key = deserializeHotKeyCode(hotKey);
						int	mod = deserializeHotKeyModifiers(hotKey);
						
						changeKey(name, key, mod);
					}
				};
		
			preferenceListeners.add(l);
			
			preferences.addSettingChangeListener(name, l);
		}

		return k;
	}

	/**
	* Retrieves the managed hot-key object for a hotkey name. 
	*/
	public ManagedHotKey lookup(String name)
	{
		// name must be registered. For an unknown name keyMap.get returns null, and the
		// dereference throws NullPointerException.
		return((ManagedHotKey)((KeyInfo)keyMap.get(name)).hotKey);
	}

	/**
	* Retrieves an array of currently managed hot-key names appropriate
	* for presentation in sorted order.
	*/
	public String[] getKeyNames()
	{
		Set set = keyMap.entrySet();
		Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[0]);
		
		// The sort is by description, not name, so descriptions must be non-null. HashMap
		// iteration makes the order of equal descriptions unspecified.
		Arrays.sort(entries, new Comparator() {
			public int compare(Object lhs, Object rhs) {
				KeyInfo le = (KeyInfo)((Map.Entry)lhs).getValue();
				KeyInfo re = (KeyInfo)((Map.Entry)rhs).getValue();
				return(le.desc.compareTo(re.desc));
			}
		});

		String names[] = new String[entries.length];

		for (int i = 0; i < entries.length; i++)
			names[i] = ((KeyInfo)entries[i].getValue()).name;

		return(names);
	}

	/**
	* Performs minimal cleanup of managed hot-key resources.
	*/
	public void cleanup()
	{
		// Each key is disposed in its own try, so one failure is logged and the remaining keys are
		// still disposed.
		for (Iterator i = keyMap.entrySet().iterator(); i.hasNext();) {
			KeyInfo info = (KeyInfo)((Map.Entry)i.next()).getValue();

			try {
				info.hotKey.mgrDispose();
			} catch (Throwable t) {
				Debug.exception(this, "cleanup", t, true);
			}
		}

		keyMap.clear();

		if (preferences != null) {	// Remove any setting change listeners we have registered
			for (Iterator i = preferenceListeners.iterator(); i.hasNext();) {
				java.beans.PropertyChangeListener l = 
					(java.beans.PropertyChangeListener)i.next();
				
				preferences.removeSettingChangeListener(l);
			}
			
			// Once preferences is null, later registrations are neither loaded from nor stored in
			// a property store.
			preferences = null;
		}
		
		preferenceListeners.clear();
		
		// Platform shutdown runs last, after every managed key has been disposed.
		Platform.shutDownHotKeys();
	}

	/**
	* Returns the constant default long hot-key encoding for a named
	* hot-key. This returns the same encoding computed by {@link
	* #serializeHotKey serializeHotKey()}.
	* <p>
	* @param name	the unique (within this hot-key manager instance)
	* name for the hot-key.
	* @return	a default hot-key value, or -1 if the hot-key is unknown.
	* 
	*/
	public long getDefault(String name)
	{
		KeyInfo info = (KeyInfo)keyMap.get(name);
		ManagedHotKey k = (info != null) ? info.hotKey : null;
		
		if (k != null) {
			int key = k.getDefaultKeyCode();
			int mod = k.getDefaultModifiers();
			
			return(serializeHotKey(key, mod));
		}

		// -1 is also what serializeHotKey(-1, -1) returns.
		return(-1);
	}

	/**
	* Retrieves the current keycode value assigned to a given hot-key. 
	* <p>
	* @param name	the unique (within this hot-key manager instance)
	* name for the hot-key.
	* @return	the current keycode assigned to the hot-key.
	*/
	public int getKeyCode(String name)
	{
		KeyInfo info = ((KeyInfo)keyMap.get(name));
		if (info != null) return info.hotKey.getKeyCode();
		else return -1;
	}

	/**
	* Retrieves the current modifiers value assigned to a given hot-key. 
	* <p>
	* @param name	the unique (within this hot-key manager instance)
	* name for the hot-key.
	* @return	the current modifiers assigned to the hot-key.
	*/
	public int getModifiers(String name)
	{
		KeyInfo info = ((KeyInfo)keyMap.get(name));
		if (info != null) return info.hotKey.getModifiers();
		else return -1;
	}

	/**
	* Retrieves the registered description of the hot-key usage. 
	* <p>
	* @param name	the unique (within this hot-key manager instance)
	* name for the hot-key.
	* @return	the registered description for the hot-key
	*/
	public String getKeyDesc(String name)
	{
		KeyInfo info = ((KeyInfo)keyMap.get(name));
		if (info != null) return info.desc;
		else return null;
	}

	/**
	* Retrieves the displayable text description of the hot-key's key sequence. 
	* <p>
	* @param name	the unique (within this hot-key manager instance)
	* name for the hot-key.
	* @return	the text sequence of the hot-key
	*/
	public String getKeySequence(String name)
	{
		KeyInfo info = ((KeyInfo)keyMap.get(name));
		if (info != null) return info.hotKey.getKeyDesc();
		else return null;
	}

	/**
	* Determines whether a named hot-key is currently valid.
	* <p>
	* @param name	the unique (within this hot-key manager instance)
	* name for the hot-key.
	* @return	true if the hot-key is valid, false otherwise.
	*/
	public boolean isValid(String name)
	{
		KeyInfo info = ((KeyInfo)keyMap.get(name));
		if (info != null) return info.hotKey.isValid();
		else return false;
	}

	/**
	* Wrapper around ManagedHotKey.mgrChangeKey for a named hot-key.
	*/
	boolean changeKey(String name, int key, int mod)
	{
		// As with lookup, name must be registered.
		KeyInfo info = ((KeyInfo)keyMap.get(name));
		boolean result = info.hotKey.mgrChangeKey(key, mod);
		return result;
	}

	/**
	* Generates a textual property encoding a keycode and modifiers pair.
	* The encoding is essentially just a pair of hexadecimal integers
	* separated by a bar '|' character.
	* 
	*/
	private static String encodeProp(int key, int mod)
	{
		// Example: key 0x41 with modifiers 0x2 gives "41|2".
		StringBuffer buf = new StringBuffer(20);

		encodeInt(buf, key);

		buf.append(SEPARATOR);

		encodeInt(buf, mod);

		return(buf.toString());
	}

	private static void encodeInt(StringBuffer buf, int value)
	{
		boolean trim = true;
		
		// Leading zero nibbles are dropped. Example: 0x41 encodes as "41", zero as "0", and -1 as
		// "ffffffff".
		for (int i = 7; i>= 0; i--) {	// Encode 8 hexadecimal nibbles
			int digit = (value >> (4 * i)) & 0xF;
			
			if (!trim || digit > 0) {	// Explicitly encode only significant nibbles
				trim = false;
				buf.append(Character.forDigit(digit, 16));
			}
		}
		
		if (trim) buf.append('0');	// Encode at least one nibble (for zero value)
	}

	/**
	* Extract encoded keycode value from a property string.
	*/
	private static int decodePropKey(String prop) throws NumberFormatException
	{
		int separator = prop.indexOf(SEPARATOR);

		// A missing separator, or one at index 0 (an empty key part), is rejected.
		if (separator > 0) {
			String keyPart = prop.substring(0, separator);
			try {
				BigInteger value = new BigInteger(keyPart, 16);
				// A bitLength below 31 admits only -0x40000000 through 0x3FFFFFFF. An encoded
				// negative such as "ffffffff" is therefore rejected.
				if (value.bitLength() < 31) return value.intValue();
			} catch (Exception ignore) {}
		}
		
		throw new NumberFormatException("Invalid hot key encoding '" + prop + "'");
	}

	/**
	* Extract encoded modifiers value from a property string.
	*/
	private static int decodePropMod(String prop) throws NumberFormatException
	{
		int separator = prop.indexOf(SEPARATOR);

		// The modifier part is everything after the first '|' and must be non-empty. "41|2|3"
		// fails because "2|3" is not hex.
		if ((separator > 0) && (separator < (prop.length() - 1))) {
			String keyPart = prop.substring(separator + 1);
			try {
				BigInteger value = new BigInteger(keyPart, 16);
				if (value.bitLength() < 31) return value.intValue();
			} catch (Exception ignore) {}
		}

		throw new NumberFormatException("Invalid hot key encoding '" + prop + "'");
	}

	/**
	* Computes a long value containing an encoded keycode and modifiers combination.
	* The keycode is placed in the lower 32 bits and the modifiers are placed in the
	* upper 32 bits.
	*/
	public static long serializeHotKey(int keyCode, int modifiers)
	{
		// Int-to-long widening sign-extends. A negative keyCode therefore sets all upper 32 bits
		// and overwrites the modifiers, so keyCode must be non-negative for them to survive.
		// Example: key 0x41 with mod 0x2 gives 0x0000000200000041.
		long key = keyCode;
		long mod = modifiers;
		return(key | (mod << 32));
	}

	/**
	* Extracts a key code encoded in a long by {@link #serializeHotKey serializeHotKey()}.
	*/
	public static int deserializeHotKeyCode(long hotKey)
	{
		return((int)(hotKey & 0xFFFFFFFFl));
	}

	/**
	* Extracts a modifiers encoded in a long by {@link #serializeHotKey serializeHotKey()}.
	*/
	public static int deserializeHotKeyModifiers(long hotKey)
	{
		// The arithmetic shift leaves the upper word in the low 32 bits, and the cast keeps only
		// those, so sign extension does not matter.
		return((int)(hotKey >> 32));
	}

	/**
	* Determines if the given combination is valid on the current platform.
	*/
	public static boolean isHotKeyValid(long hotKey)
	{
		int key = deserializeHotKeyCode(hotKey);
		int mod = deserializeHotKeyModifiers(hotKey);
		boolean valid = false;

		// Add a "dummy" hotkey for testing, then dispose when done
		HotKey k = Platform.createHotKey(key, mod, new Runnable() {
			public void run() {}
		});
		
		// A null from createHotKey counts as invalid. A created test key is disposed right after
		// the check.
		if (k != null) {
			valid = k.isValid();
			k.dispose();
		}

		return(valid);
	}

	/**
	* Creates a long hot key value from a textual format
	* such as the keycode and modifiers stored in the 
	* property store. This method will thus also accept
	* the strings which {@link #formatHotKey formatHotKey()}
	* produces.
	* 
	*/
	public static long parseHotKey(String property)
	{
		// This throws NumberFormatException for any string that decodePropKey or decodePropMod
		// rejects.
		int key = decodePropKey(property);
		int mod = decodePropMod(property);

		return(serializeHotKey(key, mod));
	}

	/**
	* Creates a text version of a long hot key value suitable
	* for use in the property store. This version may be possible
	* to parse with the {@link #parseHotKey parseHotKey()} method.
	* 
	*/
	public static String formatHotKey(long hotKey)
	{
		int key = deserializeHotKeyCode(hotKey);
		int mod = deserializeHotKeyModifiers(hotKey);

		return(encodeProp(key, mod));
	}

	/**
	* Given an encoded hot key returns a text description of the
	* keystrokes composing the hot key.
	*/
	public static String getHotKeySequence(long hotKey)
	{
		int key = deserializeHotKeyCode(hotKey);
		int mod = deserializeHotKeyModifiers(hotKey);

		return(Platform.getKeystrokeText(key, mod));
	}
}
