package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.TimerResolution;

/**
 * <p>This class is a {@link PriorityScheduler} implementation that will
 * throttle output from a priority queue so that the output meets the
 * constraints of a specific output LimitSet.</p>
 */
public class
   PacketScheduler
   implements PriorityScheduler
{
   /**
    * <p>The reported OS timer resolution.</p>
    */
   private long resolution = TimerResolution.get();

   /**
    * <p>If not zero, this value determines the next time that transmission may
    * continue.  If this value is zero, transmission may resume immediately.</p>
    */
   private long nextPacketTime = 0;

   /**
    * <p>The buffer size (in bytes) for the throttler.  The throttler will be
    * allowed to 'buffer' up to this many bytes without a processing
    * delay.</p>
    *
    * @see #getProcessDelay(int,Object,long)
    */
   private int bufferSize = 1024;

   /**
    * <p>The number of bytes still available in the current buffer.</p>
    */
   private int bufferLeft = bufferSize;

   /**
    * <p>The number of bytes consumed in the current buffer.</p>
    */
   private int bufferUsed = 0;

   /**
    * <p>True if the current buffer is empty.  In order to prevent the
    * scheduler from refusing to allow sending of anything larger than the
    * current buffer (and thus never allow that packet to go out), the scheduler
    * must ALWAYS allow at least ONE packet to be sent for each time period, or
    * buffer.  If the scheduler rejects a packet, and the buffer is currently
    * empty, the scheduler must allow a single packet to be processed immediately
    * before invoking a processing delay.</p>
    */
   private boolean bufferEmpty = true;

   /**
    * <p>The list of bandwidth limits governing this scheduler.  This list
    * contains ALL limits and will be updated by this scheduler as packets are
    * sent.</p>
    */
   private LimitSet limits = null;

   /**
    * <p>The specific bandwidth limit governing this scheduler.</p>
    */
   private BandwidthLimit limit = new BandwidthLimit(1000000, true);

   /**
    * <p>Constructs a new packet scheduler instance.</p>
    *
    * @param limits and additional bandwidth limits required by this application.
    * This may be null if there are no additional bandwidth limits.
    */
   public
      PacketScheduler(BandwidthLimit[] limits)
   {
      // The scheduler's own limit always goes first, so the array holds one more element than the
      // caller's.
      BandwidthLimit[] lim;

      if (limits == null)
      {
         lim = new BandwidthLimit[] {
            limit
         };
      }
      else
      {
         lim = (BandwidthLimit[])(
            new BandwidthLimit[limits.length + 1]
         );

         // Two extra limits give {limit, limits[0], limits[1]}; the caller's order is kept.
         lim[0] = limit;
         System.arraycopy(limits, 0, lim, 1, limits.length);
      }

      // setBandwidth changes the same BandwidthLimit object placed at index 0 here, so later
      // bandwidth changes act through this set.
      this.limits = new LimitSet(lim);
   }

   /**
    * <p>Returns the available bandwidth limit, in bits per second.</p>
    *
    * @return the current bandwidth limit, in bits per second.
    */
   public int
      getBandwidth()
   {
      return((int)limit.getLimit());
   }

   /**
    * <p>Sets the available bandwidth limit, in bits per second.</p>
    *
    * @param bps the desired bandwidth limit, in bits per second.
    */
   public void
      setBandwidth(int bps)
   {
      limit.setLimit(bps);
   }

   /**
    * <p>Gets the buffer size, in bytes, used by this scheduler.  This value
    * sets the number of bytes that may be processed without a processing
    * delay once the buffer holds data.</p>
    *
    * @return the current buffer size, in bytes.
    */
   public int
      getBufferSize()
   {
      return(bufferSize);
   }

   /**
    * <p>Sets the buffer size, in bytes, used by this scheduler.</p>
    *
    * @param size the desired buffer size, in bytes.
    *
    * @see #getBufferSize
    */
   public void
      setBufferSize(int size)
   {
      // Takes effect at the next flush, the only place bufferLeft is reset from bufferSize.
      bufferSize = size;
   }

   /**
    * <p>Gets the transmit size for the given payload.</p>
    */
   private int
      getTransmitSize(Object o)
   {
      if (o instanceof PacketEvent)
      {
         PacketEvent p = (PacketEvent)o;

         try
         {
            // Content size plus 10 bytes; a 490-byte payload counts as 500. Any failure reading
            // the size counts as 0 rather than stopping the queue.
            return((int)(p.getContent().getSize() + 10));
         }
         catch (Exception e)
         {
            return(0);
         }
      }
      else if (o instanceof ControlPacket)
      {
         ControlPacket c = (ControlPacket)o;

         return(c.size());
      }
      else if (o instanceof TransmitStatusEvent)
      {
         return(0);
      }

      Debug.error(
         this, "processingNotify",
            "Unknown object type in priority queue: " + o.getClass().getName()
      );

      return(0);
   }

   /**
    * <p>Reports the bytes used in the current buffer to the bandwidth limits
    * and starts a new, empty buffer.</p>
    */
   public void
      flush()
   {
      // Usage is reported to the limits only while BANDWIDTH_OFF is not enabled; the buffer state
      // below is reset either way.
      if (!DebugFlags.BANDWIDTH_OFF.isEnabled())
      {
         limits.actual(bufferUsed);
      }

      nextPacketTime = 0;
      bufferLeft = bufferSize;
      bufferEmpty = true;
      bufferUsed = 0;
   }


   /**
    * <p>Determines how much delay to use prior to processing the indicated
    * data object.</p>
    *
    * @param priority the priority of the data object.  A priority of zero
    * clears any scheduled delay.
    * @param obj Optional data object that may or may not be examined during
    * this query.
    * @param now the time value used to determine the 'current time' in
    * queue processing.
    *
    * @return the number of milliseconds to wait prior to processing the
    * given data object, which is also the next object in the queue.  If this
    * value is 0, the next object in the queue will be returned immediately.
    */
   public long
      getProcessDelay(int priority, Object obj, long now)
   {
      if (DebugFlags.BANDWIDTH_OFF.isEnabled())
      {
         return(0);
      }

      int size = getTransmitSize(obj);

      // With nextPacketTime 0 the delay is -now, below the threshold for any non-negative now, so
      // priority 0 always gets 0.
      if (priority == 0)
      {
         // flush packet
         nextPacketTime = 0;
      }
      else
      {
         // If the buffer has data and still has room for this object, send it now.
         if ((!bufferEmpty) && (bufferLeft >= size))
         {
            // An empty buffer never returns here; it always falls through to scheduling, even for
            // an object that would fit.
            return(0);
         }

         // Rollover past current time?
         if (nextPacketTime > 0)
         {
            if (nextPacketTime <= now)
            {
               // The scheduled time has passed, so this object goes at once and the next call
               // without room schedules afresh.
               nextPacketTime = 0;
            }
         }
         else
         {
            // The result is used as an absolute time on the same clock as now.
            nextPacketTime = limits.schedule(size);
         }
      }

      // Compute required delay.
      long delay = (nextPacketTime - now);

      // If we're close, skip it.
      if (delay < (resolution * 2))
      {
         // Delays under twice the timer resolution go at once; with a 10 ms resolution anything
         // under 20 ms is skipped. Clearing nextPacketTime makes the next blocked call schedule
         // afresh.
         nextPacketTime = 0;
         return(0);
      }

      // Report the delay.
      if (DebugFlags.BANDWIDTH.show())
      {
         if (delay > 0)
         {
            Debug.message(
               this, "getProcessDelay", "Delay " + delay + "ms"
            );
         }
      }

      return(delay);
   }

   public void
      processingNotify(Object o)
   {
      long nBytes;

      nBytes = getTransmitSize(o);

      // Counted locally until flush hands bufferUsed to the limits; bufferLeft goes negative after
      // an object larger than the space left, which blocks the fast path until the next flush.
      bufferUsed += nBytes;
      bufferLeft -= nBytes;
      bufferEmpty = false;
   }
}
