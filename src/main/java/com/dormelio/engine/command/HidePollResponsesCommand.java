package com.dormelio.engine.command;

/**
 * Commands for hiding poll responses.
 *
 */
public interface HidePollResponsesCommand extends Command
{
}
