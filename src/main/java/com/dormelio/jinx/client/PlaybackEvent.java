package com.dormelio.jinx.client;

import java.util.EventObject;

/**
 * This class represents an object passed to 
 * the <code>PlaybackListener.playbackStatus()</code> 
 * method from a <code>PlaybackConnector</code>.
 * 
 *
 */
public class PlaybackEvent extends EventObject
{
	/**
	 * Values are copied from the connector when the event is fired. The total and buffered times
	 * are -1 until the connector's first buffer status event.
	 */
	private long totalMsec;
	private long bufferMsec;
	/**
	 * This equals the total length when playback reaches the end, and is 0 after a stop.
	 */
	private long playingMsec;
	private boolean resetFlag;
	
	/** 
	 * Construct one of these event objects.  An indication is
	 * given as to whether the playback is being reset to the
	 * beginning.
	 * 
	 * @param src the object that has generated this event.
	 * @param total - playback length in milliseconds.
	 * @param buffer - buffer time in milliseconds.
	 * @param play - current playing time in milliseconds.
	 * @param reset - whether the playback is being reset.
	 */
	public PlaybackEvent(Object src, long total, long buffer, long play, boolean reset)
	{
		super(src);
		totalMsec = total;
		bufferMsec = buffer;
		playingMsec = play;
		// The flag is true for the start rewind and for resets, and false otherwise.
		resetFlag = reset;
	}

	
	/**
	 * Returns the playback length reported by the source VCR file.
	 *   
	 * @return the total length of the playback file.
	 */
	public long getPlaybackLength()
	{
		return totalMsec;
	}
	
	/**
	 * Returns the buffered playback time available to be played.
	 *   
	 * @return the recording time downloaded.
	 */	
	public long getBufferedTo()
	{
		return bufferMsec;
	}
	
	/**
	 * Returns the currently reported playback time from the playback
	 * component.  This time position is the last time any playable 
	 * messages were dispatched.
	 * 
	 * @return the current playing position.
	 */
	public long getPlayingAt()
	{
		return playingMsec;
	}
	
	/**
	 * Returns a flag indicating that this playback is being
	 * reset to start over from the beginning of the data recording.
	 * 
	 * @return when this event represents a reset status update.
	 */
	public boolean isResetting()
	{
		return resetFlag;
	}

	/**
	 * Returns a <code>String</code> representation of this 
	 * class's buffered/playing time status values.
	 * 
	 * @return a summary of the playback time status values.
	 */
	public String toString()
	{
		// For example: "[buffered 30000mSec, playing 12000mSec of 60000mSec]".
		return getClass().getName() +  " [buffered " + bufferMsec + "mSec, playing " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            playingMsec + "mSec of " + totalMsec + "mSec]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
