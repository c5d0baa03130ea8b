package com.dormelio.jinx;

import com.dormelio.util.Debug;

/**
 * <p>A simple class used by {@link RSocket} and {@link QSocket} to maintain an
 * efficient circular buffer used when tracking packets that have failed due to
 * excessive retransmissions.  This class will collect information about all
 * incoming and outgoing requests during the period before problems arise to aid
 * in diagnosing the problem.</p>
 *
 * @see RSocket
 * @see QSocket
 */
public class
   PacketHistory
{
   /**
    * <p>The history entries maintained in the circular buffer.</p>
    */
   private HistoryEntry[] history;

   /**
    * <p>The total number of history entries available.</p>
    */
   private int size;

   /**
    * <p>A simple data class that will hold a 'summary' of each packet or packet
    * fragment sent or received.  Note this is <b>not</b> a complete record of
    * a packet, but enough information to identify the source or target and how
    * the packet is constructed, without requiring the entire packet and it's
    * contents to be held in memory.</p>
    */
   static class
      HistoryEntry
   {
      /**
       * <p>The packet or fragment source address.</p>
       */
      public short from;

      /**
       * <p>The packet or fragment destination address.</p>
       */
      public short to;

      /**
       * <p>The packet or fragment group id.</p>
       */
      public short grp;

      /**
       * <p>The packet or fragment priority value.</p>
       */
      public byte pri;

      /**
       * <p>The length, in bytes, of the packet's contents.</p>
       */
      public int len;

      /**
       * <p>The packet or fragment id number.</p>
       */
      public byte id;

      /**
       * <p>The number of fragments left before this fragment completes.  For
       * complete packets this number is zero.</p>
       */
      public short left;

      /**
       * <p>The packet or fragment channel number.</p>
       */
      public byte chnl;

      /**
       * <p>Command bits set in this fragment.</p>
       */
      public byte cmd;

      /**
       * <p>Initializes the history entry.</p>
       *
       * @param from the packet or fragment source address.
       * @param to the packet or fragment destination address.
       * @param grp the packet or fragment group id.
       * @param pri the packet or fragment priority value.
       * @param len the length, in bytes, of the packet's contents.
       * @param id the packet or fragment id number.
       * @param left the number of fragments left before this fragment completes.
       * For complete packets this number is zero.
       * @param chnl the packet or fragment channel number.
       * @param cmd command bits set in this fragment.
       */
      public void
         set(
            short from, short to, short grp, byte pri, int len, byte id,
                short left, byte chnl, byte cmd
         )
      {
         // Entries are overwritten in place, so recording a packet never allocates and each slot
         // keeps whatever it last held.
         this.from = from;
         this.to = to;
         this.grp = grp;
         this.pri = pri;
         this.len = len;
         this.id = id;
         this.left = left;
         this.chnl = chnl;
         this.cmd = cmd;
      }

      /**
       * <p>Provides a simple string representation of the history entry for use
       * in a debug message.</p>
       *
       * @return a simple string representation of the history entry.
       */
      public String
         toString()
      {
         // Format is from->to(priorityName,grp)[id/left] channel chnl, cmd cmd, len bytes; byte
         // and short fields print as signed decimals, so a cmd of 0x80 shows as -128.
         return(
            new StringBuffer().append(
               from
            ).append(
               "->"
            ).append(
               to
            ).append(
               "("
            ).append(
               JinxPriority.getPriorityName(pri)
            ).append(
               ","
            ).append(
               grp
            ).append(
               ")["
            ).append(
               id
            ).append(
               "/"
            ).append(
               left
            ).append(
               "] channel "
            ).append(
               chnl
            ).append(
               ", cmd "
            ).append(
               cmd
            ).append(
               ", "
            ).append(
               len
            ).append(
               " bytes"
            ).toString()
         );
      }
   }

   /**
    * <p>The index of the first valid entry in the history list, or -1 if the
    * history list is empty.</p>
    */
   private int oldest = -1;

   /**
    * <p>The index of the last valid entry in the history list, or -1 if the
    * history list is empty.</p>
    */
   private int latest = -1;

   /**
    * <p>Constructs a packet history log with a default number of log entries
    * (64).</p>
    */
   public
      PacketHistory()
   {
      // Keeps the last 64 fragments recorded.
      this(64);
   }

   /**
    * <p>Constructs a packet history log containing the given number of
    * entries.</p>
    *
    * @param size the number of packets to be collected before the history log
    * starts overwriting the earliest entries.
    */
   public
      PacketHistory(int size)
   {
      // size must be at least 1: with 0 the first add indexes history[0] of an empty array and
      // throws, and a negative size fails at the allocation below.
      this.size = size;

      history = new HistoryEntry[size];

      // Every slot is filled up front so add and dump never meet a null entry.
      for (int i = 0; i < size; history[i++] = new HistoryEntry());
   }

   /**
    * <p>Records a packet in the history of send requests.</p>
    *
    * @param e the packet event to be recorded in the history.
    * @param id the ID number assigned to the packet's fragment.
    * @param left the number of fragments still needed to complete the packet.
    * @param chnl THe packet channel number.
    * @param cmd Command bits set in the header.
    *
    * @throws NullPointerException if e is null.
    */
   public void
      add(PacketEvent e, byte id, short left, byte chnl, byte cmd)
   {
      add(
         e.getSourceAddress(), e.getDestinationAddress(), e.getGroupID(),
            e.getPriority(), e.getContent().getSize(), id, left, chnl, cmd
      );
   }

   /**
    * <p>Records a packet fragment in the packet history log.</p>
    *
    * @param from source address for data fragment.
    * @param to destination address for data fragment.
    * @param grp packet group ID.
    * @param pri packet priority.
    * @param len length of enclosed data.
    * @param id ID number assigned to the packet.
    * @param left number of fragments remaining.
    * @param chnl channel number assigned to this fragment.
    * @param cmd Command bits set in the header.
    */
   public void
      add(
         short from, short to, short grp, byte pri, int len, byte id,
            short left, byte chnl, byte cmd
      )
   {
      // Advance to the next slot, wrapping to 0 past the end; with size 4, latest goes 2, 3, 0, 1.
      if (++latest == size)
      {
         latest = 0;
      }

      history[latest].set(from, to, grp, pri, len, id, left, chnl, cmd);

      // latest landing on oldest means the buffer was full and the oldest entry was just
      // overwritten, so oldest moves one slot on, wrapping the same way. With size 3 the fourth
      // add leaves latest 0 and oldest 1.
      if (latest == oldest)
      {
         if (++oldest == size)
         {
            oldest = 0;
         }
      }
      else if (oldest < 0)
      {
         // Only the first add gets here: both indices were -1 and latest is now 0.
         oldest = latest;
      }
   }

   /**
    * <p>Sends the contents of the packet request log to Debug.message so it will
    * be logged to the log file when debugging is active.</p>
    */
   public void
      dump()
   {
      // An empty history logs nothing.
      if (latest < 0)
      {
         return;
      }

      // With size 4, six adds leave oldest 2 and latest 1, logged in slot order 2, 3, 0, 1. A full
      // buffer that has not wrapped yet has oldest 0 and latest size-1 and takes the else branch.
      if (latest < oldest)
      {
         /*
          * The latest entry in the history log precedes the oldest, so it must
          * have wrapped around the end of the list and started overwriting the
          * earliest entries.  As such, we first display the entries from the
          * oldest index to the end of the list.
          */
         for (int i = oldest; i < size; i++)
         {
            Debug.message("    " + history[i]);
         }

         /*
          * Output the remaining entries, from 0 to the latest index.
          */
         for (int i = 0; i <= latest; i++)
         {
            Debug.message("    " + history[i]);
         }
      }
      else
      {
         /*
          * The easy way: Iterate over the entries and display in a normal
          * oldest->latest order.
          */
         for (int i = oldest; i <= latest; i++)
         {
            Debug.message("    " + history[i]);
         }
      }
   }
}
