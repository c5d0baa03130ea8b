package com.dormelio.engine.command;

/**
 * Command interface for creating a breakout room. The name of the room must be
 * unique.
 */
public interface CreateRoomCommand extends Command
{
    /**
     * Parameter ID (<em>roomName</em>) for the room name.
     */
    public static final String PARAM_ROOM_NAME = "roomName";

    /**
     * Sets the room name of the new room.
     *
     * @param   roomName    a room name.
     */
    public void setRoomName(String roomName);
}
