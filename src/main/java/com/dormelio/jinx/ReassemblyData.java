package com.dormelio.jinx;

/**
 *	Temporary storage of data while the set of packets that make up a segmented
 *	transmission are reassembled.
 */

class ReassemblyData {
	////////////////////////////////////////////////////////////////////////////////
	//	Member variables
	////////////////////////////////////////////////////////////////////////////////
	
	/**	Message id expected for the remaining fragments of this transmission. */
	
	private byte messageID = 0;
	
	/**	Number of packets remaining before transmission is complete. */
	
	private short remaining = 0;
	
	/**
	 *	Accumulated MessageEvent object that is created by the first packet in the
	 *	transmission. Remaining fragments update the message by appending to its
	 *	<code>ProtocolBuffer</code> content.
	 */
	
	private MessageEvent msg;
	
	/**	Reference to the MessageEvent's buffer. */
	
	private ProtocolBuffer buffer;
	
	//////////////////////////////////////////////////////////////////////////
	//	Constructor
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Creates an object holding the first packet received in a segmented
	 *	transmission. All subsequent fragments of the message are appended to the
	 *	resulting MessageEvent's buffer.
	 *
	 *	@param	packet 			PacketEvent from which to create reassembly event.
	 *	@param	id				Message id of the first fragment.
	 *	@param	left			Number of fragments that remain before reassembly is
	 *							complete.
	 *	@param	channel			Target channel of reassembled message.
	 *	@param	command			Message command value.
	 */
	
	public ReassemblyData(PacketEvent packet, byte id, short left, byte channel,
			byte command) {
		
		//	The remaining fragments carry the negated ID of the first fragment.
		
		messageID = (byte)-id;
		// Each later fragment must carry exactly one less than this count, so reassembly is done
		// when it reaches zero. For example, left = 3 means fragments must arrive with 2, 1, then
		// 0. A first packet with left = 0 is already complete.
		remaining = left;
		// Fragments are appended to this copy, so the first packet's own content is not grown by
		// later merges.
		buffer = (ProtocolBuffer)packet.getContent().clone();
		msg = MessageEvent.getInstance(this, packet.getSourceAddress(),
				packet.getDestinationAddress(), packet.getGroupID(),
				packet.getPriority(), channel, command, buffer);
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	Message Processing
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Merges data from a fragment with the content so far. Throws an exception
	 *	if the id does not match or the fragment is not the next one expected.
	 *
	 *	@param		packet		Fragment of segmented reception.
	 *	@param		id			Message id of the fragment.
	 *	@param		left		Number of fragments remaining after this one.
	 *
	 *	@exception	JinxProtocolException	if the new fragment does not match our
	 *										expectations.
	 */
	
	public void merge(PacketEvent packet, byte id, short left)
			throws JinxProtocolException {
		
		// Both checks run before any change, so a rejected fragment leaves the content and the
		// count as they were.
		if (id != messageID) {
			throw new JinxProtocolException("Incomplete packet from " +
					msg.getSourceAddress() + "(id " + messageID + ", priority " +
					packet.getPriority() + ") discarded - " + remaining +
					" fragments missing.\n" +
					"  Received id " + id + ", " + left +
					" fragments");
		} else if (left != remaining - 1)
			throw new JinxProtocolException("Incomplete packet from " +
					msg.getSourceAddress() + " discarded - expected part " +
					(remaining - 1) + ", got " + left);
		
		//	Packet is part of the same message; append its content.
		
		buffer.addPayload(packet.getContent());
		
		//	Signal we've received this packet.
		
		remaining = left;
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	Status Accessors
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Returns true if this message is done reassembling.
	 *
	 *	@return		True if no fragments remain
	 */
	
	public boolean isDone() {
		// Zero is reached only through merges that each lowered the count by exactly one.
		return (remaining == 0);
	}
	
	/**
	 *	Get the MessageEvent object built from the first packet of this fragment
	 *	sequence, with the content of all merged fragments appended.
	 *
	 *	@return 	MessageEvent Reassembled message.
	 */
	
	public MessageEvent getMessage() {
		// This is the same message that merges append to. Reading it before isDone returns true
		// gives the partial content.
		return msg;
	}
}
