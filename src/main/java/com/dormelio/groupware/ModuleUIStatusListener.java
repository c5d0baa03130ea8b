package com.dormelio.groupware;

import java.util.EventListener;

/**
 * Listens for status changes of the user interface elements of a module,
 * one method per element of {@link ModuleUIStatusEvent}.
 */
public interface ModuleUIStatusListener
    extends EventListener
{
    void moduleContainerChanged(ModuleUIStatusEvent e);

    void moduleParentChanged(ModuleUIStatusEvent e);

    void moduleColumnChanged(ModuleUIStatusEvent e);

    void moduleMenuChanged(ModuleUIStatusEvent e);

    void moduleParticipantMenuChanged(ModuleUIStatusEvent e);

    void moduleToolbarChanged(ModuleUIStatusEvent e);

    void moduleStatusBarChanged(ModuleUIStatusEvent e);

    void moduleAuxControllerChanged(ModuleUIStatusEvent e);

    void moduleAuxContentChanged(ModuleUIStatusEvent e);
}
