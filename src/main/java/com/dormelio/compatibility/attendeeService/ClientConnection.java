/*
 * Keeps the server-side state for one client's socket channel: a FIFO of encoded command packets,
 * the client's feed subscriptions, and byte counts that pace sending through acknowledgements. The
 * public feed and module methods encode a packet and pass it to sendCommand, which queues it and
 * asks AttendeeIO to start output. hasData and getData then hand out one packet at a time: queued
 * commands first, then audio, then other subscription data in round-robin order.
 * processChannelInput dispatches packets from the client by their command byte. setAckPoint
 * records byte marks and bandwidthAck drops the acknowledged ones, while needsAck and
 * ackWindowClosed compare bytesWritten against those marks.
 */
package com.dormelio.compatibility.attendeeService;

import com.dormelio.mediastream.imageprocessing.CompressedTile;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;
import com.dormelio.thinClient.AttendeeIOPacketUtils;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.ImageIcon;

public class ClientConnection 
{
	public final int DEFAULT_BANDWIDTH = 56000;

	// # milliseconds between ack blocks sent
	private static final long ACK_PIPE_TIME = 250L;
	// max range of ack #s to contain all clients
	private static final int ACK_RANGE = 20;
	/**
	 * Converts the bits-per-second value sent by the client into bytes per second in setBandwidth.
	 */
	private static final int BITS_PER_PACKET_BYTE = 8;
	/**
	 * ackWindowClosed reports closed once a third mark is outstanding.
	 */
	private static final int MAX_ACK_COUNT = 2;
	
	// add to any block written so the amount written matches
	// what came back from the client
	private static final int TCIP_IP_PACKET_HEADER_LENGTH = 40;
	
	/**
	 * bytesWritten value of the last acknowledged mark; needsAck measures from here when no marks
	 * are outstanding.
	 */
	private long ackedBytes = 0;
	/**
	 * AckElement marks in increasing ackNumber order, guarded by the list's own monitor;
	 * bandwidthAck removes them from the front.
	 */
	private LinkedList ackList = new LinkedList();
	private int ackNumber = 0;
	
	private long bytesWritten = 0;

	private int bytesPerSecond = 7000;
	/**
	 * Bytes allowed per ACK_PIPE_TIME window; the starting 7000 bytes per second gives 7000 * 250
	 * / 1000 = 1750.
	 */
	private long bytesPerAck = bps(bytesPerSecond);

	/**
	 * Encoded command packets; getData sends these first, in the order they were queued.
	 */
	private LinkedList commandQueue = new LinkedList();
	/**
	 * Feed index (as a Short) to subscription, for client packets that name a feed by index;
	 * updated together with subscriptions.
	 */
	private HashMap feedSubscriptionByIndex = new HashMap();
	/**
	 * Round-robin cursor shared by getData and addFeedActivity, so each call resumes after the
	 * last subscription it checked.
	 */
	private int feedSubscriptionIndex = 0;

	private ByteBuffer inputBuffer;
	private ByteBuffer outputBuffer;

	private SocketChannel sc;

	private ArrayList subscriptions = new ArrayList();

	public ClientConnection(SocketChannel sc) 
	{
		this.sc = sc;
		this.inputBuffer = ByteBuffer.allocate(4096);
		this.inputBuffer.clear();
		this.outputBuffer = ByteBuffer.allocate(65536);
		this.outputBuffer.clear();
		// Flipping after clear sets the limit to 0, so the output buffer starts with nothing to
		// read.
		this.outputBuffer.flip();
	}
	
	public ClientConnection()
	{
		this(null);
	}
		
	public boolean ackWindowClosed()
	{
		synchronized(ackList)
		{
			return ackList.size() > MAX_ACK_COUNT;
		}
	}
	
	public void addFeed(String feedName, byte feedType, ImageIcon tile,
		short moduleIndex, byte userStatus, byte receiveStatus) 
		throws IOException
	{
		CompressedTile compressedTile = 
			ImageUtilities.compressTileData(tile.getImage());

		sendCommand(AttendeeIOPacketUtils.encodeAddFeed(feedName, feedType, 
			AttendeeService.getFeedIndex(feedName), moduleIndex, 
			compressedTile.getCompressedTile(), userStatus, receiveStatus));
	}
	
	public void addFeedSubscription(FeedSubscription fs)
	{
		synchronized(subscriptions)
		{
			// A subscription already in the list (by equals) is ignored, so the list and the index
			// map stay in step.
			if(!subscriptions.contains(fs))
			{
				subscriptions.add(fs);
				feedSubscriptionByIndex.put(new Short(fs.getFeedIndex()), fs);
			}
		}
	}
	
	public void addModule(String moduleName, short moduleIndex)
		throws IOException
	{
		sendCommand(AttendeeIOPacketUtils.encodeAddModule(moduleName, moduleIndex));
	}

