package com.dormelio.compatibility.attendeeService;

import com.dormelio.thinClient.AttendeeIOPacketUtils;
import com.dormelio.thinClient.AudioEvent;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
* <code>FeedSubscription</code> represents an interest in a particular output
* feed from the server. Each FeedSubscription is associated with the unique
* <code>ClientConnection</code> representing the client requesting the
* subscription.
*/
public class FeedSubscription
{
	public static final boolean DEBUG_FEED_SUBSCRIPTION= false;
	private static final byte[] NO_BYTES = new byte[0];
	private static final int TEXT_BLOCK_SIZE= 200;

	/**
	* The public name of this feed.
	*/
  	private String feedName;
	/**
	* The index used to identify the feed in input from the server.
	*/
  	private short feedIndex;
	/**
	* The feed type (0 = image, 1 = audio, 2 and 3 = text).
	*/
	private int type;
	/**
	* The set of tiles subscribed to (indexed).
	*/
  	private ListMap tileSet= new ListMap();
	/**
	* The queue of pending audio events or text elements.
	*/
  	private LinkedList queue= null;
	/**
	* A set of tiles representing the entire logical image.
	*/
	private LogicalImageRoot imageRoot= null;
  	/**
  	 * The last known image size.<br/>
  	 * Initialized to 1x1.
  	 */
  	private Dimension imageSize = new Dimension(1, 1);
   	/**
   	 * True in receive feed mode, false in monitor feed mode.
   	 */
   	private boolean receiveFeedMode= true;
  	/**
  	 * The image size has been changed.<br/>
  	 * Initialized to false since there is no
  	 * outgoing change at this point.
  	 */
  	private boolean sizeChanged= false;
	/**
	* Feed activity has been noted.<br/>
	* Initialized to true, feed activities
	* will not be reported until activity
	* is acknowledged.
	*/
	private boolean activityNoted= true;
	/**
	* Whether there has been activity on the feed.
	*/
	private boolean hasActivity= false;
	/**
	 * Request to repaint the image.<br/>
	 */
	private boolean requestRepaint= false;
	/**
	 * Whether to notify when the end of a frame has been sent.<br/>
	 * Initialized in "off" mode.
	 */
	private boolean notifyEndOfFrame= false;
	/**
	 * Whenever the title is changed for this feed
	 * <code>getNewTitle()</code> will return it once.
	 */
  	private String title = null;
	/**
	* The title last returned by <code>getNewTitle()</code>.
	*/
  	private String currentTitle= null;
  	/**
  	 * The unique <code>ClientConnection</code> associate with this feed.
  	 */
  	private ClientConnection connection;

  	/**
  	 * The <code>AttendeeService</code> providing the logical image root.
  	 */
  	private AttendeeService attendeeService= null;

  	/**
  	 * Create a new <code>FeedSubscription</code> with the specified feed
  	 * parameters.  <code>AttendeeIOPacketUtils</code> defines the possible
  	 * types.
  	 *
  	 * @param feedName  The name of the feed.
  	 * @param feedIndex The index by which the feed is identified in packets.
  	 * @param type      The feed type.
  	 */
  	public FeedSubscription(String feedName, short feedIndex, int type,
  													AttendeeService attendeeService,
  													ClientConnection connection)
  	{
  		this.feedName= feedName;
  		this.feedIndex= feedIndex;
  		this.type= type;
  		this.attendeeService= attendeeService;
  		this.connection= connection;

		switch (type)
		{
			case 0: // image feed
				tileSet= new ListMap();
				imageRoot= attendeeService.getImageRoot();
				break;
			case 1: // audio feed
				queue= new LinkedList();
				// Field initializers run before this body, so this replaces the set created at the
				// declaration. Feeds of other types keep that empty set rather than null.
				currentTalkers= new HashSet();
				break;
			case 2: // text feeds
			case 3:
				queue= new LinkedList();
				break;
			default:
				// Only types 0 to 3 can be constructed, so the default branches in the other
				// switches are only reached for such a type.
				throw new RuntimeException("Unknown feed type: " + type);
		}
  	}

  	/**
  	 * The unique <code>ClientConnection</code> associate with this feed.
  	 * 
  	 * @return the <code>ClientConnection</code>.
  	 */
  	public ClientConnection getConnection()
  	{
  		return connection;
  	}

