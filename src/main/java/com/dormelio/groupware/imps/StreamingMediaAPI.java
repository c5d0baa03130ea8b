package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * An API for using a streaming media source.
 *
 */
public interface StreamingMediaAPI extends ImpsAPI { // Interface StreamingMediaAPI
	/**
	 * Identifies audio traffic.
	 */
	public static final int TYPE_AUDIO   = 0;

	/**
	 * Identifies text traffic.
	 */
	public static final int TYPE_TEXT    = 1;

	/**
	 * Identifies video traffic.
	 */
	public static final int TYPE_VIDEO   = 2;

	/**
	 * The media track name used to request the default media stream.
	 */
	public static final String DEFAULT_TRACK = "";



	/**
	 * Add a media source listener to this source. This listener will be
	 * notified whenever this source produces some media event.
	 *
	 * @param listener the listener to be notified when media elements that
	 *  are seen by the source have changed in some way.
	 */
	public void addStreamingMediaListener(StreamingMediaListener listener);


	/**
	 * Return the type of the media managed by this source. This will be
	 * one of the <code>TYPE_...</code> class constants defined in this
	 * API.
	 *
	 * @return an identifier of the type of media managed by this source.
	 */
	public int getMediaType();


	/**
	 * Return the textual name of the provider of the data transmitted by
	 * this source.
	 *
	 * @return the name assigned to the provider of the source stream.
	 */
	public String getProvider();


	/**
	 * Return the name of the source.
	 *
	 * @return the name of the source.
	 */
	public String getSourceName();


	/**
	 * Return the current track identifier that distinguishes the data
	 * this source is providing from other sources from the same provider
	 * module.
	 *
	 * @return the track name of this source.
	 */
	public String getTrackName();


	/**
	 * Return the tier of the stream for this track.
	 *
	 * @return the tier of the stream.
	 */
	public byte getTier();


	/**
	 * Remove a media source listener from this source. This listener should
	 * then not receive any further media events from this source.
	 *
	 * @param listener the listener to be removed.
	 */
	public void removeStreamingMediaListener(StreamingMediaListener listener);


} // Interface StreamingMediaAPI