	public SocketChannel getChannel()
	{
		return (sc);
	}

	public ByteBuffer getInputBuffer()
	{
		return(inputBuffer);
	}

	public ByteBuffer getOutputBuffer()
	{
		return outputBuffer;
	}
	
	public void removeFeedSubscription(FeedSubscription feedSubscription)
	{
		synchronized(subscriptions)
		{
			subscriptions.remove(feedSubscription);
			// clear out any resources the subscription has
			feedSubscription.endSubscription();
			feedSubscriptionByIndex.remove(new Short(feedSubscription.getFeedIndex()));
		}
	}
	
	public void removeFeed(String feedName, byte feedType, byte userStatus, 
		byte receiveStatus) 
		throws IOException
	{
		sendCommand(AttendeeIOPacketUtils.encodeRemoveFeed(feedName,
			feedType, 
			AttendeeService.getFeedIndex(feedName), userStatus,
			receiveStatus));
	}
	
	// debugging 
	private void logBytes(byte[] block)
	{
		if(block[0] == 0 && block[1] == 0)
		{
			System.err.println("bad packet");
		}
		System.err.print(System.currentTimeMillis() + ": ");
		for(int i = 0 ; i < block.length ; i++)
		{
			System.err.print(Integer.toHexString(0xFF & block[i]) + " ");
		}
		System.err.println();
	}
	
	public void accountBlockData()
	{
		synchronized(this)
		{
			bytesWritten += TCIP_IP_PACKET_HEADER_LENGTH;
		}
	}