	/**
	* Return the name of the feed.
	*
	* @return  The feed name.
	*/
  	public String getFeedName()
  	{
  		return feedName;
  	}

	/**
	* Return the feed index associated with this subscription.
	*
	* @return  The feed index.
	*/
  	public short getFeedIndex()
  	{
  		return feedIndex;
  	}

  	/**
  	 * Indicates there is a title for this feed.<br/>
  	 * <code>getNewTitle()</code> will return it once.
  	 * @return whether the feed has a new title.
  	 */
  	public boolean hasTitle()
  	{
  		return title != null;
  	}

	/**
	* Returns the new feed title whenever it was changed
	* for this feed. If this feed has no new title this
	* method return <code>null</code>.<br/>
	* @return	The new feed title.
	*/
  	public String getNewTitle()
  	{
  		// Each title is handed out once. Calling this with no pending title also sets the current
  		// title to null.
  		currentTitle= title;
  		title= null;
  		return currentTitle;
  	}

	/**
	* Returns the title last returned by <code>getNewTitle()</code>.
	* @return	The current feed title.
	*/
  	public String getCurrentTitle()
  	{
  		return currentTitle;

  	}

  	/**
  	 * Update the title of this
  	 * feed as a new feed mode title.<br/>
	 * Send the feed mode title to the server.
  	 * @param title	The new title.
  	 * @throws IOException
  	 */
  	public void setTitle(String title) throws IOException
  	{
  		this.title= title;
	   	emitTitle(title);
  	}

	/**
	* Send the given title to the server.<br/>
	*
	* @param title	A string which describes the associated feed.
	*/
	public void emitTitle(String title) throws IOException
	{
	 	// Update the title of the feed.
	   	long time = AttendeeService.sessionTime();
	   	// A null or empty title is always sent as "", so the encoder never receives null.
	   	if( title != null && title.length() != 0 )
		   	connection.sendCommand(AttendeeIOPacketUtils.encodeTitleData( title, feedIndex, time));
		else
		   	connection.sendCommand(AttendeeIOPacketUtils.encodeTitleData("", feedIndex, time));
	}

  	/**
  	 * Stop receiving updates from this feed.
  	 */
  	public void endSubscription()
  	{
		switch (type)
		{
			case 0:
				// This runs under the image root lock so that getTileBytes and setTile never see
				// tileSet cleared partway through their work.
				synchronized (attendeeService.getImageRoot().getLock())
				{
					tileSet= null;
					imageRoot= null;
				}
				break;
			case 1:
				synchronized (queue)
				{
				synchronized (currentTalkers)
				{
					// The talkers are copied and the set cleared before the deny controls go out.
					// Each sendAudioControl call then finds the key already gone and only enqueues
					// the event. The nested lock on currentTalkers is reentrant.
					Short[] talkers= new Short[currentTalkers.size()];
					talkers= (Short[])currentTalkers.toArray(talkers);
					currentTalkers.clear();
					for (int i=0; i<talkers.length; i++)
					{
						sendAudioControl(talkers[i].shortValue(), false, AttendeeService.sessionTime());
					}
				}
				}
				break;
			case 2:
			case 3:
				queue= null;
				break;
			default:
				throw new RuntimeException("Unknown feed type: " + type);
		}
  	}

	/**
	* Replay all tiles in the tile set on this feed
	*/
	public void replayTiles()
	{
		if (imageRoot != null)
			imageRoot.replayTiles(this);
	}

   /**
	 * Determine whether there is textual information available.
	 *
	 * @return  Status of text data availability.
	 */
  	public boolean hasText()
  	{
  		// endSubscription sets queue to null for text feeds, so a finished feed reports no text.
  		if (queue == null) return false;

  		synchronized (queue)
  		{
			return ((type == 2) ||
					(type == 3)) && !queue.isEmpty();
  		}
  	}

