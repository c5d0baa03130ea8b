package com.dormelio.engine.command;

/**
 * Command interface for creating several rooms and distributing the
 * clients to them. The distribution occurs in a round robin style fashion.
 */
public interface CreateRoomsAndDistributeCommand extends Command
{
    /**
     * Parameter ID (<em>roomCount</em>) for the number of rooms to create.
     */
    public static final String PARAM_ROOM_COUNT = "roomCount";

    /**
     * Parameter ID (<em>baseRoomName</em>) for the base room name that all rooms
     * to be created should use. A serial number will be appended to the base name 
     * to distinguish rooms from each other.
     */
    public static final String PARAM_BASE_ROOM_NAME = "baseRoomName";

    /**
     * Parameter ID (<em>includeModerators</em>) for whether or not moderators should
     * be included when distributing clients to rooms.
     */
    public static final String PARAM_INCLUDE_MODERATORS = "includeModerators";

    /**
     * Sets the number of rooms to be created.
     *
     * @param   roomCount    the room count, must be greater than 0.
     */
    public void setRoomCount(int roomCount);

    /**
     * Sets whether moderators should be included when distributing clients in the  
     * rooms after they are created.
     *
     * @param   includeModerators   <code>true</code> if moderators should be 
     *      included when clients are distributed, <code>false</code> if only
     *      the non-moderator clients should be distributed.
     */
    public void setIncludeModerators(boolean includeModerators);

    /**
     * Sets the base room name for all rooms that will be created. A number will be
     * appended after this base name.
     * 
     * @param   baseRoomName    a base room name.
     */
    public void setBaseRoomName(String baseRoomName);
}
