/*
 * Frames packets over an asynchronous endpoint and paces outgoing traffic against bandwidth
 * limits. Every frame starts with a 10-byte big-endian header (source, destination and group
 * shorts, a priority byte, an opcode byte and a payload-length short). Recv reads each header and
 * then its payload, and acts on it by opcode. Xmit packs queued data, control and status items
 * into write buffers timed by an XmitScheduler, and a shared ping timer probes or drops a silent
 * peer. connect must precede enable, and hangup tears the link down once, with listeners told on a
 * separate thread.
 */
package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.LightweightTimerQueue;
import com.dormelio.util.PriorityDeadlineQueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * PacketTransceiver implemenentation which transmits and receives packets
 * over a network socket using asynchronous I/O.
 *
 */
public class AsyncNetworkTransceiver extends TransceiverAdapter
{
	/**
	 * Header layout: 2+2+2 bytes of addresses and group, 1 of priority, 1 of opcode, 2 of length;
	 * processHeader parses it and fillBuffer writes it in the same order.
	 */
	public static final int HEADER_LENGTH = 10;
	public static final byte OP_USER_DATA = 0;
	public static final byte OP_RECEIVE_BANDWIDTH = 1;
	public static final byte OP_PING = 2;
	public static final byte OP_ECHO = 3;
	public static final byte OP_HANGUP = 4;
    public static final int WAIT_TIME = 1000;
    /**
     * pingCheck sends a ping after 20 s without an inbound header, retries every 5 s, and hangs up
     * with reason 4 past 45 s; enable also uses DISCONNECT_TIMEOUT as the socket timeout.
     */
    public static final int PING_TIMEOUT = 20000;
    public static final int PING_RETRY_INTERVAL = 5000;
    public static final int DISCONNECT_TIMEOUT = 45000;
	/**
	 * Applied once in Xmit.start when the endpoint is not full duplex, and to every later
	 * setLocalSpeeds call.
	 */
	private static final float HALF_DUPLEX_MOD = 0.50f;

	/**
	 * Clamp range for Xmit.bufferSize, the largest write buffer fillBuffer packs from several
	 * items.
	 */
	private static final int MAX_BUFFER_SIZE = 1600;
	private static final int MIN_BUFFER_SIZE = 500;
	private static final long PRIORITY_INTERVAL = 2000;

	/**
	 * Starting value for all three Xmit speeds and for linkLimit until real speeds are set or
	 * announced.
	 */
	public static final int INITIAL_BANDWIDTH = 100000000;

	/**
	 * Static, so the ping timers of all transceivers share this one timer queue.
	 */
	private static LightweightTimerQueue pingQueue = new LightweightTimerQueue(
					128, 128, 2, "PingTimer", null);

	/**
	* Helper thread class which handles transceiver disconnect notifications
	* in response to connection closures.
	*/
	static class DisconnectNotifier extends Thread
	{
		private final AsyncNetworkTransceiver transceiver;
		private byte previous;
		private byte reason;

		public DisconnectNotifier(AsyncNetworkTransceiver parent, byte prev,
			byte why)
		{
			transceiver = parent;
			previous = prev;
			reason = why;
		}

		/**
		 * Runs on its own thread, so listener callbacks for the closed state (3) don't run on the
		 * thread that called hangup. The identity is cleared under the transceiver's monitor, the
		 * same lock hangup holds while it shuts down.
		 */
		public void run()
		{
			try
			{
				transceiver.fireTransceiverStatusChanged((byte) 3,
					previous, reason);
			}
			catch (JinxException ignore)
			{
				// ignored
			}
			catch (Exception ex)
			{
				Debug.proxyException(transceiver.getConferenceName(), getName(),
					this, "hangup", ex, true);
			}

			synchronized (transceiver)
			{
				transceiver.setConferenceName(null);
				transceiver.setName(null);
				transceiver.setAddress((short) -32767);
			}
		}
	}

	/**
	 * Asynchronous read handler.
	 */
	static class Recv extends AsyncIOAdapter implements ProtocolIOListener
	{
		private static final byte READING_HEADER = 1;
		private static final byte READING_CONTENT = 2;

		private final AsyncNetworkTransceiver transceiver;
		private AsyncEndpoint ep;
		private volatile byte state;
		/**
		 * Reused for every frame; each beginReadFully overwrites it, so a header must be fully
		 * parsed before the next read is started.
		 */
		private byte[] header;
		/**
		 * Fields of the most recent header, read later by processContent and dispatch when the
		 * payload arrives asynchronously.
		 */
		private short src;
		private short dst;
		private short grp;
		private byte pri;
		private byte op;
		private short len;
		private ProtocolBuffer buf;
		private volatile boolean running;
		/**
		 * Refreshed each time a header is parsed; pingCheck and isTimedOut measure silence from
		 * it.
		 */
		private long lastMsgTime;

