package com.dormelio.groupware.imps;

import com.dormelio.groupware.Module;
import com.dormelio.imps.ImpsAPI;

import javax.swing.event.ChangeListener;

/**
 * Presentation mode as a module sees it: which modules may be presented and
 * which one is.
 */
public interface PresentationModeAPI extends ImpsAPI {
	/** Tells whether presentation mode can be used. */
	public boolean isAvailable();

	/** Tells whether the module may be presented. */
	public boolean isPresentable(Module m);

	/** Sets whether the module may be presented. */
	public void setPresentable(Module m, boolean presentable);

	/** Tells whether a module is presented. */
	public boolean isPresenting();

	/** Returns the presented module, or null. */
	public Module getPresentedModule();

	/** Adds a listener told of each change of the presentation state. */
	public void addPresentationStateListener(ChangeListener l);

	/** Removes a listener added with {@link #addPresentationStateListener}. */
	public void removePresentationStateListener(ChangeListener l);
}
