package com.dormelio.engine.command;

/**
 * This command interface loads a multimedia file from an url for use in the multimedia
 * panel.
 */
public interface LoadMultimediaCommand extends LoadCommand
{
}
