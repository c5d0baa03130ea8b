package com.dormelio.engine.command;

/**
 * Command interface for returning any clients that are in breakout rooms to the 
 * room they were in when breakout rooms was started.
 */
public interface ReturnAllToPreviousRoomsCommand extends Command
{
    /**
     * Parameter ID (<em>includeModerators</em>) for whether or not moderators should
     * be included when returning clients whose original rooms were the manager's 
     * 'moderator' room.
     */
    public static final String PARAM_INCLUDE_MODERATORS = "includeModerators";

    /**
     * Sets whether moderators should be included when returning clients to the rooms
     * they were in when breakout rooms started.
     * <p>
     * If moderators are not included, any client that is returning to the breakout
     * manager's 'moderator' room (on session entry) will <b>not</b> be rejoined to 
     * that room. Otherwise, the clients originally in that room will be rejoined back
     * to it.
     *
     * @param   includeModerators   <code>true</code> if moderators should be 
     *      included in the rejoin process, <code>false</code> if only
     *      the non-moderator clients should be rejoined.
     * @see #PARAM_INCLUDE_MODERATORS
     */
    public void setIncludeModerators(boolean includeModerators);

}
