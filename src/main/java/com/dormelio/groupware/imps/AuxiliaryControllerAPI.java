package com.dormelio.groupware.imps;

import com.dormelio.groupware.Module;
import com.dormelio.imps.ImpsAPI;

import java.awt.Component;

/**
 * The mini-controller: a small window that stands in for the main window and
 * can show content of a module.
 */
public interface AuxiliaryControllerAPI extends ImpsAPI {
	/** Shows the component of the module in the mini-controller. */
	public void setAuxiliaryContent(Module module, Component item);

	/** Tells the mini-controller that the content of the module changed. */
	public void updateAuxiliaryContent(Module module, Component item);

	/** Removes the content of the module from the mini-controller. */
	public void removeAuxiliaryContent(Module module, Component item);

	/** Tells whether the mini-controller is showing. */
	public boolean isAuxiliaryShowing();

	/** Tells whether the mini-controller shows content. */
	public boolean isAuxiliaryContentInUse();

	/** Iconifies the main window and shows the mini-controller. */
	public void showAuxiliary();

	/** Hides the mini-controller and restores the main window. */
	public void showPrimary();

	/** Switches between the main window and the mini-controller. */
	public void toggleAuxiliary();
}
