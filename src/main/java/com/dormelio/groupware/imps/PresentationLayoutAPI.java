package com.dormelio.groupware.imps;

import com.dormelio.groupware.Module;

import javax.swing.Icon;

/**
 * Presentation mode as the layout offers it: choosing, engaging and ending
 * the presentation of a module.
 */
public interface PresentationLayoutAPI extends PresentationModeAPI {
	/** Sets the icon of the button that ends presenting. */
	public void setPresentationIcon(Icon icon);

	/** Returns the modules that may be presented. */
	public Module[] getPresentable();

	/**
	 * Asks the modules to get ready for presenting a module.
	 *
	 * @param m the module to present
	 * @param reason receives the reason when the answer is false; may be null
	 * @return whether presenting may go on
	 */
	public boolean prepareToPresent(Module m, StringBuffer reason);

	/**
	 * Presents the named module, or ends presenting for a null or unknown
	 * name.
	 *
	 * @param name the module name
	 * @param optOut whether the presentation starts without engaging the layout
	 */
	public void setPresentedModule(String name, boolean optOut);

	/** Tells whether the layout shows the presented module. */
	public boolean isPresentationEngaged();

	/** Engages or disengages the layout for the presented module. */
	public void setPresentationEngaged(boolean engaged);
}
