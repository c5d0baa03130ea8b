package com.dormelio.util;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

/**
 * Intercepts URL protocol requests to supply client-specific handlers,
 * registered per protocol through the URLStreamHandlerFactory API.
 */
public class URLProtocolMgr implements URLStreamHandlerFactory
{
	/** Singleton instance */
	private static URLProtocolMgr instance = null;
	/**
	 * Guards only singleton creation. The handler map uses its own monitor.
	 */
	private static Object lock = new Object();

	/** Mapping of protocol to handlers */
	private HashMap handlers = new HashMap();

	private URLProtocolMgr()
	{
	}

	/**
	 * Retrieve the URL handler for a specific protocol
	 * 
	 * @param protocol name of the protocol
	 */
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		synchronized(handlers)
		{
			// Returns null for protocols with no registered handler, which lets URL use its
			// built-in handler.
			return (URLStreamHandler) handlers.get(protocol);
		}
	}

	/**
	 * Register a handler for a given protocol
	 * 
	 * @param protocol name of the protocol
	 * @param handler the handler to be used for protocol
	 */
	public void addHandler(String protocol, URLStreamHandler handler)
	{
		synchronized(handlers)
		{
			if (handlers.containsKey(protocol))
			{
				// Replacing a handler requires removeHandler first.
				throw new IllegalArgumentException(
					"Duplicate URL protocol handlers registered for " +
						protocol);
			}
			handlers.put(protocol, handler);
		}
	}

	/**
	 * Remove a handler for a protocol
	 * 
	 * @return true if the handler was removed, false if there was no handler
	 * to be removed
	 */
	public boolean removeHandler(String protocol)
	{
		synchronized(handlers)
		{
			return handlers.remove(protocol) != null;
		}
	}

	/**
	 * Retrieve the singleton instance. As a side effect, this instance
	 * will be installed as the current URL stream handler. Calling this
	 * after the first instance call is cheap.
	 */
	public static URLProtocolMgr getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
			{
				instance = new URLProtocolMgr();
				// setURLStreamHandlerFactory may succeed only once per JVM, so it is called only
				// on the first creation, inside the lock.
				URL.setURLStreamHandlerFactory(instance);
			}
			return instance;
		}
	}
}
