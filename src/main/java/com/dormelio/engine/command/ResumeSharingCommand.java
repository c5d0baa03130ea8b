package com.dormelio.engine.command;

/**
 * This command interface resumes the client's local application, desktop, or video
 * sharing. The server will accept this sharing as not being paused for the client.
 */
public interface ResumeSharingCommand extends Command
{
}
