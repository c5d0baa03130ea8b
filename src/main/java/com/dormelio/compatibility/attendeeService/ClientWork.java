/*
 * Pairs a packet byte array with its ClientConnection so the two can be handed on as one work
 * item; toString needs a non-null packet.
 */
package com.dormelio.compatibility.attendeeService;

public class ClientWork 
{
	private byte[] packet;
	private ClientConnection connection;
	
	public ClientWork(ClientConnection connection, byte[] packet)
	{
		this.connection = connection;
		this.packet = packet;
	}
	
	public ClientConnection getClientConnection()
	{
		return(connection);
	}
	
	public byte[] getPacket()
	{
		return(packet);
	}
	
	public String toString()
	{
		return("ClientWork: " + packet.length + ", connection: " + connection);
	}
}
