package com.dormelio.engine.command;

/**
 * Commands for pausing the current recording on all clients.
 *
 */
public interface PauseRecordingCommand extends Command
{
}