		public Recv(AsyncNetworkTransceiver parent)
		{
			transceiver = parent;
			ep = null;
			state = READING_HEADER;
			header = new byte[HEADER_LENGTH];
			len = -1;
			running = false;
			lastMsgTime = System.currentTimeMillis();
		}

		/**
		 * A true return from beginReadFully is treated as the header being ready now and is
		 * handled on this thread; a false return ends the loop, leaving the rest to readComplete
		 * or protocolReadComplete.
		 */
		public void start(AsyncEndpoint ep)
		{
			boolean more;

			running = true;
			this.ep = ep;
			more = true;
			try
			{
				while (more)
				{
					state = READING_HEADER;
					if (ep.beginReadFully(header, this))
						synchronized (this)
						{
							// Holding this monitor keeps this parsing from running at the same
							// time as readComplete's.
							more = processHeader();
						}
					else
						more = false;
				}
			}
			catch (IOException iox)
			{
				transceiver.logDisconnect("Reader.readComplete", iox,
					"input exception");
				transceiver.hangup((byte) 3);
			}
			catch (Throwable t)
			{
				transceiver.logDisconnect("Reader<init>", t, "abnormal exception");
				transceiver.hangup((byte) 3);
			}
		}

		public void shutdown()
		{
			running = false;
		}

		public long getLastMsgInterval()
		{
			return System.currentTimeMillis() - lastMsgTime;
		}

		/**
		 * Finishes the pending read, handles it according to state, then keeps starting header
		 * reads while each completes at once, processing succeeds and running is still set.
		 */
		public void readComplete(AsyncIORequest req)
		{
			boolean more;

			try
			{
				req.finishRequest();
				more = true;
			}
			catch (IOException iox)
			{
				transceiver.logDisconnect("Reader.readComplete", iox,
					"input exception");
				transceiver.hangup((byte) 3);
				return;
			}
			catch (Throwable t)
			{
				transceiver.logDisconnect("Reader.readComplete", t,
					"abnormal exception");
				transceiver.hangup((byte) 3);
				return;
			}

			do
			{
				synchronized (this)
				{
					switch (state)
					{
						case READING_HEADER:
							more = processHeader();
							break;
						case READING_CONTENT:
							more = processContent();
							break;
						default:
							Debug.error(this, "readComplete", "Invalid read state - " +
								state);
							more = false;
							break;
					}
				}
				// Once shutdown clears running, the current frame is still finished but no new
				// header read is started.
				if (more && running)
					try
					{
						state = READING_HEADER;
						more = ep.beginReadFully(header, this);
					}
					catch (IOException iox)
					{
						transceiver.logDisconnect("Reader.readComplete", iox,
							"input exception");
						transceiver.hangup((byte) 3);
						return;
					}
			}
			while (more);
		}

		/**
		 * Parses the header big-endian and, for a positive length, reads the payload into a pooled
		 * ProtocolBuffer. The first 5 bytes are given as hLen when len exceeds 5: len 20 gives
		 * hLen 5 and cLen 15, while len 4 gives hLen 0 and cLen 4.
		 */
		private boolean processHeader()
		{
			boolean done;

			done = false;
			lastMsgTime = System.currentTimeMillis();
			src = getShort(header, 0);
			dst = getShort(header, 2);
			grp = getShort(header, 4);
			pri = header[6];
			op = header[7];
			len = getShort(header, 8);

			if (len > 0)
			{
				state = READING_CONTENT;
				buf = ProtocolBuffer.getInstance();
				int hLen;
				if (len > 5)
					hLen = 5;
				else
					hLen = 0;
				int cLen = len - hLen;
				try
				{
					// If readFrom does not complete now, done stays false and protocolReadComplete
					// carries on when the payload arrives.
					if (buf.readFrom(ep, hLen, cLen, this))
						done = processContent();
				}
				catch (IOException iox)
				{
					transceiver.logDisconnect("processHeader", iox, "input exception");
					transceiver.hangup((byte) 3);
				}
			}
			else
				done = processContent();

			return done;
		}

