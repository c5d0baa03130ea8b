package com.dormelio.vclass.client;

import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * Arranges the containers of the modules in the main window. One controller
 * is attached to the application at a time.
 */
public interface LayoutController
{
    /**
     * Returns the ID of the layout.
     */
    String getID();

    /**
     * Returns the name of the layout as shown to the user.
     */
    String getDisplayName();

    /**
     * Returns the tooltip of the layout.
     */
    String getToolTip();

    /**
     * Returns the icon of the layout in the given size (16 or 24), or null.
     */
    Icon getIcon(int size);

    /**
     * Tells whether the layout shows the content modules.
     */
    boolean isContentShown();

    /**
     * Attaches the controller to the application.
     *
     * @param app the application
     * @param originalBounds the window bounds to restore, or null
     */
    void attach(AbstractModularApp app, Rectangle originalBounds);

    /**
     * Detaches the controller from the application.
     *
     * @param app the application
     * @return the window bounds the next controller should restore, or null
     */
    Rectangle detach(AbstractModularApp app);

    /**
     * Creates the container of a module.
     */
    void setupModule(ModInfo info);

    /**
     * Handles a module's request for a size.
     */
    void requestSize(Module mod, Dimension size, boolean keepInFront,
        ModularAppSizeNegotiator negotiator);

    /**
     * Lays out the module containers.
     */
    void layout();

    /**
     * Marks the layout as needing a new pass.
     */
    void invalidate();

    /**
     * Adds a control of a module to the presentation controls.
     */
    void addPresentationItem(Module m, Component c);

    /**
     * Removes a control added with {@link #addPresentationItem}.
     */
    void removePresentationItem(Module m, Component c);

    /**
     * Marks a module as presented.
     */
    void setPresentedModule(AbstractModularApp app, ModInfo info, Icon icon);

    /**
     * Clears the presented mark of a module.
     */
    void clearPresentedModule(AbstractModularApp app, ModInfo info);

    /**
     * Shows the presented module in presentation mode.
     *
     * @return whether presentation mode was entered
     */
    boolean presentModule(AbstractModularApp app, ModInfo info);

    /**
     * Ends presentation mode for a module.
     */
    void presentationTerminate(AbstractModularApp app, ModInfo info);
}
