package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An abstract base class for all objects wishing to be a connection by the
 * standard protocol.
 */
public abstract class Connection
	extends ControlProtocol
	implements MessageListener, ConnectionListener
{
	protected Connector connector = null;
	private LinkedList channels = new LinkedList();
	protected ClientList clients = new ClientList( this );
	protected ClientManager clientMgr = clients.getManager();
	ArrayList cListeners = new ArrayList();
	ArrayList ncListeners = new ArrayList();
	ArrayList grpListeners = new ArrayList();
	Object listenerLock = new Object();
	DebugFlag trace = Debug.getDebugFlag(
		DebugFlags.PROTOCOL.getName() + ".control" );
	ConferenceName cName = null;

	/**
	 * Get the address of the client represented by this connection.
	 */
	public short getAddress() {
		if ( connector == null )
			return ( -32767 );

		return ( connector.getAddress() );
	}

	/**
	 * Get the group ID of the client represented by this connection.
	 */
	public short getGroupID() {
		if ( connector == null )
			return ( -32767 );

		return ( connector.getGroupID() );
	}

	/**
	 * Get the object on which locks must be held when sending messages.
	 */
	public Object getMessageLock() {
		if ( connector == null )
			return trace;

		return ( connector.getMessageLock() );
	}

	/**
	 * Get the maximum transmit speed.
	 */
	public int getMaxXmitSpeed() {
		if ( connector == null )
			return ( 0 );

		return ( connector.getMaxXmitSpeed() );
	}

	/**
	 * Whether or not this object is connected.
	 */
	public boolean isConnected() {
		if ( connector == null )
			return ( false );

		return ( connector.isEnabled() );
	}

	/**
	 * For how many milliseconds (so far) has the the connection been
	 * established.  Returns zero if there is no connector.
	 */
	public long getConnectedMillis() {
		if ( connector == null )
			return 0;

		return ( connector.getConnectedMillis() );
	}

	/**
	 * Get the object that contains information on all clients.
	 */
	public ClientList getClientList() { return ( clients ); }

	/**
	 * Set the name of this connection (meeting name or virtual room).
	 *
	 * @param cName The connection (meeting or virtual room) name.
	 */
	protected void setConferenceName( ConferenceName cName ) {
		this.cName = cName;
	}

	/**
	 * Get the name of this connection (meeting name or virtual room).
	 */
	public ConferenceName getConferenceName() {
		return ( cName );
	}

	/**
	 * Add a connection listener.
	 *
	 * @param lst The listener to add.
	 */
	public void addConnectionListener( ConnectionListener lst ) {
		Debug.lockEnter( this, "addConnectionListener", "listenerLock", listenerLock );

		synchronized ( listenerLock ) {
			if ( cListeners.contains( lst ) == false ) {
				ArrayList copy = ( ArrayList ) cListeners.clone();
				copy.add( lst );
				cListeners = copy;
			}
		}

		Debug.lockLeave( this, "addConnectionListener", "listenerLock", listenerLock );
	}

	/**
	 * Remove a connection listener.
	 *
	 * @param lst The listener to remove.
	 */
	public void removeConnectionListener( ConnectionListener lst ) {
		Debug.lockEnter( this, "removeConnectionListener", "listenerLock", listenerLock );

		synchronized ( listenerLock ) {
			ArrayList copy = ( ArrayList ) cListeners.clone();
			copy.remove( lst );
			cListeners = copy;
		}

		Debug.lockLeave( this, "removeConnectionListener", "listenerLock", listenerLock );
	}

	/**
	 * Notify all listeners of a connection status change.
	 *
	 * @param e  The connection change event.
	 */
	protected void fireConnectionEvent( ConnectionEvent e ) {
		Iterator i = cListeners.iterator();
		while ( i.hasNext() ) {
			ConnectionListener l = ( ConnectionListener ) i.next();

			try {
				l.connectionStatusChanged( e );
			} catch ( Exception ex ) {
				Debug.exception( this, "fireConnectionStatusChanged", ex, true );
			}
		}
	}

	/**
	 * Add a listener for asynchronous notification of new channels being
	 * created.
	 *
	 * @param lst The listener to add.
	 */
	public void addNewChannelListener( NewChannelListener lst ) {
		boolean notify = false;

		Debug.lockEnter( this, "addNewChannelListener", "listenerLock", listenerLock );

		synchronized ( listenerLock ) {
			if ( ncListeners.contains( lst ) == false ) {
				ArrayList copy = ( ArrayList ) ncListeners.clone();
				notify = copy.isEmpty();
				copy.add( lst );
				ncListeners = copy;
			}
		}

		Debug.lockLeave( this, "addNewChannelListener", "listenerLock", listenerLock );

		if ( notify )
			setNewChannelNotify( true );
	}

	/**
	 * Remove a new channel listener.
	 *
	 * @param lst The listener to remove.
	 */
	public void removeNewChannelListener( NewChannelListener lst ) {
		boolean clear = false;

		Debug.lockEnter( this, "removeNewChannelListener", "listenerLock", listenerLock );

		synchronized ( listenerLock ) {
			ArrayList copy = ( ArrayList ) ncListeners.clone();
			boolean removed = copy.remove( lst );
			clear = removed && copy.isEmpty();
			ncListeners = copy;
		}

		Debug.lockLeave( this, "removeNewChannelListener", "listenerLock", listenerLock );

		if ( clear )
			setNewChannelNotify( false );
	}

	/**
	 * Notify listeners of a new channel being created.
	 *
	 * @param chnl The name of the channel that has been created.
	 */
	protected void fireNewChannelEvent( String chnl ) {
		NewChannelEvent e = new NewChannelEvent( this, chnl );

		Iterator i = ncListeners.iterator();
		while ( i.hasNext() ) {
			NewChannelListener l = ( NewChannelListener ) i.next();

			try {
				l.channelCreated( e );
			} catch ( Exception ex ) {
				Debug.exception( this, "fireNewChannelEvent", ex, true );
			}
		}
	}

	/**
	 * When the first new channel listener is added or the last new channel
	 * listener is removed, this method is called to accomodate this system event.
	 * The default implementation does nothing.
	 *
	 * @param on Whether the new channel notification should be turned on (true)
	 *  or off (false).
	 */
	protected void setNewChannelNotify( boolean on ) {
	}

	/**
	 * Add a client group listener.
	 *
	 * @param lst The listener to add.
	 */
	public void addClientGroupListener( ClientGroupListener lst ) {
		Debug.lockEnter( this, "addClientGroupListener", "listenerLock", listenerLock );

		synchronized ( listenerLock ) {
			if ( grpListeners.contains( lst ) == false ) {
				ArrayList copy = ( ArrayList ) grpListeners.clone();
				copy.add( lst );
				grpListeners = copy;
			}
		}

		Debug.lockLeave( this, "addClientGroupListener", "listenerLock", listenerLock );
	}

	/**
	 * Remove a client group listener.
	 *
	 * @param lst The listener to remove.
	 */
	public void removeClientGroupListener( ClientGroupListener lst ) {
		Debug.lockEnter( this, "removeClientGroupListener", "listenerLock", listenerLock );

		synchronized ( listenerLock ) {
			ArrayList copy = ( ArrayList ) grpListeners.clone();
			copy.remove( lst );
			grpListeners = copy;
		}

		Debug.lockLeave( this, "removeClientGroupListener", "listenerLock", listenerLock );
	}

	/**
	 * Fire an event indicating that a new client group has been created.
	 */
	void fireCreateGroup( ClientGroup grp ) {
		ClientGroupEvent event = new ClientGroupEvent( this, grp );

		Iterator i = grpListeners.iterator();
		while ( i.hasNext() ) {
			ClientGroupListener lst = ( ClientGroupListener ) i.next();

			try {
				lst.clientGroupCreated( event );
			} catch ( Throwable t ) {
				Debug.exception( this, "fireCreateGroup", t, true );
			}
		}
	}

	/**
	 * Fire an event indicating that a client group has been deleted.
	 */
	void fireDeleteGroup( ClientGroup grp ) {
		ClientGroupEvent event = new ClientGroupEvent( this, grp );

		Iterator i = grpListeners.iterator();
		while ( i.hasNext() ) {
			ClientGroupListener lst = ( ClientGroupListener ) i.next();

			try {
				lst.clientGroupDeleted( event );
			} catch ( Throwable t ) {
				Debug.exception( this, "fireDeleteGroup", t, true );
			}
		}
	}

	/**
	 * Fire an event indicating that a client group has been renamed.
	 */
	void fireRenameGroup( ClientGroup grp, String old ) {
		ClientGroupEvent event = new ClientGroupEvent( this, grp, old );

		Iterator i = grpListeners.iterator();
		while ( i.hasNext() ) {
			ClientGroupListener lst = ( ClientGroupListener ) i.next();

			try {
				lst.clientGroupRenamed( event );
			} catch ( Throwable t ) {
				Debug.exception( this, "fireRenameGroup", t, true );
			}
		}
	}

	/**
	 * Fire an event indicating that a client has joined a client group.
	 */
	void fireJoinGroup( ClientInfo who, ClientGroup from, ClientGroup to ) {
		ClientGroupEvent event = new ClientGroupEvent( this, who, from, to );

		Iterator i = grpListeners.iterator();
		while ( i.hasNext() ) {
			ClientGroupListener lst = ( ClientGroupListener ) i.next();

			try {
				lst.clientGroupChanged( event );
			} catch ( Exception ex ) {
				Debug.exception( this, "fireJoinGroup", ex, true );
			}
		}
	}

	/**
	 * Send a message to the server or clients.  If not connected, the message
	 * is disposed of instead.
	 */
	protected void fireMessage( MessageEvent e ) {
		try {
			if ( isConnected() ) {
				traceMessage( "xmit", e );
				connector.onMessage( e );
			} else
				e.dispose();
		} catch ( Exception ex ) {
			Debug.exception( this, "fireMessage", ex, true );
		}
	}

	/**
	 * Trace a message if desired.
	 *
	 * @param prefix Text to start the trace line with.
	 */
	protected void traceMessage( String prefix, MessageEvent e ) {
		if ( trace.show() || DebugFlags.PROTOCOL.show() ) {
			ProtocolBuffer buf = e.getContent();
			DataInputStream str = buf.readPayload();
			short addr = e.getDestinationAddress();
			String to;

			switch ( addr ) {
				case -2:
				to = " to Others";
				break;

				case -1:
				to = " to All";
				break;

				case 0:
				to = " to Server";
				break;

				default:
				to = " to " + addr;
				break;
			}

			addr = e.getSourceAddress();
			String from;

			switch ( addr ) {
				case -32767:
				from = "";
				break;

				case 0:
				from = " from Server";
				break;

				default:
				from = " from " + addr;
				break;
			}

			Debug.message( this, "fireMessage", prefix + from + to + " on control: " +
				messageToString( e.getCommand(), str ) );

			try {
				str.close();
			} catch ( Exception ex ) {
			}
		}
	}

	/**
	 * Acquire a new channel from this connection.
	 *
	 * @param name Channel name.
	 * @param priority Channel priority.
	 * @param cl  Channel listener.
	 * @param dl Channel data listener.
	 */
	public Channel acquireChannel( String name, byte priority, ChannelListener cl,
		ChannelDataListener dl ) throws JinxChannelException {
		Channel channel = findChannel( name );
		if ( DebugFlags.CHANNELS.show() )
			Debug.message( this, "acquireChannel", "Acquiring channel " + name );

		if ( channel != null )
			throw new JinxChannelException( "Channel '" + name + "' already exists." );

		channel = new Channel( name, priority, cl, dl, this );
		boolean added = false;

		Debug.lockEnter( this, "acquireChannel", "channels", channels );

		synchronized ( channels ) {
			if ( findChannel( name ) == null )
				added = channels.add( channel );
		}

		Debug.lockLeave( this, "acquireChannel", "channels", channels );

		if ( added == false )
			throw new JinxChannelException( "Channel '" + name + "' already exists." );

		if ( isConnected() ) {
			try {
				activateChannel( channel );
			} catch ( JinxChannelException ex ) {
				removeChannel( channel );
				throw ex;
			}
		}

		return channel;
	}

	/**
	 * Release a channel.
	 *
	 * @param chnl  The channel to release.
	 */
	public void releaseChannel( Channel chnl ) {
		if ( DebugFlags.CHANNELS.show() )
			Debug.message( this, "releaseChannel", "Releasing channel " + chnl.getName() );

		if ( removeChannel( chnl ) ) {
			if ( isConnected() )
				deactivateChannel( chnl );

			if ( connector != null ) {
				chnl.removeMessageListener( connector );
				if ( chnl.getChannelID() > 0 )
					connector.removeMessageListener( chnl.getChannelID(), chnl );
			}

			chnl.getController().chnlLeave( getAddress() );
			chnl.getController().chnlDown( );
		}
	}

	/**
	 * Find a channel with the given name.
	 *
	 * @param name The name of the desired channel.
	 */
	protected Channel findChannel( String name ) {
		Channel chnl = null;

		Debug.lockEnter( this, "findChannel", "channels", channels );

		synchronized ( channels ) {
			Iterator i = channels.iterator();
			while ( i.hasNext() ) {
				Channel cmp = ( Channel ) i.next();

				if ( name.equals( cmp.getName() ) ) {
					chnl = cmp;
					break;
				}
			}
		}

		Debug.lockLeave( this, "findChannel", "channels", channels );

		return ( chnl );
	}

	/**
	 * Find a channel with the given ID.
	 *
	 * @param id The channel ID.
	 */
	protected Channel findChannel( short id ) {
		Channel chnl = null;

		Debug.lockEnter( this, "findChannel", "channels", channels );

		synchronized ( channels ) {
			Iterator i = channels.iterator();
			while ( i.hasNext() ) {
				Channel cmp = ( Channel ) i.next();

				if ( cmp.getChannelID() == id ) {
					chnl = cmp;
					break;
				}
			}
		}

		Debug.lockLeave( this, "findChannel", "channels", channels );

		return ( chnl );
	}

	/**
	 * Remove the given channel from the list of channels.
	 *
	 * @param chnl Then channel to remove.
	 */
	protected boolean removeChannel( Channel chnl ) {
		boolean removed;

		Debug.lockEnter( this, "removeChannel", "channels", channels );

		synchronized ( channels ) {
			removed = channels.remove( chnl );
		}

		Debug.lockLeave( this, "removeChannel", "channels", channels );

		return ( removed );
	}

	/**
	 * Activate the given channel.
	 */
	protected abstract void activateChannel( Channel chnl ) throws JinxChannelException;

	/**
	 * Deactivate the given channel.
	 */
	protected abstract void deactivateChannel( Channel chnl );

	protected ChannelController getChannelController( Channel chnl ) {
		return ( chnl.getController() );
	}

	/**
	 * Activate all channels that are not yet up.
	 */
	void activateAllChannels()
	throws JinxChannelException {
		Iterator i;
		synchronized ( channels ) {
			i = new ArrayList( channels ).iterator();
		}
		while ( i.hasNext() ) {
			Channel chnl = ( Channel ) i.next();

			if ( isConnected() && ( chnl.isUp() == false ) )
				activateChannel( chnl );
		}
	}

	/**
	 * Exit and deactivate all channels.
	 */
	protected void deactivateAllChannels() {
		boolean done = false;

		while ( done == false ) {
			try {
				Iterator i = channels.iterator();
				while ( i.hasNext() ) {
					Channel chnl = ( Channel ) i.next();
					if ( isConnected() && chnl.isUp() )
						deactivateChannel( chnl );

					if ( connector != null ) {
						chnl.removeMessageListener( connector );
						if ( chnl.getChannelID() > 0 )
							connector.removeMessageListener( chnl.getChannelID(), chnl );
					}
					chnl.getController().chnlDown( );
				}

				done = true;
			} catch ( ConcurrentModificationException ex ) {
			}
		}
	}

	/**
	 * Write a property definition onto the output stream.
	 */
	protected void encodePropertyDef( ObjectOutputStream str, String name,
									  short id, byte scope, Serializable value ) {
		try {
			str.writeShort( id );
			str.writeUTF( name );
			str.writeByte( scope );
			encodePropertyValue( str, value );
		} catch ( IOException ex ) {
			Debug.exception( this, "encodePropertyDef", ex, true );
		}
	}

	/**
	 * Terminate the property definitions in the given buffer and send it to the
	 * specified client.
	 */
	protected void sendPropertyDef( ObjectOutputStream str, ProtocolBuffer buf, short to ) {
		try {
			str.writeShort(( short ) - 1 );
			str.close();
		} catch ( IOException ex ) {
			Debug.exception( this, "sendPropertyDef", ex, true );
		}

		fireMessage( MessageEvent.getInstance( this, getAddress(), to, getGroupID(),
											   ( byte ) 1, ( byte ) 0,
											   ( byte ) 33, buf ) );
	}

	/**
	 * Decode a property definition off the input stream.  Returns whether or not
	 * the property definition was decoded.
	 */
	protected boolean decodePropertyDef( ObjectInputStream str ) {
		try {
			short id = str.readShort();
			if ( id <= 0 )
				return ( false );

			String name = str.readUTF();
			byte scope = str.readByte();
			Serializable value = decodePropertyValue( str );

			clients.onDefineProperty( name, id, scope, value );

			return ( true );
		} catch ( Exception ex ) {
			Debug.exception( this, "decodePropertyDef", ex, true );
			return ( false );
		}
	}

	/**
	 * Write a property set or update onto the output stream.
	 */
	protected void encodeProperty( ObjectOutputStream str, byte scope,
		short which, short id, Serializable value ) {
		try {
			str.writeShort( id );
			str.writeByte( scope );

			// World-scope properties carry no target
			if ( scope != 1 )
				str.writeShort( which );

			encodePropertyValue( str, value );
		} catch ( IOException ex ) {
			Debug.exception( this, "encodeProperty", ex, true );
		}
	}

	/**
	 * Terminate the property updates in the given buffer and send it to the
	 * specified client.
	 */
	protected void sendProperty( ObjectOutputStream str, ProtocolBuffer buf, short to ) {
		try {
			str.writeShort(( short ) - 1 );
			str.close();
		} catch ( IOException ex ) {
			Debug.exception( this, "sendProperty", ex, true );
		}

		fireMessage( MessageEvent.getInstance( this, getAddress(), to, getGroupID(),
											   ( byte ) 1, ( byte ) 0,
											   ( byte ) 34, buf ) );
	}

	/**
	 * Get a new property value change set.
	 */
	public PropertyChangeSet getPropertyChangeSet() {
		return ( getPropertyChangeSet(( short ) 0 ) );
	}

	/**
	 * Get a new property value change set.
	 */
	protected PropertyChangeSet getPropertyChangeSet( short addr ) {
		return ( new PropertyChangeSet( this, addr ) );
	}

	/**
	 * Decode a property update/set off the input stream.  Returns whether or not
	 * the property update was decoded.
	 */
	protected boolean decodeProperty( PropertyChangeSet changeSet, short from,
	                                  ObjectInputStream str ) {
		try {
			short id = str.readShort();
			if ( id <= 0 )
				return ( false );

			byte scope = str.readByte();
			short which = -32767;

			if ( scope != 1 )
				which = str.readShort();

			Object value = decodePropertyValue( str );
			ClientInfo ci;
			ClientGroup cg;

			// Scope: 0 = client, 1 = world, 2 = group
			switch ( scope ) {
			case 0:
				ci = clients.get( which );
				if ( ci != null )
					ci.onSetProperty( changeSet, id, from, value );

				break;

			case 2:
				cg = clients.getClientGroup( which );
				if ( cg != null )
					cg.onSetProperty( changeSet, id, from, value );

				break;

			case 1:
				clients.onSetProperty( changeSet, id, from, value );
				break;

			default:
				Debug.error( this, "decodeProperty", "Invalid property scope - " +
							 scope + ", id=" + id );
				return ( false );
			}

			return ( true );
		} catch ( Exception ex ) {
			Debug.exception( this, "decodeSetProperty", ex, true );
			return ( false );
		}
	}

	/**
	 * Reset all properties to their default values.
	 */
	protected void resetProperties() {
		clients.resetProperties();
	}

	/**
	 * Send a watch flag for the given channel to the server.
	 *
	 * @param chnlID  the channel the flag applies to.
	 */
	void setWatch( byte chnlID, boolean enable ) {
		ProtocolBuffer buf = ProtocolBuffer.getInstance();
		DataOutputStream str = buf.addPayload();

		try {
			str.writeByte( chnlID );
			str.writeBoolean( enable );
			str.close();

			fireMessage( MessageEvent.getInstance( this, getAddress(),
				( short ) 0, getGroupID(),
				( byte ) 1, ( byte ) 0,
				( byte ) 8, buf ) );
		} catch ( IOException ex ) {
			Debug.exception( this, "setWatch", ex, true );
		}
	}
}