		private boolean processContent()
		{
			// Statistics count the header plus the payload, e.g. 10 + 20 = 30 bytes.
			int nBytes = HEADER_LENGTH + len;
			transceiver.stats.read(nBytes);
			switch (op)
			{
				case OP_USER_DATA:
					dispatch();
					break;
				case OP_RECEIVE_BANDWIDTH:
					try
					{
						DataInputStream str;
						int spd;

						// The payload is one 4-byte int, the peer's receive speed; it lowers or
						// raises our link limit through setPeerRecvSpeed.
						str = buf.readPayload();
						spd = str.readInt();
						str.close();
						buf.dispose();
						buf = null;
						transceiver.xmit.setPeerRecvSpeed(spd);
					}
					catch (IOException iox)
					{
						transceiver.logDisconnect("processContent", iox,
							"input exception");
						transceiver.hangup((byte) 3);
						return false;
					}
					break;
				// Answered with an echo at control priority 0; an echo needs no action, since
				// parsing its header already refreshed lastMsgTime.
				case OP_PING:
					transceiver.xmit.onControlPacket(new ControlPacket(
						OP_ECHO));
					break;
				case OP_ECHO:
					break;
				case OP_HANGUP:
					transceiver.logHangup("processContent", "remotely");
					// Reason 2 marks a remote hangup; returning false stops further reads.
					transceiver.hangup((byte) 2);
					return false;
				default:
					// An unknown opcode is logged, and returning true keeps the reader going.
					Debug.proxyError(transceiver.getConferenceName(),
						transceiver.getName(), this, "processContent",
						"Unknown opcode (" + op + ") in received packet. [src=" + src +
						",dst=" + dst + ",grp=" + grp + ",pri=" + pri + "len=" + len +
						"]");
					break;
			}
			return true;
		}

		private void dispatch()
		{
			PacketEvent event;

			// Ownership of buf passes to the event, so the field is cleared before listeners run.
			event = PacketEvent.newInstance(transceiver, src, dst, grp, pri, buf);
			buf = null;
			transceiver.fireOnPacket(event);
		}

		/**
		 * Shifting sign-extends the high byte and the low byte is masked: 0x01,0xFF gives 511 and
		 * 0xFF,0xFE gives -2.
		 */
		private short getShort(byte[] buf, int off)
		{
			return (short) ((buf[off] << 8) | (buf[off + 1] & 0xff));
		}

		/**
		 * Continues after an asynchronous payload read: handles the frame, then parses further
		 * headers as long as their reads complete at once.
		 */
		public void protocolReadComplete(IOException iox)
		{
			if (iox != null)
			{
				transceiver.logDisconnect("protocolReadComplete", iox, "input exception");
				transceiver.hangup((byte) 3);
				return;
			}

			boolean more = processContent();
			while (more)
			{
				try
				{
					state = READING_HEADER;
					more = ep.beginReadFully(header, this);
				}
				catch (IOException x)
				{
					transceiver.logDisconnect("protocolReadComplete", x, "input exception");
					transceiver.hangup((byte) 3);
					more = false;
				}
				if (more)
				{
					more = processHeader();
				}
			}
		}

