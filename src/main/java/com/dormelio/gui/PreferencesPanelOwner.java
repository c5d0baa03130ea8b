package com.dormelio.gui;

import javax.swing.Icon;

/**
 * The owner of preference panels (a module): the Preferences dialog lists
 * its panels under its title and icon.
 */
public interface PreferencesPanelOwner
{
    /**
     * @return the title shown for the owner in the Preferences dialog
     */
    public String getTitle();

    /**
     * @return the icon shown for the owner, or null
     */
    public Icon getIcon();

    /**
     * @return the prefix of the owner's keys in the preferences
     */
    public String getPrefix();
}
