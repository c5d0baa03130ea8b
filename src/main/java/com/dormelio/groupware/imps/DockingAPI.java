package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * Docks the main window to a side of the screen: 'L' left, 'R' right, 'N'
 * not docked.
 */
public interface DockingAPI extends ImpsAPI {
	/** Tells whether the main window is docked. */
	public boolean isDocked();

	/** Returns the dock mode. */
	public char getDockMode();

	/** Sets the dock mode. */
	public void setDockMode(char mode);
}