		public void protocolWriteComplete(IOException iox)
		{
			// Recv only issues reads, so a write completion is rejected.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Slave for writer to handle packet transmit delay and packet priority
	 * assignment.
	 */
	static class Xmit extends AsyncIOAdapter implements Runnable, AsyncWriteQueue.WriteQueueListener
	{
		private final AsyncNetworkTransceiver transceiver;
		private AsyncEndpoint ep;
		private AsyncWriteQueue transmitQueue;
		/**
		 * Byte budget for one packed write buffer, recomputed by updateBufferSize whenever
		 * linkLimit changes.
		 */
		private int bufferSize;
		/**
		 * linkLimit comes first, followed by any parent limits, and the scheduler paces against
		 * the whole array.
		 */
		private BandwidthLimit[] limits;
		private BandwidthLimit linkLimit;
		private XmitScheduler xmitScheduler;
		/**
		 * Holds PacketEvent, ControlPacket and TransmitStatusEvent items; guarded by queueLock.
		 */
		private PriorityDeadlineQueue queue;
		private int myRecvSpeed;
		private int myXmitSpeed;
		/**
		 * linkLimit is always set to the smaller of myXmitSpeed and hisRecvSpeed.
		 */
		private int hisRecvSpeed;
		private float duplexFactor;
		private LightweightTimer pingTimer;
		/**
		 * Set when the scheduler asks for a delay before sending the head item; cleared once a
		 * buffer goes out.
		 */
		private volatile boolean waiting;
		/**
		 * Once set, new items are refused and writeIdle closes the endpoint after pending writes
		 * drain.
		 */
		private volatile boolean shutdownPending;
		private Object queueLock;
		/**
		 * Where both locks are taken, procLock is acquired before queueLock.
		 */
		private Object procLock;

		public Xmit(AsyncNetworkTransceiver parent, BandwidthLimit[] parents)
		{
			transceiver = parent;
			ep = null;
			transmitQueue = null;
			bufferSize = MAX_BUFFER_SIZE;
			xmitScheduler = null;
			queue = null;
			myRecvSpeed = INITIAL_BANDWIDTH;
			myXmitSpeed = INITIAL_BANDWIDTH;
			hisRecvSpeed = INITIAL_BANDWIDTH;
			duplexFactor = 1.0f;
			waiting = false;
			shutdownPending = false;
			queueLock = new Object();
			procLock = new Object();

			linkLimit = new BandwidthLimit((long) INITIAL_BANDWIDTH);

			// With INITIAL_BANDWIDTH the result is 100,000,000 / 40 = 2,500,000, clamped to 1600.
			updateBufferSize();
			if (parents == null)
				limits = new BandwidthLimit[]
					{ linkLimit };
			else
			{
				limits = new BandwidthLimit[parents.length + 1];
				limits[0] = linkLimit;
				System.arraycopy(parents, 0, limits, 1, parents.length);
			}
			xmitScheduler = new XmitScheduler(this, limits);
			queue = new PriorityDeadlineQueue((byte) 4,
				PRIORITY_INTERVAL);
			// Discarded items are disposed as ProtocolBuffers, and any failure to do so is
			// swallowed.
			queue.setDiscardHook(new PriorityDeadlineQueue.DiscardHook()
			{
				public void itemDiscarded(Object o)
				{
					try
					{
						ProtocolBuffer b = (ProtocolBuffer) o;
						b.dispose();
					}
					catch (Throwable t)
					{
						;
					}
				}
			});
			pingTimer = new LightweightTimer(pingQueue,
				(byte) 1,
				new Runnable()
				{
					public void run()
					{
						pingCheck();
					}
				});
		}

		/**
		 * Start the xmit scheduler for a connection.
		 */
		public void start(AsyncEndpoint ep)
		{
			// Called from enable after connect has already applied speeds, so the halving applies
			// to them: 2,000,000 set in connect becomes 1,000,000 here.
			synchronized (procLock)
			{
				this.ep = ep;

				if (!ep.isFullDuplex())
				{
					duplexFactor = HALF_DUPLEX_MOD;
					myRecvSpeed = (int) (myRecvSpeed * duplexFactor);
					myXmitSpeed = (int) (myXmitSpeed * duplexFactor);

					linkLimit.setLimit(Math.min(myXmitSpeed, hisRecvSpeed));
					updateBufferSize();
				}

				waiting = false;
				shutdownPending = false;
				// A new write queue is made for each start. Items queued before this stay put,
				// because processQueue returns false while transmitQueue is null. The receive
				// speed is announced to the peer, and the first ping check comes 20 s later.
				transmitQueue = new AsyncWriteQueue(ep, this);
				onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH,
					myRecvSpeed));
				pingTimer.scheduleIn(PING_TIMEOUT);
			}
		}

		/**
		 * Shutdown the xmit scheduler.
		 */
		public void shutdown()
		{
			// Drops everything still queued and refuses new items.
			synchronized (procLock)
			{
				pingTimer.cancel();
				shutdownPending = true;
				synchronized (queueLock)
				{
					queue.clear();
				}
				// If writes are still pending, writeIdle closes the endpoint once they drain.
				// Before start there is no transmitter, so the transceiver's endpoint is closed here.
				if (transmitQueue == null)
					transceiver.endpoint.beginClose(null);
				else if (transmitQueue.isEmpty())
				{
					ep.beginClose(null);
					// Cleared so that writeIdle does not close the endpoint a second time.
					ep = null;
				}
			}
		}

		/**
		 * Shutdown the xmit scheduler with a parting shot.
		 */
		public void shutdown(ControlPacket p)
		{
			// Like shutdown, but p is written straight to the write queue, bypassing the cleared
			// priority queue and the scheduler; writeIdle closes the endpoint after it drains.
			synchronized (procLock)
			{
				pingTimer.cancel();
				shutdownPending = true;
				synchronized (queueLock)
				{
					queue.clear();
				}
				if (transmitQueue == null)
				{
					transceiver.endpoint.beginClose(null);
					return;
				}
				AsyncWriteBuffer b = AsyncWriteBuffer.getInstance();
				b.write(p.getBuffer(transceiver.getAddress()));
				transmitQueue.send(b);
			}
		}

		/**
		 * Example: 12,000 ms of silence reschedules in 8,000; 25,000 sends a ping and checks again
		 * in 5,000; 50,000 hangs up with reason 4, which hangup honours even when already
		 * disconnecting.
		 */
		final void pingCheck()
		{
			long last = transceiver.recv.getLastMsgInterval();

			if (last > DISCONNECT_TIMEOUT)
				transceiver.hangup((byte) 4);
			else if (last > PING_TIMEOUT)
			{
				onControlPacket(new ControlPacket(OP_PING));
				pingTimer.scheduleIn(PING_RETRY_INTERVAL);
			}
			else
			{
				long next = PING_TIMEOUT - last;

				pingTimer.scheduleIn(next);
			}
		}

