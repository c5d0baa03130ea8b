package com.dormelio.engine.command;

/**
 * Command interface for returning all of the clients, regardless of the room
 * they are in, to the main room.
 */
public interface ReturnAllToMainRoomCommand extends Command
{
}
