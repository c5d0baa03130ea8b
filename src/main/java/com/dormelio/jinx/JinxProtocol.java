package com.dormelio.jinx;

import java.io.DataInputStream;
import java.util.List;

/**
 * The definition of a protocol carried on a session: its channels, its
 * shared properties, the text of its messages and its responder.
 *
 * @see JinxProtocolAdapter
 */
public interface JinxProtocol
{
    /**
     * Returns the {@link JinxProtocolChnl channels} of the protocol.
     */
    public List getChannels();

    public JinxProtocolChnl getChannel(String name);

    /**
     * Returns the {@link JinxProtocolProp properties} of the protocol.
     */
    public List getProperties();

    public JinxProtocolProp getProperty(String name);

    public String commandToString(byte cmd);

    public String messageToString(byte cmd, DataInputStream str);

    public ProtocolResponder getResponder();

    /**
     * Returns the name of the shared property that holds the protocol's
     * version, or null.
     */
    public String getVersionProperty();

    public String getProtocolVersion();
}