	/**
	 * Return textual information for the feed.
	 * 
	 * @return  The definition data for events transmitted to the feed,
	 *          or <code>null</code> if the queue is empty.
	 */
	public byte[] getText()
	{
		// The timestamp is taken before the lock, so it marks the request rather than the dequeue.
		long time = AttendeeService.sessionTime();
		byte[] definition= null;

		synchronized (queue)
		{
			// An empty queue gives null here, while getAudio gives an empty array.
			if (queue.isEmpty())
			{
				return null;
			}

			TextQueueElement element = ((FeedSubscription.TextQueueElement)queue.removeFirst());
			definition= AttendeeIOPacketUtils.encodeTextData(element.getText(), feedIndex, time, element.getAuthor());
		}
		return definition;
	}

	/**
	 * Set the textual information for the feed.
	 *
	 * @param text  The textual information to place in the queue.
	 */
	public void setText(short author, String text, boolean startOutput) throws IOException
	{
		if( ( type != 2 ) &&
		    ( type != 3 ) )
		{
			// The type check runs before the queue is locked, so audio and image feeds are
			// rejected here.
			throw( new RuntimeException( "Text data sent to a " + AttendeeIOPacketUtils.FEED_NAMES[type] + " feed." ) );
		}

		// Split the text into blocks of at most TEXT_BLOCK_SIZE characters.
		synchronized (queue)
		{
			// An empty string queues nothing, but output is still started when requested. With a
			// block size of 200, a 450-character text becomes blocks of 200, 200 and 50
			// characters, all with the same author.
			for( int i= 0; i < text.length(); i += TEXT_BLOCK_SIZE )
			{
				TextQueueElement element = new TextQueueElement(author,
																	 text.substring(i, Math.min((i + TEXT_BLOCK_SIZE), text.length())));
				queue.addLast(element);
			}
		}
		// A feed in monitor mode reports that it has new data.
		if (!receiveFeedMode) hasActivity= true;

		if (startOutput) connection.startOutput();
	}

	/**
	 * Determine whether there is audio information available.
	 *
	 * @return  Status of audio data availability.
	 */
	public boolean hasAudio()
	{
  		if (queue == null) return false;

  		synchronized (queue)
  		{
			return (type == 1) && !queue.isEmpty();
  		}
  	}

  	/**
  	 * Return audio information to the feed.
  	 *
  	 * @return  The definition data for events transmitted to the feed.
  	 */
	public byte[] getAudio()
	{
		byte[] definition= NO_BYTES;

		synchronized (queue)
		{
			if (queue.isEmpty())
			{
				return NO_BYTES;
			}
			AudioEvent event = ((AudioEvent)queue.removeFirst());
			definition= AttendeeIOPacketUtils.encodeAudioEvent(event, feedIndex);
		}
		return definition;
	}

	/**
	 * Set coded audio data for a talker on the feed.
	 *
	 * @param sourceAddress  The address of the source of the data.
	 * @param codedAudio     The coded audio data.
	 * @param eventTime      The time associated with the event.
	 */
	public void sendAudio(short sourceAddress, byte[] codedAudio, long eventTime) throws IOException
	{
		if (type == 1)
		{
			Short key = new Short(sourceAddress);
			synchronized (queue)
			{
				// Ensure an audio control message has been send for this talker.
				if (!currentTalkers.contains(key))
				{
					// The grant is enqueued ahead of the audio event, so the client sees the
					// talker granted before its first audio.
					sendAudioControl(sourceAddress, true, eventTime);
				}
				queue.addLast(new AudioEvent(sourceAddress, codedAudio, eventTime));
			}
			if (!receiveFeedMode) hasActivity= true;
			connection.startOutput();
		}
		else
		{
			throw( new RuntimeException( "Audio data sent to a " + AttendeeIOPacketUtils.FEED_NAMES[type] + " feed." ) );
		}
	}

	/**
	 * Control audio data for a talker on the feed.
	 *
	 * @param sourceAddress  The address of the source of the data.
	 * @param grant          Whether to grant/deny talk.
	 * @param eventTime      The time associated with the event.
	 */
	public void sendAudioControl(short sourceAddress, boolean grant, long eventTime)
	{
		if (type == 1)
		{
			synchronized (queue)
			{
				// The event is enqueued even when the talker is already in that state. Repeated
				// grants or denies each produce a control event.
				queue.addLast(new AudioEvent(sourceAddress, grant, eventTime));
			}

			Short key = new Short(sourceAddress);
			synchronized (currentTalkers)
			{
				if (!grant && currentTalkers.contains(key))
				{
					currentTalkers.remove(key);
				}
				else if (grant && !currentTalkers.contains(key))
				{
					currentTalkers.add(key);
				}
			}
			connection.startOutput();
		}
		else
		{
			throw( new RuntimeException( "Audio control sent to a " + AttendeeIOPacketUtils.FEED_NAMES[type] + " feed." ) );
		}
	}

