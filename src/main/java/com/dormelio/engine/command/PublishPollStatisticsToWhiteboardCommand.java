package com.dormelio.engine.command;

/**
 * Commands for publishing poll statistics to the whiteboard.
 *
 */
public interface PublishPollStatisticsToWhiteboardCommand extends Command
{
}
