package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * RollOverBehavior class is used to install "Rollover" behavior on buttons.
 * The install method takes a boolean couldBeToolbar parameter which, among
 * other things, makes the button unfocusable.  This isn't good UI guidelines
 * for all buttons, but it is usually a good idea for toolbar buttons, since
 * it can be quite confusing if you can end up focused on a toolbar button.
 * <br>
 * The rollover effects implemented render the Border of the button visible
 * when the mouse is over the button.  Also, if the button is selected
 * (toggle buttons), then the border will be visible whenever the button is
 * selected.
 * <br>
 * On the Mac, toolbar buttons are styled using the JButton.buttonType client
 * property: toggle buttons get the "square" type on Leopard with Java 1.5 or
 * later, otherwise buttons get the "toolbar" type with Java 1.4 or later.
 */
public class RollOverBehavior implements MouseListener, ItemListener
{
	// Keep track of if we are installed on the button or not so we don't
	// add others listeners and possibly only remove some of them
	private static final String INSTALLED_PROP = "com.dormelio.gui.RollOverBehavior.installed";
	// Is this OS Leopard
	private static final boolean IS_LEOPARD = Platform.checkOSVersion(202,"10.5+");
	// Are we using Java 1.5 or later?
	private static final boolean IS_JAVA_15 = Platform.checkJavaVersion("1.5+");
	// Are we using Java 1.4 or later?
	private static final boolean IS_JAVA_14 = Platform.checkJavaVersion("1.4+");
	// Are we using Mac?
	private static final boolean IS_MAC = (Platform.getPlatform() == 2);

	// Button state before installation, restored on removal.
	private boolean buttonWasFocusable = false;
	private boolean borderWasPainted = false;
	private boolean contentAreaWasFilled = false;
	private boolean buttonWasOpaque = false;
	static Class rollOverBehaviorClass;
	/**
	 * Install the rollover effect on absBtn
	 * @param absBtn Button to install the rollover effect on.
	 */
	public static void install(AbstractButton absBtn)
	{
		install(absBtn, true);
	}
	/**
	 * Install the rollover effect on absBtn
	 * @param absBtn Button to install the rollover effect on.
	 * @param couldBeToolbar If the button might be part of a toolbar.
	 */
	public static void install(AbstractButton absBtn, boolean couldBeToolbar)
	{
		Class c;
		// Every install, remove and update locks on this same Class object, so the check-then-set
		// of the installed property is never interleaved between threads.
		if ( rollOverBehaviorClass == null ) {
			c = classForName("com.dormelio.gui.RollOverBehavior");
			rollOverBehaviorClass = c;
		} else {
			c = rollOverBehaviorClass;
		}
		synchronized( c ) {
			// First check if we are already installed
			if (absBtn.getClientProperty(INSTALLED_PROP) != null)
			{
				return;
			}
			RollOverBehavior listener = new RollOverBehavior();
			listener.installOnButton(absBtn, couldBeToolbar);
			// The stored listener marks the button as installed and also holds the state saved
			// before installation, which remove needs to restore it.
			absBtn.putClientProperty(INSTALLED_PROP, listener);
		}
	}
	/**
	 * Remove the RollOver behavior from this button, restoring the focusability,
	 * border, content area and opacity settings it had before installation.
	 * The Mac buttonType client property is left as it was set.
	 * @param absBtn Button to remove the rollover effects from.
	 */
	public static void remove(AbstractButton absBtn)
	{
		Class c;
		if ( rollOverBehaviorClass == null ) {
			c = classForName("com.dormelio.gui.RollOverBehavior");
			rollOverBehaviorClass = c;
		} else {
			c = rollOverBehaviorClass;
		}
		synchronized( c ) {
			RollOverBehavior listener = null;
			// A value of another type under this key fails the cast and is treated as not
			// installed.
			try {
				listener = (RollOverBehavior)(absBtn.getClientProperty(INSTALLED_PROP));
			} catch (Throwable e) {
				listener = null;
			}

			if (listener == null)
			{
				return;
			}
			listener.removeFromButton(absBtn);
			// Clearing the property allows a later install to run again.
			absBtn.putClientProperty(INSTALLED_PROP, null);
		}
	}
	/**
	 * Update the RollOver behavior for this button, reapplying the border
	 * state for its current selection.
	 * @param absBtn Button to update.
	 */
	public static void update(AbstractButton absBtn)
	{
		Class c;
		if ( rollOverBehaviorClass == null ) {
			c = classForName("com.dormelio.gui.RollOverBehavior");
			rollOverBehaviorClass = c;
		} else {
			c = rollOverBehaviorClass;
		}
		synchronized( c ) {
			RollOverBehavior listener = null;
			try {
				listener = (RollOverBehavior)(absBtn.getClientProperty(INSTALLED_PROP));
			} catch (Throwable e) {
				listener = null;
			}

			if (listener != null)
			{
				listener.applyBorder(absBtn, false);
			}
		}
	}

