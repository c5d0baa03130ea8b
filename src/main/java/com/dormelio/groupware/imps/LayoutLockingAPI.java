package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * Locks the module windows in their layout positions or lets them float.
 */
public interface LayoutLockingAPI extends ImpsAPI {
	/** Tells whether the module windows are locked in place. */
	public boolean isViewLocked();

	/** Locks the module windows in place or lets them float. */
	public void setViewLocked(boolean locked);
}
