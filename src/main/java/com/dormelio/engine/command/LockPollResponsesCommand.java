package com.dormelio.engine.command;

/**
 * Commands for locking poll responses.
 *
 */
public interface LockPollResponsesCommand extends Command
{
}
