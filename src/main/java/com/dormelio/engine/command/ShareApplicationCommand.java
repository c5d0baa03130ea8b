package com.dormelio.engine.command;

/**
 * This command interface starts sharing an application window of the client,
 * which the user picks. The client must not already be sharing.
 */
public interface ShareApplicationCommand extends Command
{
}
