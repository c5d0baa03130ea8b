package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Image;

/**
 * An API through which a module or some other entity is a streaming media
 * <em>source</em>.
 *
 */
public interface StreamingDataAPI extends ImpsAPI {
	/**
	 * Return <code>true</code> if the source is accepting data listeners.
	 *
	 * @return <code>true</code> if it is okay to add listeners.
	 */
	public boolean canAcceptData();


	/**
	 * Return the current textual description of the source state.
	 *
	 * @return the description of the source.
	 */
	public String getDescription();


	/**
	 * Return the textual name of the provider of the data that
	 * is the source.
	 *
	 * @return the module provider's name.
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
	 * Return a boolean indicator of whether the module assigning itself
	 * to be a source is currently visible to the user.
	 *
	 * @return <code>true</code> if the source is visible to the user.
	 */
	public boolean isVisible();


	/**
	 * Report a failure in the production of stream data.
	 *
	 * @param error the error that was encountered.
	 */
	public void noteError(Throwable error);


	/**
	 * Set the accept flag. If this is <code>true</code> then new listeners
	 * may be added to the source. If <code>false</code> then no new listeners
	 * will be added.
	 *
	 * @param accept <code>true</code> if adding listeners should be allowed.
	 */
	public void setAccepting(boolean accept);


	/**
	 * Set a new textual description of the source.
	 *
	 * @param description the new description to assign.
	 */
	public void setDescription(String description);


	/**
	 * Set the textual name of the provider of the data that
	 * is the source.
	 *
	 * @param source the new name to assign.
	 */
	public void setSourceName(String source);


	/**
	 * Set the stream track name.
	 *
	 * @param course the new track name to assign.
	 */
	public void setTrackName(String course);


	/**
	 * Set the visibility of the source.
	 *
	 * @param visible  the visibility to set.
	 */
	public void setVisible(boolean visible);


	/**
	 * Update the streaming data from an object that provides an interface
	 * to the desired view. This method sends the source's view to its
	 * listeners.
	 *
	 * @param context the interface through which the source can be scaled
	 *  and painted as an image.
	 * @return <code>true</code> if and only if the image was successfully
	 *  sent to at least one data listener.
	 */
	public boolean updateImage(ScalableComponent context);


	/**
	 * Update the streaming data from a full image. This method sends the
	 * current image to its listeners.
	 *
	 * @param image the new image to send to all listeners.
	 * @return <code>true</code> if and only if the image was successfully
	 *  sent to at least one data listener.
	 */
	public boolean updateImage(Image image);


	/**
	 * Update the streaming data from the given text string. This method sends
	 * the specified text to its listeners.
	 *
	 * @param text the text data to send.
	 * @return <code>true</code> if and only if the text was successfully
	 *  sent to at least one data listener.
	 */
	public boolean updateText(String text);


	/**
	 * Update the streaming data from the given array containing 16 bit signed
	 * audio samples. This method sends the specified audio data to its
	 * listeners.
	 *
	 * @param audio the values of the signed audio samples to be sent.
	 * @param offset the index of the first value within the array that is
	 *  to be used as sample data.
	 * @param samples the number of samples to be sent in the array.
	 * @return <code>true</code> if and only if the audio was successfully
	 *  sent to at least one data listener.
	 */
	public boolean updateWavAudio(short audio[], int offset, int samples);


}
