package com.dormelio.engine.command;

/**
 * This command interface allows starting timers on the role screen. If there
 * is already an active timer on the role screen, no action is taken.
 */
public interface StartTimerCommand extends Command
{
    /**
     * Parameter ID (<em>startingTime</em>) for the timer's initial clock value.
     */
    public static final String PARAM_STARTING_TIME = "startingTime";

    /**
     * Parameter ID (<em>visibleToParticipants</em>) for the timer's participant
     * visibility state.
     */
    public static final String PARAM_VISIBLE_TO_PARTICIPANTS = "visibleToParticipants";

    /**
     * Parameter ID (<em>notificationTypes</em>) for the timer's ending notification.
     */
    public static final String PARAM_NOTIFICATION_TYPES = "notificationTypes";


    /**
     * Sets the number of seconds the timer's initial clock value will have when
     * displayed. The value must be greater than 0 and is relative to when the
     * command's execution occurs.
     *
     * @param   startingTime    the timer's clock duration in seconds.
     * @see #PARAM_STARTING_TIME
     */
    public void setStartingTime(int startingTime);

    /**
     * Sets whether the timer will initially be visible to participants. If set to
     * <code>false</code>, the timer will only be visible to logged-in moderators.
     *
     * @param   visibleToParticipants   <code>true</code> means the timer will be
     *      visible.
     * @see #PARAM_VISIBLE_TO_PARTICIPANTS
     */
    public void setVisibleToParticipants(boolean visibleToParticipants);

    /**
     * Returns a set of string-valued actions describing the notification types for
     * the started timer. The set returned by this method
     * <strong>does not</strong> give any indication of any localized versions; the
     * actions are guaranteed to be the same in all locales (in case scripting is
     * used). How the action values are mapped to localized values is determined
     * by properties laid down in the implementation. The default is "none".
     * <table>
     *    <caption>Standard actions as described by properties in
     *          <em>impl.base.StartTimerCommand.properties</em></caption>
     *    <tr><th>ACTION</th><th>Meaning</th></tr>
     *    <tr><td>none</td><td>No notification when the timer ends</td></tr>
     *    <tr><td>private</td><td>Only the starting moderator is
     *          notified of the timer ending</td></tr>
     *    <tr><td>participant</td><td>All participants, including the starting
     *          moderator are to be notified of the timer ending</td></tr>
     *    <tr><td>moderator</td><td>All moderators, except the starting moderator,
     *          are to be notified of the timer ending</td></tr>
     *    <tr><td>allmod</td><td>All moderators, including the starting moderator,
     *          are to be notified of the timer ending</td></tr>
     * </table>
     * Specific implementations may take other actions besides the standard ones
     * listed here. To ensure portability of commands across modules, one should
     * only reference the actions listed here.
     *
     * @return  the set of actions defined for this interface.
     */
    public String[] getAvailableNotificationTypes();

    /**
     * Sets the notification type for the started timer. The value must be one of the
     * values returned from {@link #getAvailableNotificationTypes()}.
     *
     * @param   notificationTypes   the notification type to set.
     * @see #PARAM_NOTIFICATION_TYPES
     */    
    public void setNotificationTypes(String notificationTypes);
}
