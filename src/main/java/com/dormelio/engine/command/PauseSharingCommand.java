package com.dormelio.engine.command;

/**
 * This command interface pauses the client's local application, desktop, or video
 * sharing. The server will accept this sharing as being paused for the user. The
 * client must already be sharing a local application, desktop, or video in order to
 * pause that sharing.
 */
public interface PauseSharingCommand extends Command
{
}
