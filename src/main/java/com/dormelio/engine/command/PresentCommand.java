package com.dormelio.engine.command;

import com.dormelio.engine.model.PresentableContent;

/**
 * This command interface allows presentable information to be published to logged in
 * clients. The set of content selectable from {@link #getAvailableContent()} will vary
 * over time based on the session context in which the command gets evoked.
 */
public interface PresentCommand extends Command
{
    /**
     * Parameter ID (<em>content</em>) for the applicable presentation content.
     */
    public static final String PARAM_CONTENT = "content";

    /**
     * Parameter ID (<em>presentLocally</em>) which determines whether the content to
     * publish is to be presented locally in lieu of being sent into the session.
     */
    public static final String PARAM_PRESENT_LOCALLY = "presentLocally";


    /**
     * Returns the set of content available for publishing. The actual set depends on
     * many factors that are evaluated at the time of this call to determine which of
     * the available {@link PresentableContent} values apply.
     *
     * @return  the set of content available for publishing.
     */
    public PresentableContent[] getAvailableContent();


    /**
     * Set the content object to be published on the command's execution. This object
     * needs to be one that is returned by the method {@link #getAvailableContent}.
     *
     * @param   content the content object to provide. The content is defined so as to
     *      be published at the time of the call to {@link #execute()}; not at the
     *      time of this method's invocation.
     * @see PresentableContent
     * @see #PARAM_CONTENT
     */
    public void setContent(PresentableContent content);

    /**
     * Flags whether the content specified via {@link #setContent(PresentableContent)}
     * is to be sent into the session, or displayed locally in lieu.
     *
     * @param   presentLocally  <code>true</code> indicates the content specified is to
     *      be locally presented.
     * @see #PARAM_PRESENT_LOCALLY
     */
    public void setPresentLocally(boolean presentLocally);
}
