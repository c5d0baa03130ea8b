package com.dormelio.jinx.client;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.DataProvider;
import com.dormelio.util.Debug;
import com.dormelio.util.URLFillErrorListener;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This provides a class representing a playback of a Jinx VCR
 * recorded session.  
 * 
 * NOTE: This client is not directly attachable, but will run 
 * separately.
 *
 */
public class PlaybackClient extends Client
{
	private boolean active = false;
	private PlaybackConnector pc = new PlaybackConnector();
	

	/**
	 * Clean up the playback, removing the playback connector.
	 */
	public void dispose()
	{
		// Disposal happens once: pc becomes null, and afterwards the null-checking methods below
		// return null or do nothing.
		if(pc != null)
		{
			Debug.removeExceptionListener(pc);
			pc.dispose();
			pc = null;
		}

	}
	
	@Override
	public boolean isPlayback()
	{
		return true;
	}

	/**
	 * Activates this "client", using a URL from which to play the
	 * recording back.  If this class is already "play"ing, this
	 * request has no effect.
	 *
	 * @param source URL of where to find this recording content.
	 * @param ufel initial listener for progressive file fill errors.
	 * 
	 * @throws MalformedURLException if the source URL is malformed.
	 * @throws PlaybackException if the playback connection cannot open a 
	 * valid recording from the given source.
	 */
	public void play(URL source, URLFillErrorListener ufel) throws MalformedURLException, PlaybackException
	{
		// Repeated calls while active do nothing, even when they name a different source.
		if(active)
			return;

		// setSource opens the recording and can throw PlaybackException before any other state
		// here is changed.
		pc.setSource(source, ufel);
		
		connector = pc;
		
		// Registered so that exception reports carry the recording reader's state. dispose removes
		// it again.
		Debug.addExceptionListener(pc);

		// Get the conference name from the playback connector
		setConferenceName(pc.getConferenceName());
		
		try
		{
			// Registers for messages of type 0. If registration fails, the error is logged,
			// connector is cleared and active stays false, so a later call can try again.
			connector.addMessageListener((byte)0, this);
		}
		catch(Exception ex)
		{
			Debug.exception(this, "play", ex, true); //$NON-NLS-1$
			connector = null;
			return;
		}

		connector.addConnectionListener(this);
		// active is set only after both listeners are attached.
		active = true;
	}

	/**
	 * Start or continue the playback.
	 */
	public void play()
	{
		// This starts the queue, unlike play(URL, ...). The source must already be set, or the
		// connector throws IllegalStateException.
		pc.play();
	}

	/**
	 * Pause the playback.
	 */
	public void pause()
	{
		pc.pause();
	}
	
	/**
	 * Stop the playback.
	 */
	public void stop()
	{
		pc.stop();
	}

	/**
	 * Start the playback again at the beginning of the recording.
	 */
	public void reset()
	{
		pc.reset();	
	}

	/**
	 * Sets the playback speed to this rate, relative to the recording's 
	 * real-time sequence.  A 1.0 will attempt to play the recording 
	 * at the same elapsed speed as it was recorded, a 0.5 will 
	 * play at half speed, and a 2.0 will play at twice the recorded rate.
	 * 
	 * @param rate the new playback rate
	 */
	public void setRate(float rate)
	{
		pc.setRate(rate);
	}

	/** 
	 * Enable or disable special time compression that can be used
	 * to reduce long pause time intervals in the recording.
	 * 
	 * @param enabled as compresson should be enabled 
	 */
	public void setCompressionEnabled(boolean enabled)
	{
		pc.setCompression(enabled);
	}
	
	/**
	 * Returns the current status of time compression being used or not.
	 * 
	 * @return whether the connector is time-compressing playback.
	 */	
	public boolean isCompressionEnabled()
	{
		return pc.isCompressing();
	}

	/**
	 * Returns a DataProvider for the recording's index, if any.
	 * 
	 * @return a data provider for unpacking index elements, or null
	 * after the client has been disposed.
	 */
	public DataProvider getRecordingIndexProvider()
	{
		if(pc == null)
			return null;
		return pc.getRecordingIndexProvider();
	}

	/**
	 * Returns the file content index from the current recording's VCR stream.
	 * @return the recording's index, or null when the client has been
	 * disposed or no source has been set.
	 */
	public VCRFile.IndexEntry[] getRecordingIndex()
	{
		if(pc == null)
			return null;
		return pc.getRecordingIndex();
	}
	
	
	/**
	 * Adds this listener to the playback connector to receive information
	 * about file fill errors occurring in the client playback mechanism.
	 * 
	 * @param l the error listener to add to this client.
	 */
	public void addURLFillErrorListener(URLFillErrorListener l)
	{

		if(pc == null)
			return;
		pc.addURLFillErrorListener(l);
	}

	/**
	 * Removes this listener from the playback connector.
	 * 
	 * @param l the error listener to remove from this client.
	 */
	public void removeURLFillErrorListener(URLFillErrorListener l)
	{
		if(pc == null)
			return;
		pc.removeURLFillErrorListener(l);
	}

	/**
	 * Add a PlaybackListener to the underlying Playback 
	 * Connector.
	 * 
	 * @param lst the listener to add
	 * @see PlaybackConnector#addPlaybackListener(PlaybackListener)
	 * @see PlaybackClient#removePlaybackListener(PlaybackListener)
	 */
	public void addPlaybackListener (PlaybackListener lst)
	{
		pc.addPlaybackListener(lst);
	}
	
	/**
	 * Remove a PlaybackListener from the underlying Playback 
	 * Connector.
	 * 
	 * @param lst the listener to remove
	 * @see PlaybackConnector#removePlaybackListener(PlaybackListener)
	 * @see PlaybackClient#addPlaybackListener(PlaybackListener)
	 */
	public void removePlaybackListener (PlaybackListener lst)
	{
		pc.removePlaybackListener(lst);
	}
}