	/**
	* Returns true if there is at least
	* one tile to send.
	*/
	public boolean hasTile()
	{
		return ((type == 0) && !tileSet.isEmpty());
	}

	/**
	* Returns true whether the size of this feed has changed.<br/>
	* @return	Whether the image size has changed.
	*/
	public boolean hasSizeChanged()
	{
		return sizeChanged;
	}

	// -----------------------
	// IMAGE - RELATED METHODS
	// -----------------------

   /**
	 * Send a conditioning directive to the feed.
	 *
	 * @param encoding The encoding mode.
	 */
	public void setEncoding(byte encoding)
	{
		byte[] data = new byte[2];

		// The directive is two bytes: a fixed first byte of 1, followed by the encoding value.
		data[0] = 1;
		data[1] = encoding;

		conditionFeed(feedIndex, data);
	}

	/**
	 * Turn on/off callback to be notified when a full image has been sent.
	 * @param value		0= turn off - !0 = turn on.
	 */
	public void setNotifyEndOfFrame(long value)
	{
		// Any non-zero value, including a negative one, turns notification on.
		notifyEndOfFrame= value != 0;
	}

	/**
	* Record a new image size and flag the size
	* as changed if it differs from the current one.<br/>
	*
	* @param imageSize		The new image size.
	*/
	public void setSizeChanged(Dimension imageSize)
	{
		// Dimension.equals compares width and height. The caller's Dimension object is kept as is.
		// The flag stays set until clearSizeChanged(), even if the size later returns to its old
		// value.
		if (!this.imageSize.equals(imageSize))
		{
			sizeChanged= true;
			this.imageSize= imageSize;
		}
	}

	public void clearSizeChanged()
	{
		sizeChanged= false;
	}

	/**
	* Set the repaint request flag and
	* return its previous value.
	*/
	public boolean requestRepaint(boolean request)
	{
		// Test-and-set: requestRepaint(false) both reports and clears a pending request.
		boolean temp= requestRepaint;
		requestRepaint= request;
		return temp;
	}

	public boolean requestRepaint()
	{
		return requestRepaint;
	}

	/**
	 * Return the dimensions of the imageFeed.
	 * 
	 * @return  The dimensions of the base image feed.
	 */
	public Dimension getImageSize()
	{
		return imageSize;
	}

	/**
	 * Send a conditioning directive to the feed.
	 *
	 * @param feedIndex The target feed index.
	 * @param data      The content of the directive.
	 */
	public void conditionFeed(short feedIndex, byte [] data)
	{
		connection.conditionFeed(feedIndex, data);
	}

