package com.dormelio.jinx.client;

import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.Connector;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.VCRBufferEvent;
import com.dormelio.jinx.VCRBufferListener;
import com.dormelio.jinx.VCREntry;
import com.dormelio.jinx.VCRException;
import com.dormelio.jinx.VCRFile;
import com.dormelio.platform.Platform;
import com.dormelio.util.DataProvider;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.QueuedProcessorAdapter;
import com.dormelio.util.URLFillErrorListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This provides a class used to connect to a prerecorded VCR
 * playback file.  It uses the {@link VCRFile} class to play from.
 *
 *
 */
public class PlaybackConnector extends Connector implements PriorityScheduler, VCRBufferListener, Debug.ExceptionListener
{
	private Object syncLock = new Object(); 
	
	/** Time compression threshold in mSec */
	public static final long   COMPRESS_THRESHOLD = 2000;
	/** Desired playback length during buffer (in mSec) */
	public static final long   BUFFER_MILLIS      = 15000;
	/** Desired buffer length during buffer (message count) */
	public static final long   BUFFER_MSGS        = 100;
	/** Minimum buffer length for the buffering heuristic (in mSec). */
	public static final long   MIN_MILLIS         = 1500;
	/** Minimum buffer length for buffering (in number of messages). */
	public static final long   MIN_MSGS           = 10;
	
	/** Max remaining backlog for the parse queue. */
	private static final long  MAX_BACKLOG       = 100;

	/** non-operation for use with swingInvoke as a flusher. */
	private static final Runnable NO_OPERATION = new Runnable()
	{
		public void run()
		{}
	};
	
	/** Sentinel used to enter a post-reset queue clear-out mode */
	private static final VCREntry RESET_ENTRY = new VCREntry(0, 0, 0, 0, (byte)0);
	
	/* Embedded class providing internationalization support. */
	I18n i18n = new I18n(this);
	
	/** Source for the playback file. */
	private URL url = null;
	/** message queue for incoming messages */
	private MTPriorityQueue	queue	    = null;
	/** playback recording file. */
	private VCRFile vcr = null;
	/** Playback start time */
	private volatile long timeBase = 0L;
	/** paused playing (short delay) */
	private volatile boolean paused = false;
	/** Start of a suspended playing period */
	private volatile long suspendTime = 0L;
	/** Despite appearances, reset doesn't mean rewind */
	private volatile boolean resetTimeBase = false;
	/** playback rate scaling factor */
	private float rateScale = 1.0f;
	private volatile boolean linear = false;
	/** soft connection state flag */
	private boolean connected = false;
	/** connected playback time */
	private long connectedTime  = -1;
	/** Because playback needs to respect the group ids */
	private short group		    = 0;
	/** Current buffering time duration (in mSec) */
	private long bufferMillis = BUFFER_MILLIS;
	/** Current buffering queue depth (in messages) */
	private long bufferMsgs = BUFFER_MSGS;
	/** Total stream duration in mSec, from buffer status events */
	private long totalTime = -1L;
	/** Buffered up to (from the last buffer status) */
	private long lastTime = -1L;
	/** Buffered message index (from the last buffer status) */
	private long lastIdx = -1L;
	/** Remaining buffer must be this many mSec for buffering */
	private long bufferTime = -1L;
	/** Remaining buffer must contain this many messages for buffering */
	private long bufferIdx = -1L;
	/** Playback position at last message dispatched */
	private long msgTime = -1L;
	/** Playback source is no longer being filled (download complete) */
	private volatile boolean complete = false;
	/** soft "buffering" state flag */
	private volatile boolean buffering = false;
	/** Rewind at next opportunity */
	private volatile boolean doRewind = false;
	/** Queue-next can use/make time compression. */
	private volatile boolean compressing = true;
	/** list of registered playback listeners. */
	private ArrayList listeners = new ArrayList();

