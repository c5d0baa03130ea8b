package com.dormelio.engine.command;

/**
 * Command interface for creating several rooms and placing a set number of 
 * clients in each one. The ordering of the list is used to determine group 
 * membership.
 */
public interface CreateRoomsAndSplitCommand extends Command
{
    /**
     * Parameter ID (<em>groupSize</em>) for the number of clients to be included
     * in each group.
     */
    public static final String PARAM_GROUP_SIZE = "groupSize";

    /**
     * Parameter ID (<em>baseRoomName</em>) for the base room name that all rooms
     * to be created should use. A serial number will be appended to the base name 
     * to distinguish rooms from each other.
     */
    public static final String PARAM_BASE_ROOM_NAME = "baseRoomName";

    /**
     * Parameter ID (<em>includeModerators</em>) for whether or not moderators should
     * be included when distributing Attendee clients to rooms.
     */
    public static final String PARAM_INCLUDE_MODERATORS = "includeModerators";

    /**
     * Sets the number of clients to be included in each group.
     *
     * @param   groupSize       the group size, must be greater than 0.
     * @see #PARAM_GROUP_SIZE
     */
    public void setGroupSize(int groupSize);

    /**
     * Sets whether moderators should be included when distributing clients in the  
     * rooms after they are created.
     *
     * @param   includeModerators   <code>true</code> if moderators should be 
     *      included when clients are distributed.
     * @see #PARAM_INCLUDE_MODERATORS
     */
    public void setIncludeModerators(boolean includeModerators);

    /**
     * Sets the base room name for all rooms that will be created. A number will be
     * appended after this base name.
     * 
     * @param   baseRoomName    a base room name.
     * @see #PARAM_BASE_ROOM_NAME
     */
    public void setBaseRoomName(String baseRoomName);
}
