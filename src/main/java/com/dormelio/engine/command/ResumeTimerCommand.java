package com.dormelio.engine.command;

/**
 * This command interface allows resuming paused timers. If there is not
 * a paused timer on the role screen, no action is taken.
 */
public interface ResumeTimerCommand extends Command
{
}