	/**
	 * Registers a new source for VCR data, and initializes this
	 * connector for playback.  The new source is not played
	 * until <code>play()</code> is called.
	 * 
	 * @param source for VCR data this connector uses.
	 * @param ufel initial error listener for the URL.
	 * 
	 * @throws PlaybackException if no VCR data can be opened from
	 * <code>source</code>.
	 */
	public void setSource(URL source, URLFillErrorListener ufel) throws PlaybackException
	{
		url = source;
		if(vcr != null)
			vcr.close();
		vcr = new VCRFile(url);
		vcr.addVCRBufferListener(this);
		vcr.addURLFillErrorListener(ufel);
		lastTime = -1L;
		// Buffer progress is reset for the new source. Open failures are turned into
		// PlaybackException.
		lastIdx = 0L;
		bufferMillis = BUFFER_MILLIS;
		bufferMsgs = BUFFER_MSGS;
		bufferTime = -1L;
		bufferIdx = -1L;
		msgTime = -1L;
		complete = false;
		try
		{
			vcr.open('r');
		}
		catch(IOException ex)
		{
			throw new PlaybackException(url, 
				i18n.getString("PlaybackConnector.cannotOpen")); //$NON-NLS-1$
		}
		catch(VCRException vcr)
		{
			throw new PlaybackException(url, 
				i18n.getString("PlaybackConnector.badVerson", VCRFile.getExpectedVersion())); //$NON-NLS-1$
		}
	}
	
	/**
	 * Convenience method to fetch the name of the conference
	 * being played back from the VCR file.
	 * 
	 * @return the conference name annotation, or null.
	 */
	public ConferenceName getConferenceName()
	{
		if(vcr == null)
			return null;
		String nm = vcr.getAnnotation(" conferenceName "); //$NON-NLS-1$
		if(nm == null)
			return null;
		return new ConferenceName(nm);
	}
	
	/**
	 * Returns whether this connector is "buffering," which occurs when
	 * playback has caught up with the data received so far from a
	 * growing playback source.
	 * 
	 * @return whether the playback system is running ahead of the recording.
	 */
	public boolean isBuffering()
	{
		return buffering;
	}
	
	/**
	 * Returns the paused state of this connector.
	 * 
	 * @return as playing is paused.
	 */
	public boolean isPaused()
	{
		return paused;
	}
	
	/**
	 * Turns on or off time compression for the connector, which
	 * will reduce pause times during playback to avoid the
	 * recorded "dead time intervals" that can easily fill most
	 * of the playback.  The default setting for this feature is
	 * "True" for compression enabled.
	 * 
	 * @param comp - as compression should be enabled.
	 */
	public void setCompression(boolean comp)
	{
		compressing = comp;
	}
	
	/**
	 * Returns the current status of time compression being used or not.
	 * 
	 * @return whether the connector is time-compressing playback.
	 */	
	public boolean isCompressing()
	{
		return compressing;
	}

	/**
	 * Sets the playback speed to this rate, relative to the playback sequence.
	 * A 1.0 will attempt to play at the same elapsed speed as the transmission
	 * data would be sent, a 0.5 will play at half speed, and a 2.0 will play
	 * at twice as fast.
	 * 
	 * @param rate the new playback rate
	 */
	public void setRate(float rate)
	{
		Debug.lockEnter(this, "setRate", null, this); //$NON-NLS-1$
		synchronized(this)
		{
			rateScale = rate;
			// Only exactly 1.0 counts as linear. Any other rate makes getProcessDelay scale waits
			// and cut long gaps.
			linear = (rateScale == 1.f);
		}
		Debug.lockLeave(this, "setRate", null, this); //$NON-NLS-1$
	}
	
	/**
	 * Returns the current playback rate.
	 * 
	 * @see PlaybackClient#setRate(float)
	 * @return the playback rate setting currently in use.
	 */
	public float getRate()
	{
		return rateScale;
	}

	/**
	 * Returns a DataProvider for the index of the currently associated VCRFile,
	 * if any.
	 * 
	 * @return a data provider for unpacking index elements, or null if
	 * this connector was never given a source.
	 */
	public DataProvider getRecordingIndexProvider()
	{
		if(vcr == null)
			return null;
		return vcr.getRecordingIndexProvider();
	}
	
