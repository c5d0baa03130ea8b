package com.dormelio.engine.command;

/**
 * This command interface allows changing of the client's active whiteboard screen to
 * the next screen in numeric order. If there is no next screen defined, the
 * active whiteboard screen is not changed.
 */
public interface GoToNextWhiteboardScreenCommand extends Command
{
    /**
     * Parameter ID (<em>withinCurrentTopic</em>) for the next-search scope (all pages,
     * or just the pages of the current active topic).
     */
    public static final String PARAM_WITHIN_CURRENT_TOPIC = "withinCurrentTopic";


    /**
     * Sets whether the next-screen search should be restricted to the active topic,
     * or whether the search should include all of the defined pages.
     *
     * @param   withinCurrentTopic  <code>true</code> if the search is restricted to 
     *      the active topic.
     */
    void setWithinCurrentTopic(boolean withinCurrentTopic);
}
