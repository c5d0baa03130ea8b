package com.dormelio.engine.command;

/**
 * This command interface starts sharing the client's whole desktop. The client
 * must not already be sharing.
 */
public interface ShareScreenCommand extends Command
{
}
