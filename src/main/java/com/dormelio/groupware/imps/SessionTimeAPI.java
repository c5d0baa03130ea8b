package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * An API for dealing with session time.
 *
 */
public interface SessionTimeAPI extends ImpsAPI {

	/**
	 * Return the session time as measured from the start of the session.
	 *
	 * @return the time from session start in milliseconds.
	 */
	public long getSessionTime();
	
} // Interface SessionTimeAPI
