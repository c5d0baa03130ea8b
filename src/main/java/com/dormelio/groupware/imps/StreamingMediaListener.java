package com.dormelio.groupware.imps;

import java.awt.Image;
import java.awt.Rectangle;

/**
 * An interface through which a module can read media that is being sourced
 * elsewhere.
 *
 */
public interface StreamingMediaListener {
	/**
	 * Return the name of the specific listener feed.
	 *
	 * @return  a name for the listener feed.
	 */
	public String getFeedName();


	/**
	 * Return the module name of the specific listener.
	 *
	 * @return  a name for the listener's module.
	 */
	public String getModuleName();


	/**
	 * Receive a frame of audio data sent from the media source.
	 *
	 * @param frame the raw audio data for this packet.
	 * @param tier the tier of this data.
	 * @param frameSleep the number of milliseconds of key frame sleep time.
	 */
	public void audioData(byte frame[], short tier, long frameSleep);


	/**
	 * Receive notice that the specified requester has been granted or
	 * has lost the stream.
	 *
	 * @param requester the requester ID number.
	 * @param grant whether this specified requester has just requested
	 *  the stream (<code>true</code>) or it is no longer needed
	 *  (<code>false</code>).
	 * @param frameSleep the number of milliseconds of key frame sleep time.
	 */
	public void audioGrant(short requester, boolean grant, long frameSleep);


	/**
	 * Receive an image update from a scalable component.
	 *
	 * @param context an object that can be used to paint the buffer.
	 * @param bounds the bounding rectangle of the portion that has been
	 *  updated.
	 * @param frameSleep the number of milliseconds of key frame sleep time.
	 */
	public void imageUpdate(ScalableComponent context,
							Rectangle bounds, long frameSleep);


	/**
	 * Receive an image update. The modified area is given by the bounds
	 * rectangle, with the top left corner of the image as the origin.
	 *
	 * @param image the image that changed.
	 * @param bounds the bounding rectangle of the portion that has been
	 *  updated.
	 * @param frameSleep the number of milliseconds of key frame sleep time.
	 */
	public void imageUpdate(Image image, Rectangle bounds, long frameSleep);


	/**
	 * Notification that the publisher of the source stream has made the
	 * stream visible or invisible.
	 *
	 * @param visible the communicated visibility status.
	 * @param frameSleep the number of milliseconds of key frame sleep time.
	 */
	public void setVisible(boolean visible, long frameSleep);


	/**
	 * Receive a text update from a text source.
	 *
	 * @param text the updated text.
	 * @param frameSleep the number of milliseconds of key frame sleep time.
	 */
	public void textUpdate(String text, long frameSleep);


}
