package com.dormelio.engine.command;

/**
 * This command interface loads a file from an url into the whiteboard.
 */
public interface LoadWhiteboardCommand extends LoadCommand
{
    /**
     * Parameter ID (<em>screen</em>) for the screen name.
     */
    public static final String PARAM_SCREEN = "screen";

    /**
     * Parameter ID (<em>searchFromScreenGroup</em>) that indicates the scope of
     * searching for the specified screen to change to.
     */
    public static final String PARAM_SEARCH_FROM_SCREEN_GROUP = "searchFromScreenGroup";

    /**
     * Parameter ID (<em>searchSubTopics</em>) that indicates whether sub topics
     * should be searched when looking for the screen to change to.
     */
    public static final String PARAM_SEARCH_SUB_TOPICS = "searchSubTopics";

    /**
     * Parameter ID (<em>action</em>) for the action to take with the existing
     * whiteboard screen.
     */
    public static final String PARAM_ACTION = "action";


    /**
     * Returns a set of string-valued actions describing the way in which a load
     * command is executed on the whiteboard. The set returned by this method
     * <strong>does not</strong> give any indication of any localized versions; the
     * actions are guaranteed to be the same in all locales (in case scripting is
     * used). How the action values are mapped to localized values is determined
     * by properties laid down in the module implementation. The default is "current".
     * <table>
     *    <caption>Standard actions as described by properties in
     *          <em>impl.base.LoadWhiteboardCommand.properties</em></caption>
     *    <tr><th>ACTION</th><th>Meaning</th></tr>
     *    <tr><td>current</td><td>Load the file onto the current screen</td></tr>
     *    <tr><td>new</td><td>Load the file onto a new screen and show
     *          that screen</td></tr>
     *    <tr><td>newbg</td><td>Load the file onto a new screen, but stay
     *          on the current screen</td></tr>
     *    <tr><td>above</td><td>Load the file onto a screen above the
     *          current screen</td></tr>
     *    <tr><td>below</td><td>Load the file onto a screen below the
     *          current screen</td></tr>
     * </table>
     * Specific implementations may take other actions besides the standard ones
     * listed here. To ensure portability of commands across modules, one should
     * only reference the actions listed here.
     *
     * @return  the set of actions defined for this interface.
     */
    public String[] getAvailableActions();


    /**
     * Sets the screen to change to.
     *
     * @param   screen  a screen name.
     * @see #PARAM_SCREEN
     */
    public void setScreen(String screen);

    /**
     * Flags whether the screen specified via {@link #setScreen(String)} should
     * be searched only with the current screen group (topic), or be a universal
     * search.
     *
     * @param   searchFromScreenGroup   <code>true</code> restricts the search
     *      to the current active topic, and <code>false</code> will search the
     *      entire set of pages.
     * @see #PARAM_SEARCH_FROM_SCREEN_GROUP
     */
    public void setSearchFromScreenGroup(boolean searchFromScreenGroup);

    /**
     * Flags whether the screen search specified via {@link #setScreen(String)}
     * should include sub topics of the current active topic.
     *
     * @param   searchSubTopics <code>true</code> indicates that sub topics
     *      should be included in the search.
     * @see #PARAM_SEARCH_SUB_TOPICS
     */
    public void setSearchSubTopics(boolean searchSubTopics);

    /**
     * Set the "action" string to apply on the whiteboard.
     *
     * @param   action  the "action" string to set; one of the action strings
     *      returned from {@link #getAvailableActions()}
     */
    public void setAction(String action);
}
