package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Class for messages delivered to {@link Channel}s. Instances of this class
 * are kept in a pool so that an allocation can be recycled after being consumed.
 * Each <code>ChannelDataEvent</code> object contains a {@link ProtocolBuffer}
 * which carries the message payload.
 */
public class ChannelDataEvent extends PooledObject implements Cloneable
{
   // Static fields:

   /** The lock controlling pool allocation */
   private static Object cdePoolLock = new Object();

   /** The pool used for allocation of <code>ChannelDataEvent</code>s */
   private static volatile ObjectPool cdePool = null;


   // Fields:

   /** The entity that sent the message. */
   private Object eventSrc = null;

   /**
    * The address of the client that sent the message. Server messages have
    * client 0 as their source.
    */
   private short source = -32767;

   /**
    * The address of the client to which this message was sent. Messages sent to
    * all clients have address 0 as the destination.
    */
   private short dest = -32767;

   /**
    * The group ID of the group from which this message was sent. -32767 means
    * 'no group'.
    */
   private short group = -32767;

   /** The name of the channel to which this message was sent */
   private String channel = null;

   /** The channel-specific command code for this message */
   private byte command = 0;

   /** The buffer containing the payload of this message */
   private ProtocolBuffer buffer = null;

   /** True if this message is associated with a group */
   private boolean hasGroup = false;

   /** The priority of this message */
   private byte priority = (byte) -1;

   /** Cached class object used to look up the pool */
   static Class chnlDataEventClass;


   // Constructor and initializers:

   /**
    * Pool initializer for PooledObject
    *
    * @see com.dormelio.util.PooledObject#poInit()
    */
   public void poInit()
   {
      super.poInit();

      source = -32767;
      group = -32767;
      channel = null;
      hasGroup = false;
      priority = (byte) -1;
   }


   /**
    * Pool cleanup for PooledObject
    *
    * @see com.dormelio.util.PooledObject#poCleanup()
    */
   public void poCleanup()
   {
      eventSrc = null;
      buffer = null;
   }


   /** The actual allocation mechanism for ChannelDataEvents */
   private static ChannelDataEvent alloc()
   {
      if (cdePool == null)
      {
         synchronized (cdePoolLock)
         {
            if (cdePool == null)
            {
               ObjectPool pool = ObjectPool.getInstance((chnlDataEventClass == null) ?
                  (chnlDataEventClass = classForName("com.dormelio.jinx.ChannelDataEvent")) : chnlDataEventClass);

                cdePool = pool;
            }
         }
      }

      return((ChannelDataEvent) cdePool.alloc());
   }


   /**
    * Get an empty <code>ChannelDataEvent</code> instance.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message,
    *   0 for all clients.
    * @param cmd a channel-specific command code for this event
    *
    * @return a new, empty <code>ChannelDataEvent</code> object
    */
   public static ChannelDataEvent getInstance(Object src, short to, byte cmd)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.dest = to;
      e.command = cmd;
      e.buffer = ProtocolBuffer.getInstance();