	/**
	 * Returns the file content index from the current recording's VCR stream.
	 * 
	 * @return the recording's index, or null if this connector never had
	 * a source.
	 * @see #getRecordingIndexProvider()
	 * @see #setSource(URL, URLFillErrorListener)
	 */
	public VCRFile.IndexEntry[] getRecordingIndex()
	{
		if(vcr == null)
			return null;
		return vcr.getRecordingIndex();
	}

	
	/**
	 * Adds this listener to the VCRFile, if one has been obtained.
	 * 
	 * @param ufel a new fill error listener for the VCRFile playback source.
	 */
	public void addURLFillErrorListener(URLFillErrorListener ufel)
	{
		if(vcr == null)
			return;
		vcr.addURLFillErrorListener(ufel);
	}

	/**
	 * Removes this listener from the VCRFile, if one has been obtained.
	 * 
	 * @param ufel a fill error listener for the VCRFile playback source to remove.
	 */
	public void removeURLFillErrorListener(URLFillErrorListener ufel)
	{
		if(vcr == null)
			return;
		vcr.removeURLFillErrorListener(ufel);
	}


	/**
	 * Starts or continues play.  If this connector has no source defined,
	 * an IllegalStateException will result.
	 * 
	 * @throws IllegalStateException if there is no source from which to read.
	 * @see Connector
	 */
	public void play() 
	{
		if(vcr == null)
			throw new IllegalStateException("Play with no source defined."); //$NON-NLS-1$
		// Resuming from a pause rebases timing, so the paused span is skipped instead of being
		// played out all at once.
		if(paused)
		{
			paused = false;
			resetTimeBase = true;
		}
		else if(!isEnabled())
		{
			QueuedProcessor proc = new QueuedProcessorAdapter()
			{
				public void process(Object o, Object context)
				{
					doProcess(o);
				}
			};
			// A new queue means a fresh start. The marker -1 entry at time 0 rewinds the file, and
			// timing starts from the first entry read.
			queue = new MTPriorityQueue("Playback queue", proc, this); //$NON-NLS-1$

			/*
			 * Start the flow.  Mark playback starting at 0L.
			 */
			resetTimeBase = true;
			msgTime = 0L;
			queue.process(new VCREntry(0, 0, 0, 0, (byte)-1));
		}
	}

	/**
	 * Stop playback and disconnect.  Initial timing offsets 
	 * for a fresh start are reestablished.
	 * @see Connector
	 */
	public void stop()
	{
		if(queue != null)
		{
			// Once the queue is dropped, isEnabled is false, so the next play() builds a new queue
			// and starts from the beginning.
			queue.clearAndInterrupt();
			queue.stop(false, 2000L);
			queue = null;
			disconnect();
			fireConnectionStatusChanged((short)1, " recorder", (byte)4, (byte)2, (byte)0, null); //$NON-NLS-1$
			msgTime = 0L;
			paused = false;
			suspendTime = 0L;
			resetTimeBase = true;
			firePlaybackStatus();
			
		}
	}

	/**
	 * Stop playing momentarily.  There is no disconnect so the
	 * playback can start right up again.
	 * @see Connector
	 */
	public void pause()
	{
		paused = true;
		// suspendTime freezes getConnectedMillis. Scheduling then polls every 100 ms until play()
		// clears paused.
		suspendTime = Platform.currentTimeMillis();
	}

	/**
	 * Start playing back the recording file.  Reset to 
	 * beginning if already playing.  If not playing, same
	 * as <code>play()</code>.
	 */
	public void reset()
	{
		if(queue == null)
			play();
		else
		{
			// doRewind is set before the clear, so an entry already being processed is dropped.
			// RESET_ENTRY has no delay and triggers the rewind in doProcess.
			doRewind = true;
			queue.clear();
			queue.process(RESET_ENTRY);
		}
	}
			