	/**
	 * Return the coded image data for this feed.
	 * This methods returns <code>null</code> if no tile
	 * is pending or there is no space, and an empty byte
	 * array if the next tile could not be found.<br/>
	 * 
	 * @return  The coded image data.
	 */
	public byte[] getTileBytes(long space) throws IOException
	{
		Vector duplicates = new Vector();
		Integer duplicateTileNumber = null;
		long limit = space;
		byte[] result = null;
		byte[] tileData = null;
		Integer tileNumber = new Integer(0);
		Tile tile;
		byte[] duplicateTileDefinition;

		try
		{
			synchronized (attendeeService.getImageRoot().getLock())
			{
				// Returns null when nothing is pending or space is below 1. Returns an empty array
				// when the next tile number has no tile in the image root. That tile number has
				// still been removed from the pending set.
				if (tileSet.isEmpty() || (space < 1))
				{
					return null;
				}
				else
				{
					ListMap.ListElement element= tileSet.removeFirst();
					tileNumber= (Integer)element.getKey();
					tile= attendeeService.getImageRoot().getTile(tileNumber);
					if (tile == null)
					{
						synchronized (System.out)
						{
							System.err.println(getFeedName() + ": No Tile");
						}
						return new byte[0];
					}

					long frameTime= tile.getTileTime();
					tileData= AttendeeIOPacketUtils.encodeImageData(tile.getCompressedTile(), tileNumber, getFeedIndex(), frameTime);
					result= tileData;
					limit-= (tileData.length + 7);

					// Is this tile in a set with others?
					Set crcTileSet= attendeeService.getImageRoot().getTileSet(tile.getTileCRC());
					if (crcTileSet != null)
					{
						// Yes. Put the number of all of the other tiles in
						// that set in the duplicates vector.
						Integer[] tileNumbers= new Integer[crcTileSet.size()];
						tileNumbers= (Integer[])crcTileSet.toArray(tileNumbers);
						for (int i=0; i<tileNumbers.length; i++)
						{
							duplicateTileNumber= tileNumbers[i];
							// The current tile was already taken out of tileSet, so it never
							// counts as its own duplicate. Only other pending tiles with the same
							// CRC are pulled out here and sent as references to tileNumber.
							if (tileSet.contains(duplicateTileNumber))
							{
								duplicates.add(duplicateTileNumber);
								tileSet.remove(duplicateTileNumber);
								limit-= 2;
							}
						}
					}
					if (duplicates.size() > 0)
					{
						// There were some duplicate tiles.
						duplicateTileDefinition= AttendeeIOPacketUtils.encodeDuplicateTileDefinition(feedIndex, tileNumber, duplicates, frameTime);
						// The result is the tile data followed by the duplicate definition. For
						// example, 100 tile bytes and a 12-byte definition give 112 bytes.
						result= new byte[ tileData.length + duplicateTileDefinition.length ];
						System.arraycopy(tileData, 0, result, 0, tileData.length);
						System.arraycopy(duplicateTileDefinition, 0, result, tileData.length, duplicateTileDefinition.length);
					}
					// Once the last pending tile has gone out, a repaint is flagged for whoever
					// polls requestRepaint().
					if (tileSet.isEmpty())
					{
						requestRepaint(true);
					}
				}
			}
		}
		catch (Exception exc)
		{
			// An exception leaves result as it stood: null, or the tile data without the duplicate
			// definition.
			exc.printStackTrace();
		}

		return result;
	}

	/**
	* Add another tile to be sent to the client.
	*
	* @param tile	The tile.
	*/
	public void setTile(Tile tile)
	{
		synchronized (attendeeService.getImageRoot().getLock())
		{
			// Adding a tile number that is already pending updates its entry rather than queueing
			// a second send, as far as ListMap keys are unique.
			tileSet.add(tile.getTileNumber(), tile);
		}
		if (!receiveFeedMode) hasActivity= true;
	}

	/**
	* Start output on the client connection.
	*/
	public void startOutput()
	{
		connection.startOutput();
	}


	/**
	 * Determine whether there is unnoted activity on the feed.
	 * 
	 * @return  Whether activity should be reported.
	 */
  	public boolean hasActivity()
  	{
    	// Activity is reported only after activityAcknowledged() or monitorFeedMode() has cleared
    	// activityNoted. activityNoted() suppresses it again.
    	return hasActivity && !activityNoted;
  	}

	/**
	* Mark the feed activity as done.<br/>
	*/
	public void activityNoted()
	{
		activityNoted= true;
		hasActivity= false;
	}

	public void activityAcknowledged()
	{
		activityNoted= false;
	}

	/**
	* Is the end of frame on?
	* @return	Whether end of frame notification is on.
	*/
	public boolean notifyEndOfFrame()
	{
		return notifyEndOfFrame;
	}

	/**
	 * Change the mode to receive feed only.
	 */
	public void receiveFeedMode()
	{
		receiveFeedMode= true;
	}

	/**
	 * Change the mode to monitor feed.
	 */
	public void monitorFeedMode()
	{
		receiveFeedMode= false;
		// Entering monitor mode re-enables activity reporting.
		activityNoted= false;
	}

	public class TextQueueElement
	{
		private short author;
		private String text;

		public TextQueueElement(short author, String text)
		{
			this.author= author;
			this.text= text;
		}

		public short getAuthor()
		{
			return author;
		}

		public String getText()
		{
			return text;
		}
	}

    // -----------------------
    // FEED/TOKEN RELATED DATA
    // -----------------------

	/**
	 * All talkers currently granted on this feed.
	 */
  	private HashSet currentTalkers= new HashSet();
}
