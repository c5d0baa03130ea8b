package com.dormelio.jinx;

/**
 * A channel defined by a protocol: its name and priority.
 */
public class JinxProtocolChnl
{
    private String name;
    private byte priority;

    public JinxProtocolChnl(String name, byte pri)
    {
        this.name = name;
        priority = pri;
    }

    public String getName()
    {
        return (name);
    }

    public byte getPriority()
    {
        return (priority);
    }
}
