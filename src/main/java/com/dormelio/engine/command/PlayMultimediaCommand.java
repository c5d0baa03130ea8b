package com.dormelio.engine.command;

/**
 * This command interface plays a multimedia file specified by the fileName parameter.
 */
public interface PlayMultimediaCommand extends Command
{
    /**
     * Parameter ID (<em>fileName</em>) for the intended name.
     */
    public static final String PARAM_FILE_NAME = "fileName";


    /**
     * Sets the fileName to the intended fileName value.
     *
     * @param   fileName    the intended fileName value.
     * @see #PARAM_FILE_NAME
     */
    public void setFileName(String fileName);
}
