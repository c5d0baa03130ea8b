package com.dormelio.jinx;

import java.util.EventObject;

/**
 *	A VCR Buffer event. Reports the amount of data and time available for
 *	playback and recorded so far.
 */

public class VCRBufferEvent extends EventObject {
	////////////////////////////////////////////////////////////////////////////////
	//	Member variables
	////////////////////////////////////////////////////////////////////////////////
	
	private long nBytes = 0; // current available playback in bytes
	private long tBytes = 0; // total data in bytes
	private long nMillis = 0; // current available playback in millis
	private long tMillis = 0; // total data time in millis
	private long nMsgs = 0; // index of last message
	
	////////////////////////////////////////////////////////////////////////////////
	//	Constructor
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	The single constructor for this VCRBufferEvent.
	 *
	 * 	@param 	src				The source firing this event
	 *	@param	currentBytes	The amount of data that can be played, now
	 *	@param	totalBytes		The total amount of data written thus far
	 *	@param	currentTime		The amount of time that can be played, now
	 *	@param	totalTime		The total time written thus far
	 *	@param	lastMsgIdx		The index of the last message
	 */
	
	public VCRBufferEvent(Object src, long currentBytes, long totalBytes,
			long currentTime, long totalTime, long lastMsgIdx) {
		super(src);
		// Values are stored as given. Nothing checks that the current values are no larger than
		// the totals.
		nBytes = currentBytes;
		tBytes = totalBytes;
		nMillis = currentTime;
		tMillis = totalTime;
		nMsgs = lastMsgIdx;
	}
	
	/**
	 *	Returns the amount of data that can be played back now.
	 *
	 *	@return		Bytes of data that can be played back now
	 */
	
	public long getCurrentLength() {
		return nBytes;
	}
	
	/**
	 *	Returns the total amount of data written thus far.
	 *
	 *	@return		Total amount of recorded data
	 */
	
	public long getTotalLength() {
		return tBytes;
	}
	
	/**
	 *	Returns the amount of time (milliseconds) that can be played back now.
	 *
	 *	@return		Millisecond length of available data
	 */
	
	public long getCurrentTime() {
		return nMillis;
	}
	
	/**
	 *	Returns the total amount of time written thus far.
	 *
	 * 	@return		Millisecond length of total recorded data
	 */
	
	public long getTotalTime() {
		return tMillis;
	}
	
	/**
	 *	Returns the index of the last message.
	 *
	 *	@return		Index of the last message
	 */
	
	public long getLastMessageIndex() {
		// Despite the field name, this is the index of the last message, not a count.
		return nMsgs;
	}
	
	/**
	 *	Returns a string representation.
	 *
	 *	@return									String representation of this object
	 */
	
	public String toString() {
		String str = getClass().getName();
		// For example, 100, 200, 5000, 10000 and 3 print as "[100/200 bytes, 5000/10000mSec, 3
		// messages]".
		str += "[" + nBytes + "/" + tBytes + " bytes, ";
		str += nMillis + "/" + tMillis + "mSec, ";
		str += nMsgs + " messages]";
		return str;
	}
}