	private void RollOverBehavior()
	{
	}
	/**
	 * Install our behavior on the button.
	 * @param absBtn button to install the on.
	 * @param couldBeToolbar If the button could be a toolbar button, in which case the button
	 * type will be set on the Mac if we can, and focusability will be turned off.
	 */
	private void installOnButton(AbstractButton absBtn, boolean couldBeToolbar)
	{
		// Captured before any setting is changed, so removal can restore the button exactly.
		buttonWasFocusable = absBtn.isFocusable();
		borderWasPainted = absBtn.isBorderPainted();
		contentAreaWasFilled = absBtn.isContentAreaFilled();
		buttonWasOpaque = absBtn.isOpaque();

		absBtn.setOpaque(false);
		// Focusability would be confusing on a toolbar button.
		if (couldBeToolbar)
		{
			absBtn.setFocusable(false);
		}
		// A single instance serves as both listeners, so removeFromButton can take out exactly
		// these registrations.
		absBtn.addMouseListener(this);
		absBtn.addItemListener(this);
		// If we aren't on the Mac, we don't care about being a toolbar button
		// or not (because it looks correct for non-toolbars too).
		if (couldBeToolbar && IS_MAC)
		{
			// Install the right "buttonType" client property, if we can.
			if (IS_JAVA_15 && IS_LEOPARD)
			{
				//We only support JToggleButton for Leopard
				if (absBtn instanceof JToggleButton)
				{
					absBtn.putClientProperty("JButton.buttonType", "square");
					// Four pixels of margin on every side for the square-style toggle button.
					Insets margins = new Insets(4, 4, 4, 4);
					absBtn.setMargin(margins);
				}
			}
			else if (IS_JAVA_14)
			{
				// Set the button type "toolbar".
				absBtn.putClientProperty("JButton.buttonType", "toolbar");
			}
		}
		// Make sure we use the correct settings to start.
		applyBorder(absBtn, false);
	}
	/**
	 * Remove our rollOver behavior from absBtn
	 * @param absBtn button to remove the rollover behavior from.
	 */
	private void removeFromButton(AbstractButton absBtn)
	{
		// Listeners go first, so no event can reapply the rollover border after the saved settings
		// are restored.
		absBtn.removeMouseListener(this);
		absBtn.removeItemListener(this);

		absBtn.setFocusable(buttonWasFocusable);
		absBtn.setBorderPainted(borderWasPainted);
		absBtn.setContentAreaFilled(contentAreaWasFilled);
		absBtn.setOpaque(buttonWasOpaque);
	}
	/**
	 * Apply the appropriate button border.  The border is shown when the
	 * mouse is over the button or the button is selected.
	 * @param absBtn Button to apply the border to.
	 * @param isRollOver If the rollOver state is true.
	 */
	private void applyBorder(AbstractButton absBtn, boolean isRollOver)
	{
		// Border and content area are always switched together: both shown on rollover or while
		// selected, both hidden otherwise.
		if ((isRollOver == true) || (absBtn.isSelected() == true))
		{ // Show the border
			absBtn.setBorderPainted(true);
			absBtn.setContentAreaFilled(true);
		}
		else
		{
			// Shut off border again
			absBtn.setBorderPainted(false);
			absBtn.setContentAreaFilled(false);
		}
	}
	// Our mouse listener interface
	public void mouseEntered(MouseEvent e)
	{
		AbstractButton absBtn = (AbstractButton)(e.getSource());
		// Disabled buttons get no rollover border; a selected button already shows it.
		if ((absBtn.isEnabled() == true) && (absBtn.isSelected() == false))
		{
			applyBorder(absBtn, true);
		}
	}

	public void mouseExited(MouseEvent e)
	{
		AbstractButton absBtn = (AbstractButton)(e.getSource());
		// A selected button keeps its border when the mouse leaves.
		if (absBtn.isSelected() == false)
		{
			applyBorder(absBtn, false);
		}
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}
	// Our Item listener interface
	public void itemStateChanged(ItemEvent e)
	{
		// This will cause the button to turn off appropriately.
		AbstractButton absBtn = (AbstractButton)(e.getSource());
		// Passing false means the border follows the selection only, so deselecting while the
		// mouse is over the button hides the border until the mouse enters again.
		applyBorder(absBtn, false);
	}
	static Class classForName( String name )
	{
		try {
			return Class.forName( name );
		} catch (ClassNotFoundException e) {
			// The checked exception becomes an Error, so callers need no try block.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
