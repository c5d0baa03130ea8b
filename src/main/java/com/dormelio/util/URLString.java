package com.dormelio.util;

/**
 * Utility class for parsing elements of a URL
 */
public class URLString
{
	String proto = "http";
	String host = "localhost";
	/**
	 * A value of -1 means no port, and toString leaves the port out whenever it is not positive.
	 */
	int port = -1;
	String path = null;

	public URLString()
	{
	}

	public URLString(String str)
		throws java.net.MalformedURLException
	{
		try
		{
			int separator = str.indexOf("://");
			if (separator < 0)
			{
				throw new java.net.MalformedURLException(
					"No protocol specified in URL '" + str + "'");
			}
			String tmpProto = str.substring(0, separator).toLowerCase();

			String tmpHost = null;
			String tmpPort = null;
			String tmpPath = null;
			separator += 3;

			int colon = str.indexOf(':', separator);
			int slash = str.indexOf('/', separator);

			if (colon < 0 && slash < 0)
			{
				tmpHost = str.substring(separator).trim();
			}
			else if (colon < 0)
			{
				tmpHost = str.substring(separator, slash).trim();
				tmpPath = str.substring(slash).trim();
			}
			else if (slash < 0)
			{
				tmpHost = str.substring(separator, colon).trim();
				tmpPort = str.substring(colon+1).trim();
			}
			else if (slash < colon)
			{
				tmpHost = str.substring(separator, slash).trim();
				tmpPath = str.substring(slash).trim();
			}
			else
			{
				tmpHost = str.substring(separator, colon).trim();
				tmpPort = str.substring(colon+1, slash).trim();
				tmpPath = str.substring(slash).trim();
			}

			if (tmpHost.equals("") &&
				!tmpProto.equals("file") &&
				!tmpProto.equals("agenda"))
			{
				throw new java.net.MalformedURLException(
					"Empty host name not allowed '" + str + "'");
			}
			if (tmpPort != null && tmpPort.equals("") &&
				!tmpProto.equals("file"))
			{
				throw new java.net.MalformedURLException(
					"Empty port specification not allowed '" + str + "'");
			}

			// A port that is not a number throws NumberFormatException, and the general catch
			// below turns it into a MalformedURLException.
			if (tmpPort != null && !tmpPort.equals(""))
			{
				port = Integer.parseInt(tmpPort);
				if (port < 1 || port > 65535)
				{
					throw new java.net.MalformedURLException(
						"Port '" + port + "' out of range 1-65535");
				}
			}
			host = tmpHost;
			proto = tmpProto;
			path = tmpPath;
		}
		catch (java.net.MalformedURLException mux)
		{
			throw mux;
		}
		catch (Exception ex)
		{
			// Catch all for stuff like neg. array index
			throw new java.net.MalformedURLException(
				"Exception while parsing URL '" + str + "'\n  " + ex.toString());
		}
	}

	public URLString(String proto, String host, int port, String path)
	{
		setProtocol(proto);
		setHost(host);
		setPort(port);
		setPath(path);
	}

	public void setProtocol(String proto)
	{
		this.proto = proto.toLowerCase();
	}

	public String getProtocol()
	{
		return proto;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getHost()
	{
		return host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * Makes the path start with "/": an empty path becomes "/", "a" becomes "/a", and null leaves
	 * no path.
	 */
	public void setPath(String path)
	{
		if (path != null)
		{
			if (path.length() == 0)
			{
				this.path = "/";
			}
			else if (path.charAt(0) == '/')
			{
				this.path = path;
			}
			else
			{
				this.path = "/" + path;
			}
		}
		else
		{
			this.path = null;
		}
	}

	public String getPath()
	{
		return path;
	}
	
	/**
	 * Returns the path without its leading slash, so "/doc" gives "doc". It returns null when
	 * there is no path or the path is just "/".
	 */
	public String getName()
	{
		if (path == null)
		{
			return null;
		}
		else if (path.length() < 2)
		{
			return null;
		}
		return path.substring(1);
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer(proto);
		buf.append("://");
		buf.append(host);
		if (port > 0)
		{
			buf.append(":");
			buf.append(port);
		}
		if (path != null)
		{
			buf.append(path);
		}
		return buf.toString();
	}

	public boolean equals(Object o)
	{
		try
		{
			// A non-URLString or null argument makes the cast or the call throw, and that is
			// caught so the result is false.
			URLString other = (URLString) o;
			return toString().equals(other.toString());
		}
		catch (Throwable t)
		{}
		return false;
	}

	public int hashCode()
	{
		 return toString().hashCode();
	}
}
