package com.dormelio.jinx;

import com.dormelio.util.I18n;

/**
 * This is a class encapsulation of connection classes which are used to
 * specify the available bandwidth on a given connection.
 */

public class ConnectionClass
{
	/** Dialup - 28.8 dialup class (25K, 25K, 28.8K) */
	public static final ConnectionClass DIALUP_28K;
	/** Dialup - 33.6 dialup class (30K, 30K, 33.6K) */
	public static final ConnectionClass DIALUP_33K;
	/** Dialup - 56K dialup class (30K, 52K, 56K) */
	public static final ConnectionClass DIALUP_56K;
	/** ISDN class (60K, 60K, 64K) */
	public static final ConnectionClass ISDN;
	/** BROADBAND - Broadband class (500K, 750K, 1M) */
	public static final ConnectionClass BROADBAND;
	/** LAN - Local Area class (2M, 2M, 10M) */
	public static final ConnectionClass LAN;
	/** All values (automatically initialized) */
	public static final ConnectionClass[] values = new ConnectionClass[6];

	private String	name;
	private String	menu;
	private int		xmit;
	private int		recv;
	private int		base;

	static
	{
		I18n i18n = new I18n(new Object(){});

		DIALUP_28K = new ConnectionClass(i18n.getString("ConnectionClass.dialup28.8"), 25000, 25000, 28800);
		DIALUP_33K = new ConnectionClass(i18n.getString("ConnectionClass.dialup33.6"), 30000, 30000, 33600);
		DIALUP_56K = new ConnectionClass(i18n.getString("ConnectionClass.dialup56"), 30000, 52000, 56000);
		ISDN       = new ConnectionClass(i18n.getString("ConnectionClass.isdn"), 60000, 60000, 64000);
		BROADBAND  = new ConnectionClass(i18n.getString("ConnectionClass.broadband"), 500000, 750000, 1000000);
		LAN        = new ConnectionClass(i18n.getString("ConnectionClass.lan"), 2000000, 2000000, 10000000);
		values[0] = DIALUP_28K;
		values[1] = DIALUP_33K;
		values[2] = DIALUP_56K;
		values[3] = ISDN;
		values[4] = BROADBAND;
		values[5] = LAN;
	}

	private ConnectionClass(String name, int xmit, int recv, int base)
	{
		this.name = stripMnemonic(name);
		this.menu = name;
		this.xmit = xmit;
		this.recv = recv;
		this.base = base;
	}

	/**
	 * Gets the maximum available receiving (downstream) bandwidth of
	 * this connection class.
	 */

	public int getRecvBandwidth()
	{
		return recv;
	}

	/**
	 * Gets the maximum available transmitting (upstream) bandwidth of
	 * this connection class.
	 */

	public int getXmitBandwidth()
	{
		return xmit;
	}

	/**
	 * Gets the base bandwidth of this connection class.
	 */

	public int getBaseBandwidth()
	{
		return base;
	}

	/**
	 * Gets the name for this connection class.
	 */

	public String toString()
	{
		return name;
	}

	/**
	 * Gets the name for this connection class with any mnemonic
	 * indicators included for menu use.
	 */

	public String getMenuText()
	{
		return menu;
	}

	/**
	 * Attempts to find a connection class for the specified name or
	 * bandwidth.
	 */

	public static ConnectionClass getConnectionClass(String name)
	{
		return getConnectionClass(name, false);
	}

	/**
	 * Attempts to find a connection class for a server connection
	 * with the specified name or bandwidth.
	 */

	public static ConnectionClass getConnectionClass(String name, boolean server)
	{
		try
		{
			int base = Integer.parseInt(name);

			if (server)
				return getServerConnectionClass(base);
			return getConnectionClass(base);
		}
		catch (NumberFormatException ex)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (name.equals(values[i].toString()))
					return values[i];
			}
		}
		return null;
	}

	/**
	 * Attempts to find a connection class for the specified number
	 * by searching for the closest match.
	 */

	public static ConnectionClass getConnectionClass(int base)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (base <= values[i].getBaseBandwidth())
			{
				if (i == 0)
					return values[i];

				int dUpper = values[i].getBaseBandwidth() - base;
				int dLower = base - values[i-1].getBaseBandwidth();

				if (dUpper < dLower)
					return values[i];
				return values[i-1];
			}
		}
		return values[values.length-1];
	}

	/**
	 * Creates a pseudo connection class for a client connecting to a
	 * server with the specified bandwidth.
	 */

	public static ConnectionClass getServerConnectionClass(int base)
	{
		return new ConnectionClass(""+base, base, base, base);
	}

	/**
	 * Removes any mnemonic indicators from a string.
	 */

	private String stripMnemonic(String str)
	{
		StringBuffer buf = null;
		int idx = 0, last = 0;

		while ((idx = str.indexOf('&', last)) >= 0)
		{
			if (buf == null)
				buf = new StringBuffer();
			buf.append(str.substring(last, idx));
			last = idx+1;
		}
		if (buf == null)
			return str;
		buf.append(str.substring(last));
		return buf.toString();
	}
}
