package com.dormelio.engine.command;

/**
 * This command interface pushes / tours a URL to all clients in the session (if this
 * client is a moderator)
 */
public interface PushURLCommand extends Command
{
    /**
     * Parameter ID (<em>url</em>) for the URL string.
     */
    public static final String PARAM_URL = "url";


    /**
     * Set the URL string to push to clients.
     *
     * @param   url the url to set.
     */
    public void setURL(String url);
}