      return(e);
   }


   /**
    * Get a filled <code>ChannelDataEvent</code> instance.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message,
    *   0 for all clients.
    * @param cmd a channel-specific command code for this event
    * @param data the payload data for this event.
    *
    * @return a new, filled <code>ChannelDataEvent</code> object
    */
   public static ChannelDataEvent getInstance(Object src, short to, byte cmd,
      byte[] data)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.dest = to;
      e.command = cmd;

      e.buffer = ProtocolBuffer.getInstance(data);

      return(e);
   }


   /**
    * Get a filled <code>ChannelDataEvent</code> instance.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message,
    *   0 for all clients.
    * @param cmd a channel-specific command code for this event
    * @param data the payload data for this event.
    * @param dataOff the starting offset in <code>data</code> at which the
    *    payload content begins.
    * @param dataLen the number of bytes of data to be taken from the
    *    buffer.
    *
    * @return a new, filled <code>ChannelDataEvent</code> object
    */
   public static ChannelDataEvent getInstance(Object src, short to, byte cmd,
      byte[] data, int dataOff, int dataLen)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.dest = to;
      e.command = cmd;

      e.buffer = ProtocolBuffer.getInstance(data, dataOff, dataLen);

      return(e);
   }


   /**
    * Get a filled <code>ChannelDataEvent</code> instance.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message,
    *   0 for all clients.
    * @param cmd a channel-specific command code for this event
    * @param data the payload data for this event. A copy of this buffer
    *    will be made into the new payload buffer.
    *
    * @return a new, filled <code>ChannelDataEvent</code> object
    */
   public static ChannelDataEvent getInstance(Object src, short to, byte cmd,
      ProtocolBuffer data)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.dest = to;
      e.command = cmd;

      // Note: buffer copied here:
      e.buffer = (ProtocolBuffer) data.clone();

      return(e);
   }


   /**
    * Get an empty <code>ChannelDataEvent</code> instance associated with a
    * group.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message,
    *   0 for all clients.
    * @param grp the group ID that will be associated with this data.
    * @param cmd a channel-specific command code for this event
    *
    * @return a new, empty <code>ChannelDataEvent</code> object
    */
   public static ChannelDataEvent getInstance(Object src, short to, short grp,
                                              byte cmd)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.dest = to;
      e.group = grp;
      e.command = cmd;
      e.buffer = ProtocolBuffer.getInstance();
      e.hasGroup = true;

      return(e);
   }


   /**
    * Get a filled <code>ChannelDataEvent</code> instance associated with a
    * group.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message,
    *   0 for all clients.
    * @param grp the group ID that will be associated with this data.
    * @param cmd a channel-specific command code for this event
    * @param data the payload data for this event.
    * @param dataOff the starting offset in <code>data</code> at which the
    *    payload content begins.
    * @param dataLen the number of bytes of data to be taken from the
    *    buffer.
    *
    * @return a new, filled <code>ChannelDataEvent</code> object
    */
   public static ChannelDataEvent getInstance(Object src, short to, short grp,
      byte cmd, byte[] data, int dataOff, int dataLen)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.dest = to;
      e.group = grp;
      e.command = cmd;

      e.buffer = ProtocolBuffer.getInstance(data, dataOff, dataLen);
      e.hasGroup = true;

      return(e);
   }


   /**
    * Get a filled <code>ChannelDataEvent</code> instance associated with a
    * group, holding a copy of the given buffer.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message,
    *   0 for all clients.
    * @param grp the group ID that will be associated with this data.
    * @param cmd a channel-specific command code for this event
    * @param data the payload data for this event. A copy of this buffer will be
    *   made into the new payload buffer.
    *
    * @return a new, filled <code>ChannelDataEvent</code> object
    */
   protected static ChannelDataEvent getInstance(Object src, short to, short grp,
      byte cmd, ProtocolBuffer data)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.dest = to;
      e.group = grp;
      e.command = cmd;

      // Note: buffer copied here:
      e.buffer = (ProtocolBuffer) data.clone();
      e.hasGroup = true;

      return(e);
   }


   /**
    * Get a filled <code>ChannelDataEvent</code> instance that is a copy of a
    * pre-existing one except for the updated source and destination addresses.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message.
    * @param from the source address for the new instance.
    * @param orig the instance from which the new one is copied.
    *
    * @return a new, filled <code>ChannelDataEvent</code> object
    */
   public static ChannelDataEvent getInstance(Object src, short to, short from,
                                              ChannelDataEvent orig)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.source = from;
      e.dest = to;
      e.group = orig.group;
      e.channel = orig.channel;
      e.command = orig.command;

      // Note: buffer copied here:
      e.buffer = (ProtocolBuffer) orig.buffer.clone();
      e.hasGroup = orig.hasGroup;

      return(e);
   }


   /**
    * Create a fully specified message event.
    *
    * @param src the object originating the event, often the channel but not
    *    necessarily
    * @param to the address of the client to receive the data in this message.
    * @param from the address of the client that originated the message, or
    *    0 if the message originated at the server.
    * @param grp the group ID that will be associated with this data.
    * @param chnl the name of the channel that is receiving this data
    * @param pri the priority of this message
    * @param cmd a channel-specific command code for this event
    * @param buf the data buffer to associate with this event
    *
    * @return a new, filled <code>ChannelDataEvent</code> object
    */
   static ChannelDataEvent getInstance(Object src, short to, short from,
      short grp, String chnl, byte pri, byte cmd, ProtocolBuffer buf)
   {
      ChannelDataEvent e = alloc();

      e.eventSrc = src;
      e.source = from;
      e.dest = to;
      e.group = grp;
      e.channel = chnl;
      e.priority = pri;
      e.command = cmd;

      e.buffer = buf;
      e.hasGroup = true;

      return(e);
   }


   /**
    * Get the &quot;source&quot; of this message.
    *
    * @return the object that originated this message
    */
   public Object getSource()
   {
      return(eventSrc);
   }


   /**
    * Get the address of the client that originated the message. Messages sent
    * from the server return 0 for this value.
    *
    * @return the source of the message, which may be a client or the server
    */
   public short getSourceAddress()
   {
      return(source);
   }


   /**
    * Get the address of the destination client for this message, if known.
    * Messages sent to all clients return 0 for this value.
    *
    * @return the address of the intended recipient of this message, possibly
    *   0 for all
    */
   public short getDestinationAddress()
   {
      return(dest);
   }


   /**
    * Get the group ID for the group with which this message was sent.
    *
    * @return the group ID associated with this message, or -32767 if there
    *   is none.
    */
   public short getGroupID()
   {
      return(getGroupID((short) -32767));
   }


   /**
    * Get the group ID for the group with which this message was sent, specifying
    * a default value to return if the message is not associated with a group.
    *
    * @param dftGroupID a default group ID to be returned if the message does not
    *   pertain to a group.
    *
    * @return the group ID associated with this message (or the default value
    *   if there is none).
    */
   short getGroupID(short dftGroupID)
   {
      if (hasGroup)
      {
         return(group);
      }

      return(dftGroupID);
   }


   /**
    * Get the name of the channel with which this message is associated.
    *
    * @return the name of the channel targeted by this message, or null if
    *   none is set.
    */
   public String getChannel()
   {
      return(channel);
   }


   /**
    * Get the priority of this message
    *
    * @return the priority of the message, or -1 if the priority is undefined
    */
   public byte getPriority()
   {
      return(priority);
   }


   /**
    * Get the channel command
    *
    * @return the command byte for this message
    */
   public byte getCommand()
   {
      return(command);
   }


   /**
    * Get the size of this packet's contents
    *
    * @return the size of this packet's contents
    */
   public int size()
   {
      return(buffer.getSize());
   }


   /**
    * Get the entire contents of this packet's payload
    *
    * @return a buffer containing this event's payload
    */
   public byte[] getContents()
   {
      return(buffer.getPayload());
   }


   /**
    * Open an input stream to read the payload of this event.
    *
    * @return the input stream from which the payload of this event can be
    *   read.
    */
   public DataInputStream read()
   {
      return(buffer.readPayload());
   }


   /**
    * Open an output stream to write a payload to this message.
    *
    * @return the output stream used to write into this event's
    *   <code>ProtocolBuffer</code>
    */
   public DataOutputStream write()
   {
      return(buffer.addPayload());
   }


   /**
    * Get a buffer containing the payload of this event
    *
    * @return a buffer containing this event's payload
    */
   public ProtocolBuffer getBuffer()
   {
      return(buffer);
   }


   /** Remove the internal buffer from this instance */
   ProtocolBuffer removeBuffer()
   {
      ProtocolBuffer buf = buffer;

      buffer = null;
      return(buf);
   }


   /**
    * Override of {@link Object#clone()}, which creates a copy of
    * this <code>ChannelDataEvent</code> with an internal <code>ProtocolBuffer</code>
    * that is in turn a copy of the original's buffer.
    *
    * @see Object#clone()
    */
   public Object clone()
   {
      ChannelDataEvent copy = (ChannelDataEvent) cdePool.alloc();

      copy.eventSrc = eventSrc;
      copy.source = source;
      copy.dest = dest;
      copy.group = group;
      copy.channel = channel;
      copy.priority = priority;
      copy.command = command;
      copy.hasGroup = hasGroup;

      // duplicate buffer
      copy.buffer = (ProtocolBuffer) buffer.clone();

      return copy;
   }


   /**
    * Disposes of this <code>ChannelDataEvent</code> and its buffer.
    */
   public void dispose()
   {
      if (buffer != null)
      {
         buffer.dispose();
         buffer = null;
      }

      super.dispose();
   }


   /** Returns a short description of this instance */
   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append("ChannelDataEvent, source: ").append(source);
      buf.append(", dest: ").append(dest);
      buf.append(", group: ").append(group);
      buf.append(", channel: ").append(channel);
      buf.append(", command: ").append(command);
      buf.append(", hasGroup: ").append(hasGroup);

      return(buf.toString());
   }


   /**
    * Wrapper to Class.forName() that eliminates the required catch of an exception
    * at the point of invocation.
    *
    * @param className the name of the class to load.
    * @return the requested class
    */
   static Class classForName(String className){
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