		/**
		 * Put a newly received control packet into the send queue.
		 */
		public void onControlPacket(ControlPacket p)
		{
			if (shutdownPending)
				return;
			synchronized (queueLock)
			{
				// Control packets always go in at priority 0 and always trigger a flush attempt.
				queue.put((byte) 0, p);
			}
			startQueue();
		}

		/**
		 * Put a newly received data packet onto the send queue.
		 */
		public void onDataPacket(PacketEvent e)
		{
			boolean empty;

			if (shutdownPending)
				return;
			byte priority = e.getPriority();
			synchronized (queueLock)
			{
				empty = queue.put(priority, e);
			}
			// Otherwise the item waits for a pending scheduler appointment or the next flush.
			if (empty || priority == 0)
				startQueue();
		}

		public void onTransmitStatus(TransmitStatusEvent e)
		{
			boolean empty;

			if (shutdownPending)
				return;
			byte priority = e.getPriority();
			synchronized (queueLock)
			{
				empty = queue.put(priority, e);
			}
			if (empty || priority == 0)
				startQueue();
		}

		/**
		 * procLock is released between rounds, so other threads can queue or flush in between; the
		 * label passed is the same whatever the caller.
		 */
		private void startQueue()
		{
			boolean more = true;

			while (more)
				synchronized (procLock)
				{
					more = processQueue("onDataPacket");
				}
		}

		/**
		 * Sends at most one buffer and returns true if it did. While waiting, only priority-0
		 * items are sent at once and waiting is cleared. Otherwise an effective priority 0 at the
		 * head sends now; else the scheduler gives a delay for the head item's size and deadline:
		 * 0 sends now, and anything else sets waiting until run is called.
		 */
		private boolean processQueue(String by)
		{
			long now;
			AsyncWriteBuffer buf;

			now = System.currentTimeMillis();

			buf = null;

			if (transmitQueue == null) return false;

			if (waiting)
			{
				synchronized (queueLock)
				{
					buf = fillBuffer(now, (byte) 0);
				}
				if (buf != null)
				{
					xmitScheduler.immediate(now, buf.size());
					waiting = false;
				}
			}
			else synchronized (queueLock)
			{
			if (!queue.isEmpty())
			{
				if (queue.getEffectivePriority(now) == 0)
				{
					synchronized (queueLock)
					{
						buf = fillBuffer(now, (byte) 4);
					}
					if (buf != null)
						xmitScheduler.immediate(now, buf.size());
				}
				else
				{
					// Milliseconds left until the queue's deadline, truncated to int.
					int deadline = (int) (queue.getDeadline() - now);
					Object o = queue.getFirst(false);

					long time = xmitScheduler.schedule(getSize(o), deadline,
						by, now);
					if (time == 0)
					{
						synchronized (queueLock)
						{
							buf = fillBuffer(now, (byte) 4);
						}
						if (buf != null)
							xmitScheduler.complete(now, buf.size());
					}
					else
						waiting = true;
				}
			}
			}

			if (buf != null)
			{
				int nBytes = buf.size();
				if (DebugFlags.ASYNC_WRITES.show())
					Debug.message(this, "processQueue", "Writing on " + by);

				transceiver.stats.write(nBytes);
				transmitQueue.send(buf);
				return true;
			}
			return false;
		}

		/**
		 * Data items count their payload plus the 10-byte header; status events count 0 and so
		 * cost no budget.
		 */
		private int getSize(Object o)
		{
			int n = 0;

			if (o instanceof PacketEvent)
			{
				PacketEvent p = (PacketEvent) o;
				n = p.getContent().getSize() + HEADER_LENGTH;
			}
			else if (o instanceof ControlPacket)
			{
				ControlPacket c = (ControlPacket) o;
				n = c.size();
			}
			return n;
		}

