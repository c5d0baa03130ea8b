package com.dormelio.engine.command;

/**
 * This command interface stops the client's local application, desktop or region
 * sharing. The client must be sharing for the command to succeed.
 */
public interface StopSharingCommand extends Command
{
}
