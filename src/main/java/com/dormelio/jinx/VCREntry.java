package com.dormelio.jinx;

import com.dormelio.util.StringUtils;

/**
 *	A VCR file entry. Each instance stores the timestamp, index, file offset and
 *	length of an entry, together with its message, marker or index entry.
 */

public class VCREntry {
	////////////////////////////////////////////////////////////////////////////////
	//	Constants
	////////////////////////////////////////////////////////////////////////////////
	
	/**	Start marker, value 0xff. */
	
	public static final byte VCR_START_MARK = (byte)0xff;
	
	/**	Marker for a message entry. */
	
	public static final byte VCR_MESSAGE = 0;
	
	/**	Marker for a disconnect entry. */
	
	public static final byte VCR_DISCONNECT = 1;
	
	/**	Marker for an index entry. */
	
	public static final byte VCR_INDEX_MARK = 3;
	
	////////////////////////////////////////////////////////////////////////////////
	//	Member variables
	////////////////////////////////////////////////////////////////////////////////
	
	private long time;
	/**
	 * Which of msg and indexEntry is set depends on mark: msg only for VCR_MESSAGE, indexEntry
	 * only for VCR_INDEX_MARK. The other stays null.
	 */
	private long index;
	private long offset;
	private int length;
	private byte mark;
	private MessageEvent msg;
	private VCRFile.IndexEntry indexEntry;
	
	////////////////////////////////////////////////////////////////////////////////
	//	Constructors
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Constructs a message entry object.
	 *
	 *	@param	tm						timestamp
	 *	@param	idx						index
	 *	@param	off						offset
	 *	@param	len						length
	 *	@param	message				message associated with this entry
	 */
	
	public VCREntry(long tm, long idx, long off, int len, MessageEvent message) {
		time = tm;
		index = idx;
		offset = off;
		length = len;
		mark = VCR_MESSAGE;
		msg = message;
		indexEntry = null;
	}
	
	/**
	 *	Constructs a marker entry.
	 *
	 *	@param	tm						timestamp
	 *	@param	idx						index
	 *	@param	off						offset
	 *	@param	len						length
	 *	@param	marker				type marker (VCR_DISCONNECT etc)
	 */
	
	public VCREntry(long tm, long idx, long off, int len, byte marker) {
		time = tm;
		index = idx;
		offset = off;
		length = len;
		// Any byte is accepted here. Passing VCR_MESSAGE or VCR_INDEX_MARK yields an entry whose
		// message or index entry is null, which toString prints as "null".
		mark = marker;
		msg = null;
		indexEntry = null;
	}
	
	/**
	 *	Constructs an index entry wrapper holding a reference to a
	 *	{@link com.dormelio.jinx.VCRFile.IndexEntry IndexEntry}.
	 *
	 *	@param		tm					timestamp
	 *	@param		idx					index
	 *	@param		off					offset
	 *	@param		len					length
	 *	@param		entry				index entry object
	 */
	
	public VCREntry(long tm, long idx, long off, int len,
			VCRFile.IndexEntry entry) {
		time = tm;
		index = idx;
		offset = off;
		length = len;
		mark = VCR_INDEX_MARK;
		msg = null;
		indexEntry = entry;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//	Public Methods
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Returns the hex offset, the formatted timestamp and a description of the
	 *	entry, separated by tabs.
	 *
	 *	@return					string representing this entry
	 */
	
	public String toString() {
		String info;
		
		switch (mark) {
		case VCR_MESSAGE:
			info = "Message: " + msg;
			break;
		case VCR_DISCONNECT:
			info = "Disconnect marker";
			break;
		case VCR_INDEX_MARK:
			info = "Index: " + indexEntry;
			break;
		default:
			// Masking with 0xff keeps negative bytes to two hex digits, so VCR_START_MARK prints
			// "ff" rather than "ffffffff".
			info = "Marker: " + Integer.toHexString((int)mark & 0xff);
			break;
		}
		// The offset is shown in hex: an offset of 4096 prints as "1000".
		return Long.toHexString(offset) + "\t" +
				StringUtils.formatTimeStamp(time) + "\t" + info;
	}
	
	/**
	 *	Gets the timestamp of this entry.
	 *
	 *	@return				timestamp of this entry
	 */
	
	public long getTime() {
		return time;
	}
	
	/**
	 *	Accesses the index of this entry.
	 *
	 *	@return						index of this entry
	 */
	
	public long getIndex() {
		return index;
	}
	
	/**
	 *	Returns the offset of this entry.
	 *
	 *	@return						offset of this entry
	 */
	
	public long getOffset() {
		return offset;
	}
	
	/**
	 *	Gets the length of this entry.
	 *
	 *	@return				length of this entry
	 */
	
	public int getLength() {
		return length;
	}
	
	/**
	 *	Gets the message of this entry, or null if it is not a message entry.
	 *
	 *	@return				MessageEvent for this entry
	 */
	
	public MessageEvent getMessage() {
		return msg;
	}
	
	/**
	 *	Returns the marker of this entry. A value of VCR_MESSAGE (or zero)
	 *	means an ordinary message.
	 *
	 *	@return				marker of this entry
	 */
	
	public byte getMarker() {
		return (byte)mark;
	}
	
	/**
	 *	Returns the index entry associated with this entry, or null if it is not
	 *	an index entry.
	 *
	 * 	@return		Index entry of this entry.
	 */
	
	public VCRFile.IndexEntry getIndexEntry() {
		return indexEntry;
	}
}
