/*
 * A PacketEvent that adds a channel byte and a command byte, taken from a shared ObjectPool
 * instead of being built with new. getInstance takes an instance from the pool, fills the packet
 * fields through packetInitInstance, and then sets channel and command. clone follows the same
 * pooled path and copies fields through cloneInto.
 */
package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;

/**
 * An object that wraps up infrmation about a Message.
 */
public class MessageEvent extends PacketEvent implements Cloneable
{
  private static Object msgPoolLock = new Object();
  /**
   * Created lazily with double-checked locking; volatile makes the pool reference safe to read
   * outside the lock.
   */
  private static volatile ObjectPool msgPool = null;

  private byte channel = 0;
  private byte command = 0;

  /**
   * {@inheritDoc}
   */
  public void poInit()
  {
    super.poInit();
  }

  private static MessageEvent alloc()
  {
    if (msgPool == null) {
      synchronized (msgPoolLock) {
        if (msgPool == null) {
          ObjectPool pool = ObjectPool.getInstance(MessageEvent.class);
          msgPool = pool;
        }
      }
    }

    return (MessageEvent) msgPool.alloc();
  }

  /**
   * The two getInstance overloads differ only in the payload type, a byte array or a
   * ProtocolBuffer, which is passed straight to packetInitInstance.
   */
  public static MessageEvent getInstance(Object source, short src, short dst, short grp, byte pri, byte chnl, byte cmd, byte[] payload)
  {
    MessageEvent e = alloc();
    e.packetInitInstance(source, src, dst, grp, pri, payload);
    e.channel = chnl;
    e.command = cmd;

    return e;
  }

  public static MessageEvent getInstance(Object source, short src, short dst, short grp, byte pri, byte chnl, byte cmd, ProtocolBuffer payload)
  {
    MessageEvent e = alloc();
    e.packetInitInstance(source, src, dst, grp, pri, payload);
    e.channel = chnl;
    e.command = cmd;

    return e;
  }

  public byte getChannel()
  {
    return channel;
  }

  public byte getCommand()
  {
    return command;
  }

  /**
   * {@inheritDoc}
   */
  public Object clone()
  {
    // Takes the copy from the pool instead of Object.clone, so the copy is a pooled instance like
    // those from getInstance.
    MessageEvent e = (MessageEvent) msgPool.alloc();
    cloneInto(e);

    return e;
  }

  /**
   * {@inheritDoc}
   */
  protected void cloneInto(MessageEvent e)
  {
    // Copies the packet fields first, then the two fields that MessageEvent adds.
    super.cloneInto(e);
    e.channel = channel;
    e.command = command;
  }

  /**
   * {@inheritDoc}
   */
  public String toString(boolean verbose)
  {
    // The length comes from the content size; verbose does not change the output.
    int len = getContent().getSize();

    String str =
      "MessageEvent, source: " + getSource() + ", from: " + getSourceAddress() + ", to: " + getDestinationAddress() +
      ", group: " + getGroupID() + ", priority: " + getPriority() + "[chnl=" + channel + ",cmd=" + command +
      ",len=" + len + "]";

    return str;
  }
}
