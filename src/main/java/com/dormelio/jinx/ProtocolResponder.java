package com.dormelio.jinx;

/**
 * The part of a protocol that joins its channels on a connection and
 * answers on them.
 *
 * @see DefaultProtocolResponder
 */
public interface ProtocolResponder
{
    /**
     * Acquires on the connection the protocol's channels whose names match
     * the filter (null for all).
     */
    public void join(Connection connection, String channel);

    /**
     * Releases the joined channels whose names match the filter (null for all).
     */
    public void leave(String channel);

    public Channel getChannel(String cName);

    public Channel getChannel();

    public void sendDataOnChannel(String cName, ChannelDataEvent data);

    public void addNotableEventListener(NotableEventListener l);

    public void removeNotableEventListener(NotableEventListener l);
}
