package com.dormelio.jinx;

import java.io.Serializable;

/**
 * A shared property defined by a protocol: its name, scope (client, global
 * or group; see {@link ControlProtocol}), default value and access
 * controller.
 */
public class JinxProtocolProp
{
    private String name;
    private byte scope;
    private Serializable dft;
    private PropertyAccessController controller;

    public JinxProtocolProp(String name, byte scope, Serializable dft, PropertyAccessController ctl)
    {
        this.name = name;
        this.scope = scope;
        this.dft = dft;
        controller = ctl;
    }

    public String getName()
    {
        return (name);
    }

    public byte getScope()
    {
        return (scope);
    }

    public Serializable getDefault()
    {
        return (dft);
    }

    public PropertyAccessController getAccessController()
    {
        return (controller);
    }
}
