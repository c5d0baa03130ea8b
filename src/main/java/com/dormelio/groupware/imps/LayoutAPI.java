package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import javax.swing.Icon;

/**
 * Lists the layouts of the main window and applies them.
 */
public interface LayoutAPI extends ImpsAPI {
	/** Returns the IDs of the available layouts. */
	public String[] getLayouts();

	/** Tells whether a layout ID names an available layout. */
	public boolean isLayoutValid(String layoutID);

	/** Returns the ID of the current layout. */
	public String getCurrentLayout();

	/** Returns the ID of the default layout. */
	public String getDefaultLayout();

	/** Applies a layout. */
	public void applyLayout(String layoutID);

	/** Tells whether the layout keeps module windows in fixed positions. */
	public boolean isPositionLocked(String layoutID);

	/** Tells whether the layout shows the content modules. */
	public boolean isContentShown(String layoutID);

	/** Returns the name of the layout as shown to the user. */
	public String getDisplayName(String layoutID);

	/** Returns the icon of the layout in the given size. */
	public Icon getLayoutIcon(String layoutID, int size);

	/** Returns the tooltip of the layout. */
	public String getToolTip(String layoutID);
}
