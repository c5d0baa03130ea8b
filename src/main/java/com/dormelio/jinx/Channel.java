package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.Swing;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 * A communications Channel. It handles higher-level methods of communication and delivers
 * requisite events. If you want to be a listener on this Channel, consider implementing a
 * {@link MessageListener} interface which allows more control over the input messages and provides
 * a transmit response mechanism.
 */
public class Channel
  implements
    MessageListener,
    ChannelDataListener
{
  /**
   * Used for sending BULK non-critical data.
   *
   * @see Channel#getPriority()
   */
  public static final byte BULK_DATA = -2; // bulk data
  /**
   * Used for sending NON-URGENT data.
   *
   * @see Channel#getPriority()
   */
  public static final byte NON_URGENT_DATA = -1;
  /**
   * Used for sending NORMAL, trivial, or regular events.
   *
   * @see Channel#getPriority()
   */
  public static final byte NORMAL_DATA = 0;
  /**
   * Used for sending EXPEDITED critical data.
   *
   * @see Channel#getPriority()
   */
  public static final byte EXPEDITED_DATA = 1;
  /**
   * Used for sending URGENT critical data.
   *
   * @see Channel#getPriority()
   */
  public static final byte URGENT_DATA = 2;
  /**
   * Static and shared by every Channel, so calling setSwingDelivery on any one channel switches
   * delivery mode for all of them.
   */
  private static volatile ObjectPool runPool = null; // a deliverer pool for sharing
  String name = null; // the name, should be constant
  byte priority = URGENT_DATA; // the default priority
  /**
   * A negative id means the channel is down; isUp and both send paths rely on this.
   */
  byte id = -1; // current channel id (-1 is not in)
  /**
   * -32767 is the unassigned address; showChannelData prints no "from" part for it.
   */
  short address = -32767; // current address
  JinxProtocol protocol = null; // an optional protocol
  DebugFlag trace = null; // debug tracing flag
  MessageListener mListener = null; // message listener
  ChannelListener cListener = null; // state change listener
  ChannelDataListener dListener = null; // channel data listener (updates)
  TransmitStatusListener tListener = null; // transmit status listener
  /**
   * Copy-on-write: it is only replaced, never changed in place, so join and leave can iterate
   * without taking listenLock.
   */
  ArrayList pListener = new ArrayList(); // participant listeners
  Object listenLock = new Object(); // used to lock listeners
  Connection connection = null; // the connection we're on

  Channel(String name, byte priority,
    ChannelListener cl, ChannelDataListener dl,
    Connection con)
  {
    this.name = name;
    this.priority = priority;
    cListener = cl;
    dListener = dl;
    connection = con;
    protocol = null;
    trace = Debug.getDebugFlag("jinx.protocol." + name);
  }

  /**
   * Gets the name of this channel.
   *
   * @return the name of the Channel
   */
  public String getName()
  {
    return name;
  }

  /**
   * Gets the ID of this channel.
   *
   * @return the ID assigned to the Channel or -1 if inactive
   */
  public byte getChannelID()
  {
    return id;
  }

  /**
   * Gets the transmit priority of this channel.
   *
   * @return the transmit priority of the Channel
   */
  public byte getPriority()
  {
    return priority;
  }

  /**
   * Sets the protocol driver for this channel. A null value may be used in which case no protocol
   * reporting will be delivered on the Channel. ProtocolBuffer messages will still be accessible
   * and received, but no command data will be made available.
   *
   * @param proto the JinxProtocol driver for this channel
   */
  public void setProtocol(JinxProtocol proto)
  {
    protocol = proto;
  }

  /**
   * Gets the protocol driver for this channel.
   *
   * @return the JinxProtocol driver for this channel or <i>null</i> if none
   */
  public JinxProtocol getProtocol()
  {
    return protocol;
  }

  /**
   * Gets the Connection the channel is using.
   *
   * @return the Connection associated with the Channel
   */
  public Connection getConnection()
  {
    return connection;
  }

  /**
   * Sets whether message deliveries from this Channel should be delivered inside Swing threads. If
   * <code>true</code> all message deliveries will be synchronized within the Swing thread (using
   * <code>invokeLater()</code>) so that no Swing locking will be necessary.
   *
   * @param useSwing whether Swing synchronization should be used for Channel delivery
   */
  public void setSwingDelivery(boolean useSwing)
  {
    // Does nothing when the requested mode is already in effect, so the pool is not fetched again.
    if (useSwing == getSwingDelivery())
    {
      return;
    }

    if (useSwing)
    {
      runPool = ObjectPool.getInstance(delivererClass == null
        ? delivererClass = classForName("com.dormelio.jinx.Channel$Deliverer")
        : delivererClass);
    }
    else
    {
      runPool = null;
    }
  }

  /**
   * Gets whether message deliveries from this Channel are set to be delivered inside Swing threads.
   *
   * @return <code>true</code> if Swing synchronization should be used for Channel delivery
   *
   * @see #setSwingDelivery
   */
  public boolean getSwingDelivery()
  {
    return runPool != null;
  }

  /**
   * Adds a message listener to this channel. Only one listener may be added to a channel.
   * TooManyListenersException will be thrown if a listener has already been added.
   *
   * @param lst the MessageListener to add
   */
  public void addMessageListener(MessageListener lst)
    throws TooManyListenersException
  {
    // The check is made before listenLock is taken; the lock guards only the assignment.
    if (mListener != null)
    {
      throw new TooManyListenersException(
        "Only one MessageListener allowed on a Channel");
    }

    Debug.lockEnter(this, "addMessageListener", "listenLock", listenLock);

    synchronized (listenLock)
    {
      mListener = lst;
    }

    Debug.lockLeave(this, "addMessageListener", "listenLock", listenLock);
  }

  /**
   * Removes a message listener to this channel.
   *
   * @param lst the MessageListener to remove
   */
  public void removeMessageListener(MessageListener lst)
  {
    Debug.lockEnter(this, "removeMessageListener", "listenLock", listenLock);

    synchronized (listenLock)
    {
      // Clears the listener only if it is the same instance; removing any other listener does
      // nothing.
      if (mListener == lst)
      {
        mListener = null;
      }
    }

    Debug.lockLeave(this, "removeMessageListener", "listenLock", listenLock);
  }

  /**
   * Adds a transmit status listener to this channel. Only one listener may be added to a channel.
   * TooManyListenersException will be thrown if a listener has already been added.
   *
   * @param lst the TransmitStatusListener to add
   */
  public void addTransmitStatusListener(TransmitStatusListener lst)
    throws TooManyListenersException
  {
    if (tListener != null)
    {
      throw new TooManyListenersException(
        "Only one TransmitStatusListener allowed on a Channel");
    }

    Debug.lockEnter(this, "addTransmitStatusListener", "listenLock", listenLock);

    synchronized (listenLock)
    {
      tListener = lst;
    }

    Debug.lockLeave(this, "addTransmitStatusListener", "listenLock", listenLock);
  }

  /**
   * Removes a transmit status listener to this channel.
   *
   * @param lst the TransmitStatusListener to remove
   */
  public void removeTransmitStatusListener(TransmitStatusListener lst)
  {
    Debug.lockEnter(this, "removeTransmitStatusListener", "listenLock", listenLock);

    synchronized (listenLock)
    {
      if (tListener == lst)
      {
        tListener = null;
      }
    }

    Debug.lockLeave(this, "removeTransmitStatusListener", "listenLock", listenLock);
  }

  /**
   * Sends a new event of channel data to the given destination address on at this Channel's
   * default priority.
   *
   * @param event the event to transmit
   *
   * <p> If the event wishes to be retained after returning from this method, it should be cloned.
   * If the event is to be discarded, {@link ChannelDataEvent#dispose()} should be called as the
   * event may have priority buffers that will otherwise not be disposed that may affect client and
   * memory performance.
   */
  public void onChannelData(ChannelDataEvent event)
  {
    onChannelData(event, NORMAL_DATA); // use the current priority
  }

  /**
   * Sends a new event of channel data to the given destination address on this Channel using a
   * given priority.
   *
   * @param event    the event to transmit
   * @param priority the urgency (offset from Channel's default priority) to send the event at
   *
   * <p> If the event wishes to be retained after returning from this method, it should be cloned.
   * If the event is to be discarded, {@link ChannelDataEvent#dispose()} should be called as the
   * event may have priority buffers that will otherwise not be disposed that may affect client and
   * memory performance.
   */
  public void onChannelData(ChannelDataEvent event, byte priority)
  {
    // Effective priority is the channel priority minus the offset, clamped to 0..4. With the
    // default URGENT_DATA (2): offset URGENT_DATA (2) gives 0, offset NORMAL_DATA (0) gives 2, and
    // offset BULK_DATA (-2) gives 4.
    byte pri =
      (byte) (this.priority - priority);
    // Sending on a channel that is down throws before the event is touched, so the caller still
    // owns it.
    if ((id < 0) || (mListener == null))
    {
      throw new IllegalStateException("Invalid state - Channel "
        + name + " is down.");
    }

    if (pri < 0)
    {
      pri = 0;
    }

    if (pri > 4)
    {
      pri = 4;
    }

    if (trace.show() || DebugFlags.PROTOCOL.show())
    {
      Debug.message(this, "onChannelData", "xmit(" + pri + ") - " + showChannelData(event));
    }

    // convert to message event
    MessageEvent e = MessageEvent.getInstance(
      this,
      address,
      event.getDestinationAddress(),
      event.getGroupID(connection.getGroupID()),
      pri, id,
      event.getCommand(),
      event.removeBuffer());
    // The message listener is called synchronously, and the event is disposed once it returns.
    // Callers must not use the event after this method.
    fireOnMessage(e);
    event.dispose();
  }

  /**
   * Requests notification of completion of transmit. A notification message will be delivered to
   * address when completed.
   *
   * @param addr the address to notify
   *
   * @see TransmitStatusListener
   */
  public void requestCompletionNotify(short addr)
  {
    requestCompletionNotify(addr, NORMAL_DATA, null);
  }

  /**
   * Requests notification of completion of transmit. A notification message will be delivered to
   * address when completed.
   *
   * @param addr    the address to notify
   * @param context the context to use for the notification
   *
   * @see TransmitStatusListener
   */
  public void requestCompletionNotify(short addr, Object context)
  {
    requestCompletionNotify(addr, NORMAL_DATA, context);
  }

  /**
   * Requests notification of completion of transmit. A notification message will be delivered to
   * address when completed.
   *
   * @param addr     the address to notify
   * @param priority the urgency (offset from Channel's default priority)
   *
   * @see TransmitStatusListener
   */
  public void requestCompletionNotify(short addr, byte priority)
  {
    requestCompletionNotify(addr, priority, null);
  }

  /**
   * Requests notification of completion of transmit. A notification message will be delivered to
   * address when completed.
   *
   * @param addr     the address to notify
   * @param priority the urgency (offset from Channel's default priority)
   * @param context  the context to use for the notification
   *
   * @see TransmitStatusListener
   */
  public void requestCompletionNotify(short addr, byte priority, Object context)
  {
    // Same offset arithmetic and 0..4 clamping as onChannelData.
    byte pri =
      (byte) (this.priority - priority);
    if ((id < 0) || (mListener == null))
    {
      throw new IllegalStateException("Invalid state - Channel "
        + name + " is down.");
    }

    // Negative addresses are rejected; showChannelData labels -1 as All and -2 as Others, so those
    // cannot be notification targets.
    if (addr < 0)
    {
      throw new IllegalArgumentException("Invalid address " + addr
        + " for completion notification.");
    }

    if (pri < 0)
    {
      pri = 0;
    }

    if (pri > 4)
    {
      pri = 4;
    }

    TransmitStatusEvent e = new TransmitStatusEvent(
      this,
      pri,
      address,
      addr,
      id,
      context);

    try
    {
      // Delivered synchronously; any exception is logged and not passed back to the caller.
      mListener.onTransmitStatus(e);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "requestCompletionNotify", ex, true);
    }
  }

  /**
   * The low-level channel delivers message events on this channel. Here we convert these events to
   * ChannelDataEvent messages and call {@link #fireChannelDataEvent} to deliver the event to
   * registered listeners.
   *
   * @param msg event for a message on this channel
   */
  public void onMessage(MessageEvent msg)
  {
    // create a clone for listeners (also preserving msg queue copy)
    ChannelDataEvent e =
      ChannelDataEvent.getInstance(
      this,
      msg.getDestinationAddress(),
      msg.getSourceAddress(),
      msg.getGroupID(),
      name, msg.getPriority(), msg.getCommand(),
      (ProtocolBuffer) msg.getContent().clone());
    // Even in Swing mode this returns before delivery, which is why Deliverer.init takes its own
    // clone before e is disposed below.
    fireChannelDataEvent(msg.getPriority(), e);
    e.dispose(); // will dispose the added copy
  }

  /**
   * Event notification informing this transmitter of a transmit state status change. The event may
   * indicate a transmission transmit, the completion of a transmission, or that a remote client has
   * completed reception of some transmission.
   *
   * @param event the notification event
   */
  public void onTransmitStatus(TransmitStatusEvent event)
  {
    // Reads the field once, so a concurrent removal cannot null it between the check and the call.
    TransmitStatusListener lst = tListener;
    if (lst == null)
    {
      return;
    }

    try
    {
      lst.transmitStatusChange(event);
    }
    catch (Throwable t)
    {
      Debug.exception(this, "onTransmitStatus", t, true);
    }
  }

  /**
   * Determines if this channel is currently up.
   *
   * @return <code>true</code> means communication on the channel is currently active,
   *         <code>false</code> otherwise
   */
  public boolean isUp()
  {
    return (id >= 0) && (mListener != null);
  }

  /**
   * Gets the ChannelController for this channel. The controller manages the state of the channel
   * and must be handled only by the entity containing the channel.
   */
  protected ChannelController getController()
  {
    // Every call returns a new adapter; whoever holds one can move this channel up, down or abort
    // it.
    return new ChannelController()
    {
      public void chnlUp(short addr, byte id)
      {
        up(addr, id);
      }

      public void chnlDown()
      {
        down();
      }

      public void chnlAbort()
      {
        abort();
      }

      public void chnlJoin(short addr)
      {
        join(addr);
      }

      public void chnlLeave(short addr)
      {
        leave(addr);
      }
    };
  }

  /**
   * Sets this channel to the UP state with its assigned id.
   */
  private void up(short addr, byte id)
  {
    this.id = id;
    address = addr;
    // Listeners hear about the state change before the participant watch is set.
    fireChannelEvent(1);

    // The watch is set only if participant listeners already exist; otherwise
    // addParticipantListener sets it later.
    if (!pListener.isEmpty())
    {
      connection.setWatch(id, true); // set the watch
    }
  }

  /**
   * Sets this channel to the DOWN state.
   */
  private void down()
  {
    // After id has been reset to -1, later down calls fire no second event and do not clear the
    // watch again.
    if (id >= 0)
    {
      if (!pListener.isEmpty())
      {
        connection.setWatch(id, false); // clear the watch
      }

      id = -1;
      fireChannelEvent(2);
    }
    // else we've already been down
  }

  /**
   * Sets this channel to an aborted state.
   */
  private void abort()
  {
    // Raises the event only; id, address and the watch are left as they were.
    fireChannelEvent(3);
  }

  /**
   * Notifies this channel a new client has joined.
   */
  private void join(short addr)
  {
    ParticipantEvent pe =
      new ParticipantEvent(this, this, addr);

    // Iterates over a snapshot of the list; a listener that throws is logged and does not stop the
    // others.
    for (Iterator i = pListener.iterator(); i.hasNext();)
    {
      try
      {
        ParticipantListener pl = (ParticipantListener) i.next();
        pl.joinChannel(pe);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "join", ex, true);
      }
    }
  }

  /**
   * Notifies this channel a client has left.
   */
  private void leave(short addr)
  {
    ParticipantEvent pe =
      new ParticipantEvent(this, this, addr);

    // Iterates over a snapshot of the list; a listener that throws is logged and does not stop the
    // others.
    for (Iterator i = pListener.iterator(); i.hasNext();)
    {
      try
      {
        ParticipantListener pl = (ParticipantListener) i.next();
        pl.leaveChannel(pe);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "leave", ex, true);
      }
    }
  }

  /**
   * Adds a participant listener. The listener will be notified of participant entries and
   * departures.
   *
   * @param pl the listener to add
   */
  public void addParticipantListener(ParticipantListener pl)
  {
    boolean setWatch = false;

    Debug.lockEnter(this, "addParticipantListener", "listenLock", listenLock);

    synchronized (listenLock)
    {
      // True only when this add moves the list from empty to non-empty, so the watch is set once
      // and not on every add.
      setWatch = pListener.isEmpty();
      // Adding a listener that is already registered leaves the list unchanged.
      if (!pListener.contains(pl))
      {
        // add, guaranteeing copy
        ArrayList copy = (ArrayList) pListener.clone();
        copy.add(pl);

        // change memory copy
        pListener = copy; // atomic
      }
    }

    Debug.lockLeave(this, "addParticipantListener", "listenLock", listenLock);

    // The connection is called after listenLock has been released.
    if (setWatch)
    {
      connection.setWatch(id, true); // set the watch
    }
  }

  /**
   * Removes a participant listener.
   *
   * @param pl the listener to remove
   */
  public void removeParticipantListener(ParticipantListener pl)
  {
    boolean clrWatch = false;

    Debug.lockEnter(this, "removeParticipantListener",
      "listenLock", listenLock);

    synchronized (listenLock)
    {
      if (pListener.contains(pl))
      {
        // remove, guaranteeing copy
        ArrayList copy = (ArrayList) pListener.clone();
        copy.remove(pl);

        // change memory copy
        clrWatch = copy.isEmpty();
        pListener = copy; // atomic
      }
    }

    Debug.lockLeave(this, "removeParticipantListener",
      "listenLock", listenLock);

    if (clrWatch)
    {
      connection.setWatch(id, false); // remove the watch
    }
  }

  private void fireChannelEvent(int action)
  {
    if (cListener == null)
    {
      return;
    }

    ChannelEvent e = new ChannelEvent(this, name, action);
    if (DebugFlags.CHANNELS.show())
    {
      Debug.message(this, "fireChannelEvent", e.toString());
    }

    // In Swing mode a new, unpooled runnable is queued, and the listener is called later on the
    // Swing thread.
    if (runPool != null)
    {
      Swing.invokeLater(new SwingChannelEvent(cListener, e));
    }
    else
    {
      try
      {
        cListener.channelStateChanged(e);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "fireChannelEvent", ex, true);
      }
    }
  }

  private void fireChannelDataEvent(byte pri, ChannelDataEvent event)
  {
    if (dListener == null)
    {
      return;
    }

    if (trace.show() || DebugFlags.PROTOCOL.show())
    {
      Debug.message(this, "fireChannelDataEvent", "recv(" + pri + ") - " + showChannelData(event));
    }

    if (runPool != null)
    {
      // Pooled runnable; init clones the event because the caller disposes the original as soon as
      // this method returns.
      Deliverer runnable = (Deliverer) runPool.alloc();
      runnable.init(dListener, event, this);
      Swing.invokeLater(runnable);
    }
    else
    {
      try
      {
        // Throwable is caught here, so even errors thrown by a listener do not escape to the
        // protocol layer.
        dListener.onChannelData(event);
      }
      catch (Throwable t)
      {
        Debug.exception(this, "fireChannelDataEvent", t, true,
          "processing " + showChannelData(event));
      }
    }
  }

  /**
   * Delivers a new message event to a listener registered as a MessageListener on this Channel.
   *
   * @param event the event to deliver
   */
  private void fireOnMessage(MessageEvent event)
  {
    // With nobody to take the event, it is disposed here; otherwise the message listener takes
    // ownership of it.
    if (mListener == null)
    {
      event.dispose();
      return; // ignore
    }

    try
    {
      mListener.onMessage(event);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireOnMessage", ex, true);
    }
  }

  /**
   * Builds a one-line trace: source, destination, channel name and, if a protocol is set, the
   * decoded command.
   */
  private String showChannelData(ChannelDataEvent e)
  {
    StringBuffer b = new StringBuffer();
    // The stream is handed to protocol.messageToString and closed at the end; errors from closing
    // it are ignored.
    DataInputStream str = e.read();
    short from = e.getSourceAddress();
    short to = e.getDestinationAddress();

    // Source 0 is shown as Server; the unassigned -32767 adds no text.
    switch (from)
    {
      case -32767:
        break;
      case 0:
        b.append("from Server");
        break;
      default:
        b.append("from ");
        b.append(from);
        break;
    }

    b.append(" to ");
    switch (to)
    {
      case 0:
        b.append("Server");
        break;
      case -1:
        b.append("All");
        break;
      case -2:
        b.append("Others");
        break;
      default:
        b.append(to);
        break;

    }

    b.append(" on ");
    b.append(name);
    if (protocol != null)
    {
      b.append(": ");
      b.append(protocol.messageToString(e.getCommand(), str));
    }

    try
    {
      str.close();
    }
    catch (Exception ex)
    {
    }

    return b.toString();
  }

  static Class delivererClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * An object which pool delivery runnables to be delivered in a Swing thread.
   */
  static class Deliverer
    extends PooledObject
    implements
      Runnable
  {
    private ChannelDataListener l;
    private ChannelDataEvent e;
    private Channel c;

    /**
     * Initialize this recipient for delivery.
     *
     * @param l the listener to deliver to
     * @param e the event to deliver
     * @param c the channel the event came from
     */
    public void init(ChannelDataListener l, ChannelDataEvent e, Channel c)
    {
      this.l = l;
      // Holds its own clone, because the original is disposed before the Swing thread runs this.
      this.e = (ChannelDataEvent) e.clone();
      this.c = c;
    }

    public void poCleanup()
    {
      l = null;
      e = null;
      c = null;
    }

    //~ Runnable interface

    /**
     * Deliver the given event to the given listener and then dispose the event.
     */
    public void run()
    {
      try
      {
        l.onChannelData(e);
      }
      catch (Throwable t)
      {
        Debug.exception(this, "run", t, true,
          "processing " + c.showChannelData(e));
      }

      // The event is disposed before the object is returned to the pool, because poCleanup clears
      // e.
      e.dispose();
      dispose(); // currently running, can now be reclaimed
    }
  }

  /**
   * A simple class that runs a channel event inside a Swing thread.
   */
  class SwingChannelEvent
    implements
      Runnable
  {
    private ChannelListener l;
    private ChannelEvent e;

    //~ Constructors ---------------------------------------------------------------------------

    /**
     * Create a deliverer.
     *
     * @param l the listener to deliver to
     * @param e the event to deliver
     */
    public SwingChannelEvent(ChannelListener l, ChannelEvent e)
    {
      this.l = l;
      this.e = e;
    }

    //~ Methods --------------------------------------------------------------------------------

    /**
     * Deliver the given event to the given listener.
     */
    public void run()
    {
      try
      {
        l.channelStateChanged(e);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "run", ex, true);
      }
    }
  }
}
