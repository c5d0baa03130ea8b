package com.dormelio.jinx;

/**
 * The handle through which the protocol moves a channel up, down or to
 * aborted, and tells it of the clients that join and leave it.
 *
 * @see Channel#getController
 */
public interface ChannelController
{
    public void chnlUp(short addr, byte id);

    public void chnlDown();

    public void chnlAbort();

    public void chnlJoin(short addr);

    public void chnlLeave(short addr);
}
