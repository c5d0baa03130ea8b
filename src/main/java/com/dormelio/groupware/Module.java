package com.dormelio.groupware;

import com.dormelio.jinx.Client;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Frame;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * Describes a component that can be used by {@link ModularApp} to combine
 * multiple, independent modules into a single application.
 */
public interface Module
    extends ModuleConstants
{
    /**
     * Gets the short name of this module.
     *
     * @return the name of this module
     */
    String getModuleName();

    /**
     * Gets the human-readable title of this module.
     *
     * @return the title of this module
     */
    String getTitle();

    /**
     * Gets the AWT component that should be used to present this module.
     *
     * @return the component for this module
     */
    Component getComponent();

    /**
     * Returns the type of this module, one of the <code>MOD_</code> constants.
     *
     * @return the type of this module
     */
    int getModuleType();

    /**
     * Gets the application that owns this module.
     *
     * @return the application or <code>null</code>
     */
    ModularApp getApplication();
    
    /**
     * Gets an icon that can be used for this module.
     *
     * @return an icon for this module or <code>null</code>
     */
    Icon getIcon();

    /**
     * Gets the internal bean behind this module.
     *
     * @return the bean for this module or <code>null</code>
     */
    ApplicationBean getBean();

    /**
     * Sets the prefix string for this module.
     *
     * @param prefix the new prefix text
     */
    void setPrefix(String prefix);

    /**
     * Gets the prefix string for this module.
     *
     * @return the current prefix text
     */
    String getPrefix();

    /**
     * Gets the layout hint requested by this module about a specific
     * container issue.
     *
     * @param which a code that specifies the hint to get
     *
     * @return the hint requested or <code>null</code>
     */
    Object getLayoutHint(int which);

    /**
     * Shortcut access to boolean-valued layout hints with a default value used
     * if <code>getLayoutHint(int)</code> returns <code>null</code>.
     *
     * @param which a code that specifies the hint to get
     * @param defaultValue a value to return if the requested hint is null
     *
     * @return the hint requested or the default value
     */
    boolean getLayoutHint(int which, boolean defaultValue);

    /**
     * Gets the command classes of this module.
     *
     * @return an array of command classes or <code>null</code>
     */
    Class[] getCommandClasses();

    /**
     * Gets the listener that is notified when the participant selection
     * changes.
     *
     * @return a listener or <code>null</code>
     */
    ParticipantSelectionListener getSelectionListener();

    /**
     * Adds a listener that is notified when this module's UI status changes.
     *
     * @param listener the listener to add
     */
    void addModuleUIStatusListener(ModuleUIStatusListener listener);

    /**
     * Removes a listener that is notified when this module's UI status changes.
     *
     * @param listener the listener to remove
     */
    void removeModuleUIStatusListener(ModuleUIStatusListener listener);

    /**
     * Checks whether the module has any UI status listeners.
     *
     * @return whether the module has any listeners
     */
    boolean hasModuleUIStatusListeners();

    /**
     * Notifies all module status listeners about a module UI change.
     *
     * @param event the notification event
     */
    void fireModuleUIStatusListener(ModuleUIStatusEvent event);

    /**
     * Sets the ModularApp to which this module belongs.
     *
     * @param app the application to which this module belongs
     */
    void setApplication(ModularApp app);

    /**
     * Installs this module's components into the application.
     */
    void install();

    /**
     * Reverses what was done when this module was installed.
     *
     * @see #install()
     */
    void uninstall();

    /**
     * Gets whether this module is installed.
     *
     * @return whether this module is installed
     */
    boolean isInstalled();

    /**
     * Gets whether this module is configured.
     *
     * @return whether this module is configured
     */
    boolean isConfigured();

    /**
     * Configures this module. The specified frame may be used as the parent
     * of dialogs.
     *
     * @param app the client configuring this module
     * @param frame a frame available for dialog parenting
     *
     * @throws ModuleException if the module cannot be configured
     */
    void configure(Client app, Frame frame) throws ModuleException;

    /**
     * Configures this module.
     *
     * @throws ModuleException if the module cannot be configured
     */
    void configure() throws ModuleException;

    /**
     * Undoes the configuration of this module.
     */
    void unconfigure();

    /**
     * Resets this module's state.
     */
    void reset();

    /**
     * Requests that this module's user interface be shown or hidden.
     *
     * @param visible if the user interface should be displayed
     *
     * @return whether the request was granted
     */
    boolean setVisible(boolean visible);

    /**
     * Gets whether this module is visible.
     *
     * @return whether this module is visible
     */
    boolean isVisible();

    /**
     * Gets whether the content of this module is visible to users.
     *
     * @return whether the content is visible
     */
    boolean isContentVisible();

    /**
     * Requests that the module close its visible user interface.
     *
     * @return whether the close succeeded
     */
    boolean requestClose();

    /**
     * Sets whether this module is transient.
     *
     * @param transientModule whether this module is transient
     */
    void setTransient(boolean transientModule);

    /**
     * Checks whether this module is transient.
     *
     * @return whether this module is transient
     */
    boolean isTransient();

    /**
     * Saves this module's preferences.
     *
     * @param prefix a prefix for the preference keys of this module
     * @param prefs the preference object to store preferences into
     */
    void savePreferences(String prefix, Preferences prefs);

    /**
     * Loads this module's preferences.
     *
     * @param prefix a prefix for the preference keys of this module
     * @param prefs the preference object to load preferences from
     */
    void loadPreferences(String prefix, Preferences prefs);

    /**
     * Gives the module a chance to examine a command line argument.
     *
     * @param arg the command line argument to check
     * @param argIter the iterator over additional arguments
     *
     * @return whether the argument was handled by this module
     */
    boolean checkArgument(String arg, Iterator argIter);

    /**
     * Starts this module.
     */
    void start();

    /**
     * Stops this module.
     */
    void stop();

    /**
     * Sets whether this module is nonlinear.
     *
     * @param nonLinear whether this module is nonlinear
     */
    void setNonLinear(boolean nonLinear);

    /**
     * Reports whether this module is nonlinear.
     *
     * @return whether this module is nonlinear
     */
    boolean isNonLinear();

    /**
     * Prepares this module for a presentation.
     *
     * @return whether preparation succeeded
     */
    boolean prepareToPresent();

    /**
     * Checks whether this module allows the application to quit.
     *
     * @return whether this module permits quitting
     */
    boolean mayQuit();

    /**
     * Updates this module's user interface after the look and feel has
     * changed.
     */
    void updateLookAndFeel();
}