	private void close()
	{
		try
		{
			if(sc != null)
				sc.close();
		}
		catch(java.io.IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Writes one feed-activity packet into out for each subscription with pending activity,
	 * visiting each subscription once per call from the shared cursor; out must have room, or put
	 * throws BufferOverflowException.
	 */
	void addFeedActivity(ByteBuffer out) 
	{
		for(int i = 0; i < subscriptions.size(); i++)
		{
			// the round-robin index is shared with getData, so wrap it here too
			if(feedSubscriptionIndex >= subscriptions.size())
				feedSubscriptionIndex = 0;

			FeedSubscription fs =
				(FeedSubscription)subscriptions.get(feedSubscriptionIndex++);
			
			if(fs != null && fs.hasActivity())
			{
				out.put(AttendeeIOPacketUtils.encodeFeedActivity(fs.getFeedIndex()));
				fs.activityNoted();
			}
		}
	}
	
	// handle data coming from the client to the server that doesn't have
	// anything to do with the actual codec
	public void processChannelInput(byte[] data)
	{
		// Commands that name a feed index are ignored when no subscription has that index; unknown
		// command bytes are only logged.
		byte command = AttendeeIOPacketUtils.getPacketCommand(data);
		
		switch (command)
		{
			// activity acknowledged
			case 18:
				short ackFeedIndex = 
					AttendeeIOPacketUtils.getActivityFeedIndex(data);
				FeedSubscription ackingFS = 
					(FeedSubscription)feedSubscriptionByIndex.get(new Short(ackFeedIndex));
				if(ackingFS != null)
					ackingFS.activityAcknowledged();
				break;				
			
			// bandwidth setting
			case 12:
				setBandwidth(AttendeeIOPacketUtils.getBandwidth(data));
				break;

			// bandwidth ack
			case 5:
				bandwidthAck(AttendeeIOPacketUtils.getAckNumber(data));
				break;
				
			// subscribe
			case 2:
				String feedName = 
					AttendeeIOPacketUtils.getFeedNameFromSubscription(data);
				// The third argument is false for a plain subscribe and true for the user
				// subscribe in case 15.
				AttendeeService.subscribeFeed(feedName, this, false);
				break;

			// user subscribe
			case 15:
				String userFeedName = 
					AttendeeIOPacketUtils.getFeedNameFromSubscription(data);
				AttendeeService.subscribeFeed(userFeedName, this, true);
				break;
				
			// unsubscribe
			case 3:
				feedName = AttendeeIOPacketUtils.getFeedNameFromSubscription(data);
				AttendeeService.unsubscribeFromFeed(feedName, this);
				break;

			// text input
			case 7:
				short feedIndex = AttendeeIOPacketUtils.getTextFeedIndex(data);
				String text = AttendeeIOPacketUtils.getText(data);

				// Text sent for a feed index with no feed is dropped.
				if(AttendeeService.getFeed(feedIndex) != null)
					AttendeeService.getFeed(feedIndex).acceptSubscriberTextInput(text);
				break;

			// repaint
			case 13:
				short repaintFeedIndex = AttendeeIOPacketUtils.getRepaintFeedIndex(data);
				long repaintTime = AttendeeIOPacketUtils.getRepaintTime(data);
				FeedSubscription fs = 
					(FeedSubscription)feedSubscriptionByIndex.get(new Short(repaintFeedIndex));
				if(fs != null)
					fs.setNotifyEndOfFrame(repaintTime);
				break;
			
			// switch the feed to monitor mode
			case 19:
				short activateIndex = 
					AttendeeIOPacketUtils.getActivityFeedIndex(data);
				FeedSubscription feed = 
					(FeedSubscription)feedSubscriptionByIndex.get(new Short(activateIndex));
				if(feed != null)
					feed.monitorFeedMode();
				break;

			// switch the feed to receive mode
			case 20:
				short receiveIndex = 
					AttendeeIOPacketUtils.getActivityFeedIndex(data);
				FeedSubscription feedItem = 
					(FeedSubscription)feedSubscriptionByIndex.get(new Short(receiveIndex));
				if(feedItem != null)
					feedItem.receiveFeedMode();
				break;

			default:
				System.err.println("ClientConnection: received unknown command: " +
					command);
		}
	}

	public void setFeedVisible(short feedIndex, boolean visible)
	{
		sendCommand(AttendeeIOPacketUtils.encodeVisibleSetting(feedIndex, visible,
			AttendeeService.sessionTime()));
	}

	public void conditionFeed(short feedIndex, byte[] tileData)
	{
		sendCommand(AttendeeIOPacketUtils.encodeConditionFeed(feedIndex, 
			tileData));
	}

	/**
	 * Queues the packet before startOutput, so output that starts now can already find it.
	 */
	public void sendCommand(byte[] command)
	{
		synchronized(commandQueue)
		{
			commandQueue.addLast(command);
		}

		startOutput();
	}
		
	public void startOutput()
	{
		// Without a connected channel, commands stay queued until a later startOutput.
		if(sc != null && sc.isConnected())
		{
			AttendeeIO.startOutput(sc);
		}
	}

	/**
	 * Runs the same checks as getData, but a pending repaint counts here even before
	 * notifyEndOfFrame is true, so getData can still return null.
	 */
	public boolean hasData()
	{
		synchronized(commandQueue)
		{
			if(!commandQueue.isEmpty())
			{
				return(true);
			}
		}

		synchronized(subscriptions)
		{
			for(int i = 0; i < subscriptions.size(); i++)
			{
				FeedSubscription fs = 
					(FeedSubscription)subscriptions.get(i);

				if(fs.hasAudio() || 
					fs.hasText() ||
					fs.hasTile() || 
					fs.hasSizeChanged() || 
					fs.requestRepaint() ||
					fs.hasActivity())
				{
					return(true);
				}
			}

			return(false);
		}
	}

	/**
	 * Returns at most one packet per call, or null when timeToWrite is negative or nothing is
	 * ready. Order: queued command, any audio, then per subscription text, size change, activity,
	 * tile and repaint.
	 */
	public byte[] getData(long timeToWrite)
	{
		byte[] rc = null;
		// Read once here and used for the image-size packet.
		long curSessionTime = AttendeeService.sessionTime();

		if(timeToWrite < 0)
		{
			return(null);
		}
		else
		{
		synchronized(commandQueue)
		{
			if(!commandQueue.isEmpty())
			{
				rc = (byte[])commandQueue.removeFirst();
				return(rc);
			}
		}

		synchronized(subscriptions)
		{
			FeedSubscription fs;
			
			// first look for anything with audio to send
			for(int i = 0; i < subscriptions.size(); i++)
			{
				// Wrapping on each pass keeps the cursor in range, and size() passes visit each
				// subscription once; with 3 subscriptions and the cursor at 2, the order is 2, 0,
				// 1.
				if(feedSubscriptionIndex >= subscriptions.size())
					feedSubscriptionIndex = 0;

				fs = (FeedSubscription)subscriptions.get(feedSubscriptionIndex++);
				if(fs.hasAudio())
				{
					rc = fs.getAudio();
					return(rc);
				}
			}

			for(int i = 0; i < subscriptions.size(); i++)
			{
				// look for text, size changes, activity, tiles and repaints to send
				if(feedSubscriptionIndex >= subscriptions.size())
					feedSubscriptionIndex = 0;
				
				fs = (FeedSubscription)subscriptions.get(feedSubscriptionIndex++);
				if(fs.hasText())
				{
					rc = fs.getText();
					return(rc);
				}
				
				if(fs.hasSizeChanged())
				{
					Dimension imageSize = fs.getImageSize();
					fs.clearSizeChanged();

					rc = AttendeeIOPacketUtils.encodeSetImageSize(imageSize.width, 
						imageSize.height, fs.getFeedIndex(), curSessionTime);

					return(rc);
				}

				if(fs.hasActivity())
				{
					rc = AttendeeIOPacketUtils.encodeFeedActivity(fs.getFeedIndex());
					fs.activityNoted();
					return(rc);
				}

				if(fs.hasTile())
				{
					// If getting the tile throws, the error is printed and the same subscription
					// goes on to its repaint check.
					try
					{
						rc = fs.getTileBytes(timeToWrite);
						return(rc);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
				if(fs.requestRepaint())
				{
					// The repaint request stays pending until notifyEndOfFrame reports true.
					if(fs.notifyEndOfFrame())
					{
						fs.requestRepaint(false);
						rc = AttendeeIOPacketUtils.encodeRequestRepaint(fs.getFeedIndex(), 
							AttendeeService.sessionTime());

						return(rc);
					}
				}
			}

			return(null);
		}
		}
	}

	public long bytesWritten()
	{
		return(bytesWritten);
	}

	/**
	 * Adds to the running total rather than replacing it.
	 */
	public void bytesWritten(long bytesWritten)
	{
		this.bytesWritten += bytesWritten;
	}
	
	/**
	 * True once more than bytesPerAck bytes have been written since the newest mark; with
	 * bytesPerAck 1750, a mark at 10000 and 11800 written, 1800 > 1750 gives true.
	 */
	public boolean needsAck()
	{
		synchronized(ackList)
		{
			if(ackList.isEmpty())
			{
				return((bytesWritten - ackedBytes) > bytesPerAck);
			}
			else
			{
				AckElement element = (AckElement)ackList.getLast();
				return((bytesWritten - element.bytesWritten) > bytesPerAck);
			}
		}
	}
	
	/**
	 * Copies the list under the lock, then unsubscribes from that copy without holding the lock.
	 */
	private void removeSubscriptions()
	{
		FeedSubscription[] fsArray = null;

		synchronized(subscriptions)
		{
			fsArray = new FeedSubscription[subscriptions.size()];
			fsArray = (FeedSubscription[])subscriptions.toArray(fsArray);
		}
		
		for(int i = 0; i < fsArray.length; i++)
		{
			AttendeeService.unsubscribeFromFeed(fsArray[i].getFeedName(),
				this);
		}
	}
	
	/**
	 * Ack numbers start at 1 and rise by one; the mark holds the current bytesWritten.
	 */
	public int setAckPoint()
	{
		synchronized(ackList)
		{
			ackList.add(new AckElement(bytesWritten, ++ackNumber));
			return(ackNumber);
		}
	}
	
	private void setBandwidth(int bandwidth)
	{
		// Integer division truncates: 56000 bits per second gives 7000 bytes per second and
		// bytesPerAck 1750.
		bytesPerSecond = bandwidth / BITS_PER_PACKET_BYTE;
		bytesPerAck = bps(bytesPerSecond);
		startOutput();
	}
	
	private static long bps(int bytesPerSecond)
	{
		// ACK_PIPE_TIME is a long, so the product is computed as a long and cannot overflow int.
		return((bytesPerSecond * ACK_PIPE_TIME) / 1000);
	}
	
	/**
	 * Pairs an ack number with the bytesWritten value at the moment it was issued.
	 */
	class AckElement
	{
		public AckElement(long bytesWritten, int ackNumber)
		{
			this.bytesWritten = bytesWritten;
			this.ackNumber = ackNumber;
		}

		long bytesWritten;
		int ackNumber;
	}
	
	/**
	 * Acknowledgement is cumulative: every leading mark numbered at or below ackNumber is removed,
	 * so marks 3, 4 and 5 with ack 4 leave only 5. Nothing changes without a connected channel, a
	 * selection key or outstanding marks.
	 */
	private void bandwidthAck(int ackNumber)
	{
		if(sc != null && sc.isConnected())
		{
			SelectionKey key = AttendeeIO.getSelectionKey(sc);
			if(key != null)
			{
				AckElement first;
				synchronized(ackList)
				{
					if(ackList.isEmpty())
					{
						return;
					}
					do
					{
						first = (AckElement)ackList.getFirst();
						if(first.ackNumber <= ackNumber)
						{
							ackList.removeFirst();
						}
						else
						{
							break;
						}
					}
					while(!ackList.isEmpty());
				}
				
				ackedBytes = first.bytesWritten;
				startOutput();
			}
		}
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		if(sc != null)
		{
			// The channel is identified only by its hashCode.
			buf.append("ClientConnection, channel: " + sc.hashCode() +
				", isConnected: " + sc.isConnected());
		}
		else
		{
			buf.append("ClientConnection, no channel");
		}

		buf.append(", InputBuffer: " + inputBuffer);
		buf.append(", bytesWritten: " + bytesWritten);
		buf.append(", bandwidth: " + bytesPerSecond);
		buf.append(", ack #: " + ackNumber);
		buf.append(", subscriptions: " + subscriptions.size());

		return(buf.toString());
	}
}