		/**
		 * Returns null if the queue is empty or its head's effective priority is above min.
		 * Callers hold queueLock.
		 */
		private AsyncWriteBuffer fillBuffer(long now, byte min)
		{
			AsyncWriteBuffer xBuf;
			Object o;
			boolean done;

			if (queue.isEmpty() || queue.getEffectivePriority(now) > min)
				return null;

			xBuf = AsyncWriteBuffer.getInstance();
			done = false;

			while (!queue.isEmpty() && !done)
			{
				o = queue.getFirst(false);
				int size = getSize(o);
				// Items are packed whole, in queue order, until the next one would push the buffer
				// past bufferSize. An item larger than bufferSize is sent alone in an empty buffer.
				if (xBuf.isEmpty() || xBuf.size() + size <= bufferSize)
				{
					if (o instanceof PacketEvent)
					{
						PacketEvent e = (PacketEvent) o;
						ProtocolBuffer buf = e.getContent();
						int len = buf.getSize();
						// The length written is the payload size before the header is added: 100
						// payload bytes give a header length of 100 and an item size of 110.
						DataOutputStream str = buf.addHeader();
						try
						{
							str.writeShort(e.getSourceAddress());
							str.writeShort(e.getDestinationAddress());
							str.writeShort(e.getGroupID());
							str.writeByte(e.getPriority());
							str.writeByte(OP_USER_DATA);
							str.writeShort(len);

							str.close();

							str = buf.addPayload();
							str.close();

						}
						catch (Exception ex)
						{
							Debug.proxyException(transceiver.getConferenceName(), transceiver.getName(),
								this, "fillBuffer", ex, true);
							xBuf.dispose();
							return null;
						}
						str = null;
						xBuf.write(buf);
						queue.remove(o);
						e.dispose();
					}
					else if (o instanceof ControlPacket)
					{
						ControlPacket p = (ControlPacket) o;
						ProtocolBuffer buf = p.getBuffer(transceiver.getAddress());
						xBuf.write(buf);
						queue.remove(o);
						buf.dispose();
					}
					else if (o instanceof TransmitStatusEvent)
					{
						TransmitStatusEvent c = (TransmitStatusEvent) o;
						// A status event is fired only when reached in queue order, after every
						// item ahead of it has been packed into this or an earlier buffer.
						c.setTransmitComplete();
						transceiver.fireTransmitComplete(c);
						queue.remove(o);
					}
					else
					{
						Debug.proxyError(transceiver.getConferenceName(),
							transceiver.getName(), this, "fillBuffer",
							"Unexpected object in transmit queue: " + o);
						// Packing stops here and the item stays in the queue.
						done = true;
					}
				}
				else
					done = true;
			}

			// A buffer can still be empty when only status events were taken; null then makes
			// processQueue return false.
			if (xBuf != null && xBuf.isEmpty())
			{
				xBuf.dispose();
				xBuf = null;
			}

			return xBuf;
		}

		/**
		 * Example: own transmit 1,000,000 and peer 400,000 set the limit to 400,000, whose buffer
		 * size 10,000 is clamped to 1600.
		 */
		public void setPeerRecvSpeed(int spd)
		{
			if (spd != hisRecvSpeed)
			{
				hisRecvSpeed = spd;
				if (DebugFlags.BANDWIDTH.show())
					Debug.proxyMessage(transceiver.getConferenceName(), transceiver.getName(),
						this, "setPeerRecvSpeeds",
						"Setting peer recv speed to " + spd + "bps, effective speed: " +
						Math.min(myXmitSpeed, hisRecvSpeed));
				linkLimit.setLimit(Math.min(myXmitSpeed, hisRecvSpeed));
				updateBufferSize();
			}
		}