	/**
	 * Connects to the VCR event stream that is currently
	 * playing.
	 * 
	 * @param timestamp will initialize the connect time.
	 */
	private void connect(long timestamp)
	{
		if(!connected)
		{
			fireConnectionStatusChanged((short)1, " recorder", (byte)1, (byte)3, (byte)0, null); //$NON-NLS-1$
			fireConnectionStatusChanged((short)1, " recorder", (byte)2, (byte)1, (byte)0, null); //$NON-NLS-1$
			connected = true;
			// connectedTime is on the wall clock: timeBase plus the message's recorded time.
			connectedTime = timeBase + timestamp;
		}
	}

	/**
	 * Disconnect the VCR event stream if connected, and reset
	 * the connected time.
	 */
	@Override
	public void disconnect()
	{
		if(connected)
		{
			fireConnectionStatusChanged((short)1, " recorder", (byte)3, (byte)2, (byte)0, null); //$NON-NLS-1$
			connected = false;
			connectedTime = -1L;
		}
	}

	@Override
	public short getAddress()
	{
		if(!connected)
			return -32767;
		return 1;
	}

	@Override
	public short getGroupID()
	{
		return group;
	}

	@Override
	public void setGroupID(short grp)
	{
		group = grp;
	}

	/**
	 * The name of this playback recording connector is shown as " recorder".
	 * <p> 
	 * @return " recorder"
	 * @see Connector
	 */
	@Override
	public String getName()
	{
		return " recorder"; //$NON-NLS-1$
	}

	@Override
	public boolean isEnabled()
	{
		return queue != null;
	}

	@Override
	public long getConnectedMillis()
	{
		// Returns zero before connection, and a value frozen at the suspension point while paused
		// or buffering.
		if(connectedTime <= 0)
			return 0L;
		else if(suspendTime > 0)
			return suspendTime - connectedTime;
		return Platform.currentTimeMillis() - connectedTime;
	}

	@Override
	public void onMessage(MessageEvent msg)
	{}

	/**
	 * Post-process a read message after it has been sent, marking
	 * its delivery status complete.
	 */
	@Override
	public void onTransmitStatus(TransmitStatusEvent e)
	{
		e.setTransmitComplete();
		fireOnTranmitStatus(e);
	}

	/**
	 * Add a listener for the playback's status changes.
	 * 
	 * @param l - the new listener.
	 */
	public void addPlaybackListener(PlaybackListener l)
	{
		// Copy-on-write lets firePlaybackStatus iterate without a lock. A duplicate listener is
		// ignored. Adding a new one fires the current status to every listener, including the new
		// one.
		ArrayList newListeners = (ArrayList)listeners.clone();
		if(!newListeners.contains(l))
		{
			newListeners.add(l);
			listeners = newListeners;
			firePlaybackStatus();
		}
	}

	/**
	 * Removes a listener for the playback's status changes.
	 * 
	 * @param l - the listener to be removed.
	 */
	public void removePlaybackListener(PlaybackListener l)
	{
		ArrayList newListeners = (ArrayList)listeners.clone();
		newListeners.remove(l);
		listeners = newListeners;
	}

	/**
	 * Sends out a PlaybackEvent reflecting the current
	 * buffer status (setting the reset indication false).
	 */
	protected void firePlaybackStatus()
	{
		firePlaybackStatus(false);
	}
	

