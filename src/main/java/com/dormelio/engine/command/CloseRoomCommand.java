package com.dormelio.engine.command;

/**
 * This command interface allows the closing of an existing breakout room. The
 * room name provided must match that of a room in the breakout room manager's
 * list.
 */
public interface CloseRoomCommand extends Command
{
    /**
     * Parameter ID (<em>roomName</em>) for the room name.
     */
    public static final String PARAM_ROOM_NAME = "roomName";

    /**
     * Sets the room name which must match one of the rooms available from the
     * breakout room manager.
     *
     * @param   roomName    the room name.
     */
    public void setRoomName(String roomName);
}