		/**
		 * Both values are scaled by duplexFactor; a receive change is announced to the peer, and a
		 * transmit change resets linkLimit and the buffer size.
		 */
		public void setLocalSpeeds(int xmit, int recv)
		{
			recv = (int) (recv * duplexFactor);
			xmit = (int) (xmit * duplexFactor);
			synchronized (this)
			{
				if (myRecvSpeed != recv)
				{
					myRecvSpeed = recv;
					if (DebugFlags.BANDWIDTH.show())
						Debug.proxyMessage(transceiver.getConferenceName(), transceiver.getName(),
							this, "setLocalSpeeds",
							"Setting recv speed to " + recv + "bps");
					if (!shutdownPending)
						onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH,
							myRecvSpeed));
				}
				if (myXmitSpeed != xmit)
				{
					myXmitSpeed = xmit;
					if (DebugFlags.BANDWIDTH.show())
						Debug.proxyMessage(transceiver.getConferenceName(), transceiver.getName(),
							this, "setLocalSpeeds",
							"Setting xmit speed to " + xmit + "bps, effective speed: " +
							Math.min(myXmitSpeed, hisRecvSpeed));
					linkLimit.setLimit(Math.min(myXmitSpeed, hisRecvSpeed));
					updateBufferSize();
				}
			}
		}

		public int getXmitSpeed()
		{
			// This is the effective limit, the smaller of our transmit speed and the peer's
			// receive speed.
			return (int) linkLimit.getLimit();
		}

		public void writeFailed(AsyncWriteQueue q, IOException iox)
		{
			transceiver.logDisconnect("writeFailed", iox, "outputException");
			transceiver.hangup((byte) 3);
		}

		/**
		 * Closes the endpoint once, after the write queue drains following a shutdown.
		 */
		public void writeIdle(AsyncWriteQueue q)
		{
			AsyncEndpoint endpoint;

			synchronized (procLock)
			{
				if (shutdownPending)
				{
					endpoint = ep;
					ep = null;
					if (endpoint != null) endpoint.beginClose(null);
				}
			}
		}

		private void updateBufferSize()
		{
			int bSize;

			// Limit / 40, clamped to 500..1600: 64,000 gives exactly 1600, while 16,000 gives 400
			// and is raised to 500.
			bSize = (int) (linkLimit.getLimit() / 5L / 8L);
			bSize = Math.min(bSize, MAX_BUFFER_SIZE);
			bSize = Math.max(bSize, MIN_BUFFER_SIZE);
			if (DebugFlags.BANDWIDTH.show())
				Debug.proxyMessage(transceiver.getConferenceName(), transceiver.getName(), this,
					"updateBufferSize", "Buffer size for " +
					transceiver.getName() + " set to " + bSize + " bytes.");
			bufferSize = bSize;
		}

		/**
		 * The scheduler's appointment: sends whatever fits at any priority, then keeps flushing
		 * through processQueue until nothing more goes out.
		 */
		public void run()
		{
			boolean more;
			long now;
			AsyncWriteBuffer buf;

			buf = null;
			now = System.currentTimeMillis();

			synchronized (procLock)
			{
				if (!waiting)
					Debug.error(this, "run", "I/O appointment when not in waiting state");

				synchronized (queueLock)
				{
					buf = fillBuffer(now, (byte) 4);
				}
				if (buf != null)
				{
					int nBytes = buf.size();

					transceiver.stats.write(nBytes);
					transmitQueue.send(buf);
					waiting = false;
				}
			}
			do
			{
				synchronized (procLock)
				{
					more = processQueue("appointment");
				}
			}
			while (more);
		}
	}

	/**
	 * Set by connect and cleared by hangup while holding this monitor.
	 */
	private AsyncEndpoint endpoint = null;
	private Object disconnectLock = new Object();
	/**
	 * Guarded by disconnectLock and reset by connect. While set, hangup ignores every reason but
	 * 4, and logDisconnect stays silent.
	 */
	private boolean disconnecting = false;
	private Recv recv = null;
	private Xmit xmit = null;

	/**
	 * Initialize the asynchronous network transceiver.
	 */
	public AsyncNetworkTransceiver(BandwidthLimit[] limits)
	{
		// The given limits become the parents of this link's own limit.
		xmit = new Xmit(this, limits);
		recv = new Recv(this);
	}

	/**
	 * Connect a channel on the transceiver.
	 */
	public void connect(AsyncEndpoint ep, short addr, String name, int recv_max,
		int xmit_max) throws JinxConnectionException
	{
		byte prev;

		setAddress(addr);
		setName(name);
		endpoint = ep;
		disconnecting = false;
		// Applied before enable, so Xmit.start can halve them on a half-duplex endpoint; note the
		// argument order, transmit first.
		xmit.setLocalSpeeds(xmit_max, recv_max);

		prev = setState((byte) 1);
		fireTransceiverStatusChanged((byte) 1, prev, (byte) 0);
	}

	/**
	 * Disconnect the connected channel.
	 */
	public void disconnect(byte reason)
	{
		if (DebugFlags.HANGUP.show())
			logHangup("disconnect", "locally(" + TransceiverEvent.REASONS[reason] + ")");

		hangup(reason);
	}

	/**
	 * Declare a channel to be enabled and ready for sending and receiving
	 * packets.
	 */
	public void enable()
	{
		// If the socket options fail, listeners are told of state 3 and nothing is started.
		// Otherwise xmit starts before recv, so replies such as echoes have a write queue.
		byte prev = getState();
		try
		{
			endpoint.setLinger(10);
			endpoint.setTcpNoDelay(true);
			endpoint.setTimeout(DISCONNECT_TIMEOUT);
		}
		catch (IOException iox)
		{
			try
			{
				fireTransceiverStatusChanged((byte) 3,
					prev, (byte) 3);
			}
			catch (Throwable ex2)
			{
				Debug.proxyException(getConferenceName(), getName(), this, "enable", ex2, true);
			}

			setState((byte) 3);
			return;
		}

		xmit.start(endpoint);

		setState((byte) 2);

		try
		{
			fireTransceiverStatusChanged((byte) 2, prev,
				(byte) 0);
		}
		catch (JinxConnectionException jcx)
		{
			Debug.proxyException(getConferenceName(), getName(), this, "enable", jcx, true);
		}

		// May process several frames on this thread before returning, if the reads complete at
		// once.
		recv.start(endpoint);

		if (DebugFlags.CIPHER.show())
		{
			String cipher = endpoint.getCipher();

			if (cipher == null)
				Debug.proxyMessage(getConferenceName(), getName(), this, "enable", "Channel not enciphered.");
			else
				Debug.proxyMessage(getConferenceName(), getName(), this, "enable", "Channel enciphered using '" + cipher + "'");
		}
	}

	/**
	 * Return the maximum transmit rate for this transceiver.
	 */
	public int getMaxXmitSpeed()
	{
		return xmit.getXmitSpeed();
	}

	/**
	 * Check for connection timeout.
	 */
	public boolean isTimedOut()
	{
		// Returns true at most once per connection, because it sets disconnecting; after that only
		// a hangup with reason 4 gets past hangup's guard.
		boolean timedOut;

		timedOut = false;

		synchronized (disconnectLock)
		{
			if (disconnecting)
				timedOut = false;
			else if (recv.getLastMsgInterval() > DISCONNECT_TIMEOUT)
			{
				timedOut = true;
				disconnecting = true;
			}
		}

		return timedOut;
	}

	/**
	 * Queue a packet to be sent across the connection.
	 */
	public void onPacket(PacketEvent event)
	{
		xmit.onDataPacket(event);
	}

	/**
	 * Handle TransmitStatusEvent events.
	 */
	public void onTransmitStatus(TransmitStatusEvent event)
	{
		xmit.onTransmitStatus(event);
	}

	/**
	 * Send channel speed information to the remote end of the transceiver.
	 */
	public void setConnectionSpeed(int xmit, int recv)
	{
		this.xmit.setLocalSpeeds(xmit, recv);
	}

	/**
	 * Internal method called to disconnect the connection at the transceiver
	 * end.
	 */
	private void hangup(byte reason)
	{
		boolean inProgress = false;
		boolean notify = false;
		byte prev = 3;

		Debug.lockEnter(this, "hangup", "disconnectLock", disconnectLock);
		synchronized (disconnectLock)
		{
			inProgress = disconnecting;
			disconnecting = true;
		}
		Debug.lockLeave(this, "hangup", "disconnectLock", disconnectLock);

		// Reason 4 proceeds even mid-hangup; the endpoint check below still prevents a second
		// shutdown.
		if (inProgress && reason != 4)
			return; // already on a hangup path, so ignore

		Debug.lockEnter(this, "hangup", null, this);
		synchronized (this)
		{
			if (endpoint != null)
			{
				notify = true;
				// Reason 1 sends OP_HANGUP, which the peer's Recv handles as a remote hangup with
				// reason 2.
				if (reason == 1)
					xmit.shutdown(new ControlPacket(OP_HANGUP));
				else
					xmit.shutdown();
				endpoint = null;
				prev = setState((byte) 3);
			}
		}
		Debug.lockLeave(this, "hangup", null, this);

		// Listeners hear of the state change only if this call actually closed the endpoint.
		if (notify)
		{
			DisconnectNotifier notifier = new DisconnectNotifier(this, prev,
				reason);

			notifier.start();
		}
	}

	private void logDisconnect(String from, Throwable t, String desc)
	{
		// Callers log before calling hangup, so only the first failure of a connection is
		// reported.
		if (disconnecting) return;

		if (DebugFlags.DISCONNECTION.show())
		{
			String ip = "unknown";
			String statistics = "";
			if (endpoint != null)
			{
				InetAddress addr = endpoint.getInetAddress();
				if (addr != null)
					ip = addr.toString();
			}

			if (LogFlags.STATS.show())
				statistics = " [" + stats + "]";

			if (t != null)
				Debug.proxyLog(getConferenceName(), getName(), this, from, "Disconnecting " +
					getName() + "(" + ip + ") on " + desc + " - " +
					t + statistics);
			else
				Debug.proxyLog(getConferenceName(), getName(), this, from, "Disconnecting " +
					getName() + "(" + ip + ") on " + desc + statistics);
		}
	}

	private void logHangup(String from, String side)
	{
		if (DebugFlags.HANGUP.show())
		{
			String ip = "unknown";
			String statistics = "";
			if (endpoint != null)
			{
				InetAddress addr = endpoint.getInetAddress();
				if (addr != null)
					ip = addr.toString();
			}

			if (LogFlags.STATS.show())
				statistics = " [" + stats + "]";

			Debug.proxyLog(getConferenceName(), getName(), "User " + getName() + "(" + ip +
				") has been disconnected " + side + statistics);
		}
	}
}