	/**
	 * Sends out a PlaybackEvent reflecting the current status of
	 * play, giving notice to listeners that the current playback 
	 * is being reset when <code>reset</code> is <code>true</code>.
	 * 
	 * @param reset - true iff the current data set is being reset
	 */
	protected void firePlaybackStatus(boolean reset)
	{
		PlaybackEvent e = new PlaybackEvent(this, totalTime, lastTime, msgTime, reset);

		for(Iterator i = listeners.iterator(); i.hasNext();)
		{
			PlaybackListener l = (PlaybackListener)i.next();
			try
			{
				// A listener's exception is logged, and the remaining listeners still get the
				// event.
				l.playbackStatus(e);
			}
			catch(Exception ex)
			{
				Debug.exception(this, "firePlaybackStatus", ex, true); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Computes how long the queue should wait before processing the
	 * entry, applying time compression and rate scaling.
	 * 
	 * @see com.dormelio.util.PriorityScheduler#getProcessDelay(int, 
	 * java.lang.Object, long)
	 */
	public long getProcessDelay(int priority, Object obj, long now)
	{
		VCREntry ve = (VCREntry)obj;
		// The reset sentinel runs at once, so a rewind is never held back by playback timing.
		if(ve == RESET_ENTRY)
			return 0L;
		// After play, resume, the end of buffering or a recorded disconnect, timing is rebased on
		// this entry so it plays at once. The connected offset carries over, so a connection 3000
		// ms after the old base stays 3000 ms after the new one.
		if(resetTimeBase)
		{
			long connectDelta = connectedTime - timeBase;
			timeBase = now - ve.getTime();
			if(connectedTime >= 0L)
				connectedTime = timeBase + connectDelta;
			resetTimeBase = false;
			suspendTime = 0L;
		}
		else if(buffering || paused)
			return 100L;
		// The entry's recorded time is mapped onto the wall clock through timeBase. For example,
		// timeBase 10000, entry time 4000 and now 12000 give a 2000 ms wait.
		long delay = timeBase + ve.getTime() - now;
		
		// When an entry is more than 100 ms late, timeBase is rebased so this entry plays now.
		// Later entries then keep their recorded spacing instead of rushing to catch up.
		if(delay < -100L)
		{
			timeBase = now - ve.getTime();
			delay = 0L;
		}

		// Gaps over COMPRESS_THRESHOLD are cut down to it. timeBase and connectedTime shift by the
		// cut, so later entries and the connected time stay aligned. For example, a delay of 5000
		// moves both back 3000 and waits 2000. This also applies at any rate other than 1.0 when
		// compression is off.
		if((compressing || !linear) && delay > COMPRESS_THRESHOLD)
		{
			timeBase -= delay - COMPRESS_THRESHOLD;
			connectedTime -= delay - COMPRESS_THRESHOLD;
			delay = COMPRESS_THRESHOLD;
		}
		// The wait is scaled by the rate, and the time base moves by the time saved. For example,
		// a delay of 2000 at rate 2.0 waits 1000 and moves timeBase and connectedTime back 1000.
		if(!linear && delay > 0L)
		{
			long delta = delay;
			delay = (long)(delay / getRate());
			delta -= delay;
			timeBase -= delta;
			connectedTime -= delta;
		}

		return delay;
	}

	/**
	 * Processing notification from the queue; not used.
	 * 
	 * @param obj
	 * 			Not used.
	 * 
	 * @see com.dormelio.util.PriorityScheduler#processingNotify(java.lang.Object)
	 */
	public void processingNotify(Object obj)
	{
		// Not necessary for playback
	}

	/**
	 * Handles a VCREntry, which is either a message or some maintenance 
	 * activity, then queues the next entry.  An entry with a negative
	 * time stops playback.
	 * 
	 * @param data entry to be presented.
	 */
	private void doProcess(Object data)
	{
		VCREntry ve = (VCREntry)data;
		byte marker = ve.getMarker();
		MessageEvent msg;

		// A negative time marks the end of data or a read failure. The position is pinned to the
		// total length before playback stops.
		if(ve.getTime() < 0L)
		{
			msgTime = totalTime;
			firePlaybackStatus();
			stop();
			return;
		}
		// While a rewind is pending, entries still in the queue are dropped without being played.
		if(!doRewind)
		{
			msgTime = ve.getTime();
			switch(marker)
			{
				// This is the start entry from play(): the file is rewound and listeners are told
				// the data set restarts.
				case (byte)-1:
					try
					{
						vcr.reset();
						firePlaybackStatus(true);
					}
					catch(Throwable t)
					{
						Debug.exception(this, "doProcess", t, true, "Resetting VCR file: " + vcr); //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
				case 0:
					// The first message after a start or a recorded disconnect opens the soft
					// connection at that message's time.
					if(!connected)
						connect(msgTime);
					msg = ve.getMessage();
					if(DebugFlags.PLAYBACK.show())
						Debug.message(this, "doProcess", "message - " + msg); //$NON-NLS-1$ //$NON-NLS-2$
					if(msg != null)
						fireOnMessage(msg);
					break;
				case 1:
					if(DebugFlags.PLAYBACK.show())
						Debug.message(this, "doProcess", "Disconnect"); //$NON-NLS-1$ //$NON-NLS-2$
					// A recorded disconnect rebases timing, so the gap until the next recorded
					// entry is not waited out.
					resetTimeBase = true;
					disconnect();
					break;
			}
			firePlaybackStatus();
		}
		// Reading the flag once keeps the rewind read and the cleanup below consistent, even if
		// reset() sets the flag again meanwhile.
		boolean reset = doRewind;
		queueNext(reset);
		if(reset)
		{
			// Wait for pending Swing work to finish first.
			try
			{
				// An empty task is run on the Swing thread and waited for, so message work already
				// posted finishes before listeners see the disconnect and reset. An interrupt is
				// re-asserted rather than lost.
				Debug.swingInvokeAndWait(NO_OPERATION);
			}
			catch(InterruptedException intx)
			{
				Thread.currentThread().interrupt();
			}

			disconnect();
			// The flag is cleared only after the rewound first entry is queued, so nothing queued
			// before it is dispatched.
			doRewind = false;
			
			firePlaybackStatus(true);
		}
		
	}

	/**
	 * Handles change events from the VCRFile playback file, which
	 * indicate the download status.  This method also ends buffering
	 * once enough data has arrived, so that playback does not 
	 * attempt to run past the buffered messages.
	 * 
	 * @param e the VCRBufferEvent to report.
	 * @see com.dormelio.jinx.VCRBufferListener#bufferStatus(com.dormelio.jinx.VCRBufferEvent)
	 */
	public void bufferStatus(VCRBufferEvent e)
	{
		totalTime = e.getTotalTime();
		// Equal lengths mean the download is complete. Buffering ends for good, and queueNext will
		// not enter it again.
		if(e.getCurrentLength() == e.getTotalLength())
		{
			buffering = false;
			complete = true;
			bufferTime = -1L;
			bufferIdx = -1L;
		}
			
		// Buffering ends only when both the time target and the message target are passed. Timing
		// is then rebased, so playback does not rush through the wait.
		if(buffering && e.getCurrentTime() > bufferTime && e.getLastMessageIndex() > bufferIdx)
		{
			bufferTime = -1L;
			bufferIdx = -1L;
			buffering = false;
			resetTimeBase = true;
		}
		lastTime = e.getCurrentTime();
		lastIdx = e.getLastMessageIndex();
		firePlaybackStatus();
	}
	
	/**
	 * Reads and queues the next entry for processing.  If reading fails
	 * or no further messages exist in the source, an entry with a
	 * negative time is queued to stop playback.  If <code>rewind</code> is 
	 * <code>true</code>, this reads from the beginning of the file.  If
	 * playback has caught up with the downloaded data, buffering mode
	 * is entered.
	 * 
	 * @param rewind whether to reset the file before reading.
	 */
	private void queueNext(boolean rewind)
	{
		// Nothing is queued once the file is closed or disposed, so the queue simply drains.
		if(vcr == null || !vcr.isOpen())
			return;
		
		VCREntry entry;
		try
		{
			if(rewind)
				vcr.reset();

			// t0 and t1 bracket the read in playback time. An entry whose time falls inside that
			// window was due during the read itself, so timing is rebased.
			long t0 = Platform.currentTimeMillis() - timeBase;
			entry = vcr.read();
            long t1 = Platform.currentTimeMillis() - timeBase;
            
            /* See if this downloading file has once again consumed the buffer, 
			 * requiring that the next few messages come in.
			 */
            if(!buffering && !complete && 
               ((lastIdx - entry.getIndex()) < MIN_MSGS ||
                (lastTime - entry.getTime()) < MIN_MILLIS))
            {
            	// Buffering starts when the next entry is within MIN_MSGS messages or MIN_MILLIS
            	// ms of the last buffered data. The target is the entry plus the current step; for
            	// example, time 60000 with bufferMillis 15000 waits for data past 75000.
            	buffering = true;
            	suspendTime = Platform.currentTimeMillis();
            	bufferTime = entry.getTime() + bufferMillis;
            	bufferIdx = entry.getIndex() + bufferMsgs;
            	// Each threshold that was hit doubles its own step (15000, 30000, 60000 ms; 100,
            	// 200, 400 messages), so a source that keeps running dry buffers longer each time.
            	// setSource restores the defaults.
            	if((lastIdx - entry.getIndex()) < MIN_MSGS)
            		bufferMsgs <<= 1;
            	if((lastTime - entry.getTime()) < MIN_MILLIS)
            		bufferMillis <<= 1;
            }
            else if(entry.getTime() > t0 && entry.getTime() < t1)
                resetTimeBase = true;
            else if(!buffering && suspendTime > 0L)
                resetTimeBase = true;
		}
		catch(Throwable t)
		{
			// Report the exception due to parsing or read error
			if(!(t instanceof EOFException) && 
			   !(t instanceof InterruptedException) && 
			   !(t instanceof InterruptedIOException))
			{
				Debug.exception(this, "queueNext", t, true, "Reading " + vcr); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Any read failure, including end of file, queues a negative-time entry, which
			// doProcess turns into a stop. End of file and interruptions are expected, so they are
			// not reported.
			entry = new VCREntry(-1L, -1L, -1L, -1, (MessageEvent)null);
		}
		
		/* Use a local copy of the queue, since stop() may clear
		 * the field from another thread.
		 */
		MTPriorityQueue execQueue = queue;

		if(execQueue != null)
		{
			// On rewind, the queue is cleared before the file's first entry is added, which drops
			// anything queued since the reset.
			if(rewind)
    			execQueue.clear();
			execQueue.process(entry);
		}

	}

	/**
	 * Adds details about the VCR file reader to exception reports
	 * from the Debug system.
	 * 
	 * @see com.dormelio.util.Debug.ExceptionListener
	 */
	public void exceptionReported(Debug.ExceptionEvent ev)
	{
		if(vcr != null)
		{
			String history = vcr.getReaderHistory();
			// Only non-empty reader details are added to the report.
			if(history.length() > 0)
				ev.getExtraProperties().put("vcrhistory", history); //$NON-NLS-1$

			String status = vcr.getReaderStatus();
			if(status.length() > 0)
				ev.getExtraProperties().put("vcrfile", status); //$NON-NLS-1$

			// dump the beginning of the file header.
			String dump = vcr.dumpFileData(0, 64);
			if(dump != null)
				ev.getExtraProperties().put("vcrheader", dump); //$NON-NLS-1$

			// make a simple summary dump of the local file area around
			// the VCR read cursor.
			dump = vcr.dumpReadRegion(16, 1024);
			if(dump != null)
				ev.getExtraProperties().put("vcrdump", dump); //$NON-NLS-1$

			// extract the stack trace of the last reader error if 
			// one occurred.
			Throwable ioErr = vcr.getReaderError();
			if(ioErr != null)
				ev.getExtraProperties().put("vcrDownloadTrace", Debug.getStackTrace(ioErr)); //$NON-NLS-1$
		}
	}

	/**
	 * Clean up the connector after playing.  Frees file resources.
	 */
	public void dispose()
	{
		if(vcr != null)
		{
			// After disposal, play() throws IllegalStateException and queueNext queues nothing.
			vcr.close();
			vcr = null;
		}
	}

}
