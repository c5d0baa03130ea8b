package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.util.Debug;

import java.util.Iterator;

/**
 * This class provides access to information about the chair(s).
 */
public class Chair
{
	Connection connection = null;
	ClientList clients = null;
	short [] list = null;
	String prop = null;

	/**
	 * prop is kept so add, remove and validate can write the list back to the shared property.
	 */
	Chair(Connection theConnection, String property)
	{
		connection = theConnection;
		prop = property;
		if (connection == null) {
			clients = new ClientList();
			list = null;
		} else {
			clients = connection.getClientList();
			list = (short [])clients.getProperty(prop);
		}
		// A missing property or a null connection gives an empty list, so no method sees a null
		// array.
		if (list == null) {
			list = new short[0];
		}
		validate();		// check for consistency
	}

	/**
	 * Construct a chair list from a property that has already been
	 * obtained via a property change.
	 */
	public Chair(Connection theConnection, Object obj)
	{
		connection = theConnection;
		// With no property name, add and remove change only this local copy, and validate is
		// skipped.
		prop = null;		// no way to save it back!
		if (connection == null) {
			clients = new ClientList();
			list = null;
		} else {
			clients = connection.getClientList();
			try {
				// An object that is not a short array throws ClassCastException here and yields an
				// empty list.
				list = (short [])obj;
			} catch (Exception ex) {
				list = null;
			}
		}
		if (list == null)
			list = new short[0];
	}

	/**
	 * @return true if this client is chair
	 */
	public boolean isMe()
	{
		if (connection == null)
			return false;
		return contains(connection.getAddress());
	}

	/**
	 * @param addr Address of some client of interest
	 * @return true if addr represents a chair
	 */
	public boolean contains(short addr)
	{
		// -32767 is never a chair address
		if (addr == -32767)
			return false;
		for (int i = 0; i < list.length; i++) {
			if (addr == list[i])
				return true;
		}
		return false;
	}

	/**
	 * @return short array containing all chair addresses
	 */
	public short[] getAddresses()
	{
		// This is the internal array itself, not a copy.
		return list;
	}

	/**
	 * @return number of chairs
	 */
	public int getCount()
	{
		return list.length;
	}

	/**
	 * @return list of currently logged in chairs
	 */
	public ClientInfo[] getClients()
	{
		ClientInfo[] info = new ClientInfo[list.length];
		for (int i = 0; i < list.length; i++) {
			// Addresses with no matching client leave null entries.
			info[i] = clients.get(list[i]);
		}
		return info;
	}

	/**
	 * Add a chair to an existing list. If the list is backed by a property,
	 * the property is updated.
	 */
	public void add(short addr)
	{
		if (contains(addr))
			return;
		// A new array is built each time, so arrays handed out earlier stay unchanged.
		short[] newList = new short[list.length + 1];
		System.arraycopy(list, 0, newList, 0, list.length);
		newList[list.length] = addr;
		list = newList;
		if (prop != null)
			clients.setProperty(prop, list);
	}

	/**
	 * Remove a chair from an existing list.
	 */
	public void remove(short addr)
	{
		if (!contains(addr))
			return;
		short[] newList = new short[list.length - 1];
		int j = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i] != addr)
				newList[j++] = list[i];
		}

		// Fewer copies than expected means addr appeared more than once. For example [3,5,3] minus
		// 3 gives j=1, so the array is trimmed to [5].
		if (j != newList.length) {
			Debug.error(this, "remove", new StringBuffer()
					.append("Duplicates in chair list: ")
					.append(addr)
					.toString());
			list = newList;
			newList = new short[j];
			System.arraycopy(list, 0, newList, 0, j);
		}
		list = newList;
		if (prop != null)
			clients.setProperty(prop, list);
	}

	/**
	 * Check to see if there are no chairs.
	 */
	public boolean isEmpty()
	{
		return list.length == 0;
	}

	/**
	 * Get chairs iterator
	 */
	public Iterator iterator()
	{
		return new Iterator() {
			private int idx = 0;

			public boolean hasNext()
			{
				return idx < list.length;
			}

			public Object next()
			{
				return clients.get(list[idx++]);
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Validate chair property when on the owner's machine (address 0). If
	 * we find any entries without a matching client, remove them.
	 */
	private void validate()
	{
		if (prop == null)
			return;
		if (connection == null)
			return;
		// Only the client at address 0 prunes and rewrites the property.
		if (connection.getAddress() != 0)
			return;
		ClientList clients = connection.getClientList();
		// shift counts dropped entries while survivors slide down in place. For example [1,9,2]
		// with 9 unknown becomes [1,2,2], then is copied to [1,2].
		int shift = 0;
		for (int i = 0; i < list.length; i++) {
			ClientInfo ci = clients.get(list[i]);
			if (ci == null) {
				Debug.error(this, "validate",
						new StringBuffer()
						.append("Removing bogus ")
						.append(prop)
						.append(" entry ")
						.append(list[i])
						.toString());
				shift++;
			} else {
				if (shift > 0)
					list[i - shift] = list[i];
			}
		}
		if (shift > 0) {
			short[] newList = new short[list.length - shift];
			System.arraycopy(list, 0, newList, 0, newList.length);
			list = newList;
			clients.setProperty(prop, list);
		}
	}
}
