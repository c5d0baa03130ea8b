package com.dormelio.engine.command;

/**
 * This command interface marks an entry in the recording index.
 * The entry name is the name applied to the index entry at the time of the command's 
 * execution.
 */
public interface AddRecordingIndexEntryCommand extends Command
{
    /**
     * Parameter ID (<em>entryName</em>) for the index entry name.
     */
    public static final String PARAM_ENTRY_NAME = "entryName";


    /**
     * Sets the entry name to use for the index entry.
     * <p>
     * The entry name is a string which will be applied to the index at the current 
     * time, and can be used during playback to have named slider locations.
     *
     * @param   entryName   the index entry name to set.
     */
    public void setEntryName(String entryName);
}
