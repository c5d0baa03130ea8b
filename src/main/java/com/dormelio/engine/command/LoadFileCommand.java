package com.dormelio.engine.command;

/**
 * This command interface loads a file from an url for use in the file manager.
 */
public interface LoadFileCommand extends LoadCommand
{
    /**
     * Parameter ID (<em>promptParticipants</em>) for the prompt parameter.
     */
    public static final String PARAM_PROMPT_PARTICIPANTS = "promptParticipants";


    /**
     * Flags whether participants should be prompted for file import for each
     * available whiteboard.
     *
     * @param   promptParticipants  <code>true</code> prompts participants for
     *      file import (this is the default behavior).
     */
    public void setPromptParticipants(boolean promptParticipants);
}
