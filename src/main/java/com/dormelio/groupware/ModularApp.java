package com.dormelio.groupware;

import com.dormelio.engine.ConferencingEngine;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

import javax.swing.Icon;

/**
 * The ModularApp is a minimal interface supplied by the app to its modules.
 * The interface is intended for use by modules in communicating with the
 * hosting environment.
 */
public interface ModularApp extends ModuleConstants
{
    /**
     * Add a ParticipantInfoColumn to the participant list dialog.
     *
     * @param module Module for which this column is being added.
     * @param column Column to add.
     */
    public void addColumn(Module module, ParticipantInfoColumn column);

    /**
     * Remove a ParticipantInfoColumn from the participant list dialog.
     *
     * @param module Module for which this column is being removed.
     * @param column Column to remove.
     */
    public void removeColumn(Module module, ParticipantInfoColumn column);

    /**
     * Set the visibility of a ParticipantInfoColumn in the participant list
     * dialog.
     *
     * @param column Column to show or hide.
     */
    public void setColumnVisible(
            Module module, ParticipantInfoColumn column, boolean visible);

    /**
     * Get the visibility of a column in the participant list.
     *
     * @param column Column to check.
     */
    public boolean isColumnVisible(Module module, ParticipantInfoColumn column);

    /**
     * Add an item to the main interface.  The row and column parameters are
     * hints.
     *
     * @param module the module associated with the item.
     * @param row the row hint.
     * @param col the column hint.
     * @param item the Component to add to the UI
     */
    public void addInterfaceItem(Module module, int row, int col, Component item);

    /**
     * Remove an item from the main interface.
     *
     * @param module the module associated with the item.
     * @param item the Component to remove from the UI
     */
    public void removeInterfaceItem(Module module, int row, int col, Component item);

    /**
     * Returns true if the Component is currently added AND visible.
     *
     * @param module the module associated with the item.
     */
    public boolean isInterfaceItemVisible(Module module, Component item);

    /**
     * Set the visibility of an added interface item.
     *
     * @param module the module associated with the item.
     * @param item the item to effect
     */
    public void setInterfaceItemVisible(
            Module module, int row, int col, Component item, boolean show);

    /**
     * @return the application preferences object.
     */
    public Preferences getPreferences();

    /**
     * Return the preferences directory for persistent storage of
     * datafiles, serialized objects, etc.
     */
    public File getPreferencesDir();

    /**
     * Get the current ConferencingEngine.
     * @return ConferencingEngine - The current ConferencingEngine or null
     * if one does not exist.
     */
    public ConferencingEngine getConferencingEngine();

    /**
     * Adds the PropertyChangeListener listener to the Application properties.
     * The listener will receive PropertyChangeEvents corresponding to changes
     * in any of the application properties.
     *
     * @param listener the PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes the PropertyChangeListener listener from the list of listeners
     * for this app's properties.
     *
     * @param listener the PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Fires the request for a module-related change to the user interface,
     * such as a request to turn on the "Send File" button.
     *
     * @param source The object name, which may be null
     * @param type The InformEvent type for this request
     * @param group The group identifier for this request
     * @param item The item identifier
     * @param enable If set, enable the corresponding UI component.
     */
    public void fireModuleUIStatusListener(
            Object source, int type, int group, int item, boolean enable);

    /**
     * Same as fireModuleUIStatusListener(Object, int, int, int, boolean)
     *
     * Allows the InformEvent to specify which module is generating
     * the InformEvent.
     */
    public void fireModuleUIStatusListener(Module module, Object source,
                                           int type, int group, int item, boolean enable);

    /**
     * Apply changes to the UI made by modules.
     */
    public void updateUI();

    /**
     * @return the application name.
     */
    public String getAppName();

    /**
     * @return the application's big icon
     */
    public Icon getAppIcon();

    /**
     * Get the system's built-in icon for help menu references
     *
     * @return Default icon for help menu references
     */
    public Icon getSysIcon();

    /**
     * Returns the value of an edition-specific startup option.
     *
     * @return The option object or null if it does not exist
     */
    public Object getEditionOption(String key);

    /**
     * @return map of edition-specific options
     */
    public Map getEditionOptions(String prefix);

    /**
     * Sets the main application's frame title.
     */
    public void setAppTitle(String title);

    /**
     * Sets a named module's button title.
     */
    public void setModuleTitle(Module module, String title);

    /**
     * Sets a named module's button mnemonic.
     */
    public void setModuleMnemonic(Module module, char ch);

    /**
     * Sets a named module's button title and mnemonic.
     */
    public void setModuleTitleAndMnemonic(Module module, String title, char ch);

    /**
     * Sets a named module's button title and mnemonic (if present).
     */
    public void setModuleTitleAndMnemonic(Module module, String title);

    /**
     * Sets a dynamic display annotation for a module's tab icon.
     */
    public void setModuleDisplayAnnotation(Module module, String annotation);

    /**
     * Make a module selectable on the tabbed pane.
     *
     * @param module Module whose tab visibility is to be set
     * @param visible If true, make the module visible, non-visible
     *				otherwise
     * @return The previous state of the module visibility or false if
     *			 module does not exist
     */
    public boolean setModuleVisible(Module module, boolean visible);

    /**
     * Return the current tab visibility state of a module.
     *
     * @param module Module whose state is to be determined
     */
    public boolean isModuleVisible(Module module);

    /**
     * Request that the application change size to fit the module, if
     * possible.
     *
     * @param module The module object requesting the change
     * @param size The size requested
     * @param negotiable true if a second <code>setSize()</code> is needed
     *			   after negotiations are finished
     */
    public void requestSize(Module module, Dimension size, boolean negotiable);

    /**
     * Same as requestSize(Module, Dimension, boolean), but specifying
     * the ModularAppSizeNegotiator.
     *
     * @param negotiator negotiator to use for the request
     */
    public void requestSize(Module module, Dimension size,
                            boolean negotiable, ModularAppSizeNegotiator negotiator);

    /**
     * Sets the non-linear control state.
     *
     * @param nonLinear
     */
    public void setNonLinear(boolean nonLinear);

    /**
     * Returns the current non-linear control state.
     */
    public boolean isNonLinear();

    /**
     * Called to reset the application
     */
    public void reset();

    /**
     * Register a hotkey for a module.
     *
     * @param module Module registering the hotkey
     * @param name Name of the hotkey binding
     * @param command Command to issue
     * @param focus Runnable associated with the hot key
     * @param modifiers The modifiers: CTRL, SHIFT, etc
     * @param keyCode The VK_ value -- VK_BACKSPACE, etc...
     */
    public ManagedHotKey registerHotKey(Module module, String name,
                                        String command, Runnable focus,
                                        int modifiers, int keyCode);

    /**
     * Register a notification type.
     *
     * @param type Notification type
     * @param sticky If true then the notification is not dismissed via user
     *			 action
     */
    public void registerNotification(String type, boolean sticky);

    /**
     * Displays a notification box.
     *
     * @param type Type of notification
     * @param title Title for the notification box
     * @param message Body of notification
     * @param duration Duration of the notification
     */
    public void postNotification(String type, String title, String message,
                                 int duration);

    /**
     * Returns the application PrintJob.
     */
    public PrinterJob getPrintJob();

    /**
     * Returns the app-wide PageFormat.
     */
    public PageFormat getPageFormat();

    /**
     * Returns the application's main Container.
     */
    public Container getMainContainer();
}
