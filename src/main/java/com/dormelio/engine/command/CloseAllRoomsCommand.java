package com.dormelio.engine.command;

/**
 * Command interface for closing all breakout rooms.
 */
public interface CloseAllRoomsCommand extends Command
{
}
