package com.dormelio.groupware;

/**
 * An empty implementation of {@link ModuleUIStatusListener}.
 */
public abstract class ModuleUIStatusAdapter
    implements ModuleUIStatusListener
{
    public void moduleContainerChanged(ModuleUIStatusEvent e)
    {
    }

    public void moduleParentChanged(ModuleUIStatusEvent e)
    {
    }

    public void moduleColumnChanged(ModuleUIStatusEvent e)
    {
    }

    public void moduleMenuChanged(ModuleUIStatusEvent e)
    {
    }

    public void moduleParticipantMenuChanged(ModuleUIStatusEvent e)
    {
    }

    public void moduleToolbarChanged(ModuleUIStatusEvent e)
    {
    }

    public void moduleStatusBarChanged(ModuleUIStatusEvent e)
    {
    }

    public void moduleAuxControllerChanged(ModuleUIStatusEvent e)
    {
    }

    public void moduleAuxContentChanged(ModuleUIStatusEvent e)
    {
    }
}
