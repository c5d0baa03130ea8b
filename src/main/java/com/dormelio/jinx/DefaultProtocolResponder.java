/*
 * Acquires channels on a Connection when join is called and releases them in leave. It acquires
 * either the single named channel given to the String constructor or every channel the
 * JinxProtocol lists, in list order. The acquired Channel objects are kept in channels for lookup
 * by name and for sending data. Notable-event listeners are kept in a copy-on-write list, so
 * firing can iterate without holding listenerLock.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class DefaultProtocolResponder implements ProtocolResponder
{
  /**
   * Each constructor sets only one of protocol or cName; join tests cName first.
   */
  private JinxProtocol protocol = null;
  private String cName = null;

  /**
   * Stays null until join is called, so getClientList returns null before then.
   */
  protected Connection connection;
  protected LinkedList channels = new LinkedList();
  /**
   * Both listeners are passed to acquireChannel only inside join, so set them before join for them
   * to take effect.
   */
  private ChannelListener chnListener = null;
  private ChannelDataListener dataListener = null;

  /**
   * A list of "notable event" listeners to be notified of notable events
   * processed by this protocol responder. The list is only created when the first listener is added (a lazy approach).
   * When it is modified a new list is created and the old is discarded to make
   * this class thread-safe, especially for the non-synchronized iteration when
   * firing events.
   */
  private ArrayList notableListeners = null;

  /**
   * A lock for thread-safe use of the listener lists. This lock should also be
   * grabbed if events are to be thread-safe, especially if the list is to be
   * iterated in the delivery method.
   */
  private Object listenerLock = new Object();


  public DefaultProtocolResponder(JinxProtocol proto)
  {
    protocol = proto;
  }

  public DefaultProtocolResponder(String channelName)
  {
    cName = channelName;
  }

  protected ClientList getClientList()
  {
    if (connection == null) {
      return null;
    }

    return connection.getClientList();
  }

  protected void setChannelListener(ChannelListener lst)
  {
    chnListener = lst;
  }

  protected void setChannelDataListener(ChannelDataListener lst)
  {
    dataListener = lst;
  }

  /**
   * {@inheritDoc}
   */
  public void join(Connection connection, String channel)
  {
    // The connection is stored even if every acquisition below fails.
    this.connection = connection;

    if (cName != null) {
      try {
        // A failed acquisition is logged and the channel is left out of the list. In the protocol
        // branch the loop then goes on to the remaining channels.
        Channel chnl = connection.acquireChannel(cName, JinxPriority.NORMAL, chnListener, dataListener);
        channels.add(chnl);
      }
      catch (JinxChannelException ex) {
        Debug.exception(this, "join", ex, true);
      }
    }
    else if (protocol != null) {
      Iterator i = protocol.getChannels().iterator();

      while (i.hasNext()) {
        JinxProtocolChnl info = (JinxProtocolChnl) i.next();

        try {
          Channel chnl = connection.acquireChannel(info.getName(), info.getPriority(), chnListener, dataListener);
          channels.add(chnl);
        }
        catch (JinxChannelException ex) {
          Debug.exception(this, "join", ex, true);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void leave(String channel)
  {
    // The channel argument is not consulted: every acquired channel is released and removed.
    // Before join the list is empty, so the null connection is never touched.
    Iterator i = channels.iterator();

    while (i.hasNext()) {
      Channel chnl = (Channel) i.next();
      connection.releaseChannel(chnl);
      i.remove();
    }
  }

  /**
   * Linear search by exact name; the parameter shadows the cName field, and a null name returns
   * null.
   */
  public Channel getChannel(String cName)
  {
    if (cName == null) {
      return null;
    }

    Iterator i = channels.iterator();

    while (i.hasNext()) {
      Channel chnl = (Channel) i.next();

      if (cName.equals(chnl.getName())) {
        return chnl;
      }
    }

    return null;
  }

  /**
   * Returns the first channel acquired, which in the protocol case is the first one the protocol
   * lists.
   */
  public Channel getChannel()
  {
    if (channels.isEmpty()) {
      return null;
    }

    return (Channel) channels.getFirst();
  }

  /**
   * Throws when the name is null or was not acquired, because getChannel returns null in both
   * cases.
   */
  public void sendDataOnChannel(String cName, ChannelDataEvent data)
  {
    Channel chnl = getChannel(cName);

    if (chnl == null) {
      throw new IllegalArgumentException("Channel not found: " + cName);
    }

    chnl.onChannelData(data);
  }

  /**
   * {@inheritDoc}
   */
  public void addNotableEventListener(NotableEventListener l)
  {
    if (l == null) {
      return;
    }

    // Copy-on-write: a new list is built and then swapped in, and a published list is never
    // changed, so readers that took the old reference still see a consistent list. A listener
    // already present is ignored.
    synchronized (listenerLock) {
      ArrayList neoList;

      if (notableListeners != null) {
        if (notableListeners.contains(l)) {
          return;
        }

        neoList = new ArrayList(notableListeners.size() + 1);
        neoList.addAll(notableListeners);
      }
      else {
        neoList = new ArrayList();
      }

      neoList.add(l);
      notableListeners = neoList;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeNotableEventListener(NotableEventListener l)
  {
    if (l == null) {
      return;
    }

    synchronized (listenerLock) {
      if (notableListeners != null) {
        if (!notableListeners.contains(l)) {
          return;
        }

        // Copy, remove, then publish, following the same rule as add.
        ArrayList neoList = new ArrayList(notableListeners);
        neoList.remove(l);
        notableListeners = neoList;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  protected void fireNotableEventListeners(String category, Object data)
  {
    // Uses this responder as the event source.
    this.fireNotableEventListeners(this, category, data);
  }

  /**
   * {@inheritDoc}
   */
  protected void fireNotableEventListeners(Object src, String category, Object data)
  {
    NotableEventEvent ev = null;
    // The field is read once, so the whole loop uses one snapshot even if listeners are added or
    // removed during it.
    ArrayList listeners = notableListeners;

    if (listeners == null) {
      return;
    }

    Iterator iter = listeners.iterator();

    while (iter.hasNext()) {
      Object cur = iter.next();

      if (!(cur instanceof NotableEventListener)) {
        continue;
      }

      try {
        NotableEventListener nel = ((NotableEventListener) cur);

        if (nel == null) {
          continue;
        }

        // A single event is built lazily and shared by all listeners. No event is built when the
        // list is empty.
        if (ev == null) {
          ev = new NotableEventEvent(src, category, data);
        }

        nel.takeNote(ev);
      }
      catch (Throwable t) {
        Debug.exception(this, "fireNotableEventListeners", t, true);
      }
    }
  }
}
