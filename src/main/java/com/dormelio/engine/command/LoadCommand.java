package com.dormelio.engine.command;

/**
 * This command interface loads a file from an url into various components.
 */
public interface LoadCommand extends Command
{
    /**
     * Parameter ID (<em>file</em>) for the file path or names.
     */
    public static final String PARAM_FILE = "file";


    /**
     * Set the file string to load.
     *
     * @param   file    the file string to set, semicolon-separated if more than
     *      one
     */
    public void setFile(String file);
}
