package com.dormelio.engine.command;

/**
 * This command interface allows changing of the client's active whiteboard screen.
 */
public interface ChangeWhiteboardScreenCommand extends Command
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
}
