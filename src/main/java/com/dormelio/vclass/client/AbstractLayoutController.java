package com.dormelio.vclass.client;

import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JInternalFrame;
import javax.swing.RootPaneContainer;

/**
 * Base of the layout controllers: creates the container of each module
 * according to its type and keeps the module record pointing at it.
 */
public abstract class AbstractLayoutController implements LayoutController
{
    /** Padding between a module window's edge and its content. */
    private static final int WINDOW_INSET = 6;

    /**
     * Sets up the container of a module according to its type, records it in
     * the module information and brings its properties in line with the
     * module.
     *
     * @param info the module's information
     */
    public void setupModule(ModInfo info)
    {
        switch (info.module.getModuleType())
        {
            case ModuleConstants.MOD_STATUS:
                setupStatusModule(info);
                break;
            case ModuleConstants.MOD_CONTENT:
                setupContentModule(info);
                break;
            case ModuleConstants.MOD_INTERACTION:
                setupInteractionModule(info);
                break;
            case ModuleConstants.MOD_MULTIMEDIA:
                setupMultimediaModule(info);
                break;
            case ModuleConstants.MOD_INDEPENDENT:
                setupIndependentModule(info);
                break;
            default:
                // Hidden and participant list modules have no container of their own.
                return;
        }

        Container container = getModuleContainer(info.module);

        info.setContainer(container);
        if (container != null)
            syncContainerProperties(info, container);
    }

    protected abstract void setupStatusModule(ModInfo info);

    protected abstract void setupContentModule(ModInfo info);

    protected abstract void setupInteractionModule(ModInfo info);

    protected abstract void setupMultimediaModule(ModInfo info);

    protected abstract void setupIndependentModule(ModInfo info);

    /**
     * Returns the container of a module, or null if it has none.
     */
    protected abstract Container getModuleContainer(Module module);

    /**
     * Adds a component to the layout as a content pane.
     */
    protected abstract void addContentPane(Component component);

    /**
     * Adds the modules to the layout in their initial positions.
     */
    protected abstract void setup();

    /**
     * Makes a module's new container show the module as it stands: the
     * container is visible exactly when the module is.
     *
     * @param info the module's information
     * @param newContainer the module's container
     */
    protected void syncContainerProperties(ModInfo info, Container newContainer)
    {
        if (newContainer.isVisible() != info.visible)
            newContainer.setVisible(info.visible);
    }

    /**
     * Returns the standard padding between a module window's edge and its
     * content. A new object is returned on each call.
     */
    protected Insets getStandardWindowInsets()
    {
        return new Insets(WINDOW_INSET, WINDOW_INSET, WINDOW_INSET, WINDOW_INSET);
    }

    /**
     * Puts a module's component into its container and sizes the container
     * to fit it.
     *
     * @param container the module's container
     * @param component the module's component, may be null
     */
    protected void sizeContainer(Container container, Component component)
    {
        if (component != null)
        {
            Container pane = (container instanceof RootPaneContainer) ?
                ((RootPaneContainer)container).getContentPane() : container;

            pane.add(component, BorderLayout.CENTER);
        }

        if (container instanceof Window)
            ((Window)container).pack();
        else if (container instanceof JInternalFrame)
            ((JInternalFrame)container).pack();
        else
            container.setSize(container.getPreferredSize());
    }
}
