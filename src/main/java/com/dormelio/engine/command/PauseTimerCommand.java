package com.dormelio.engine.command;

/**
 * This command interface allows pausing in-progress timers. If there is not
 * an active timer on the role screen, no action is taken.
 */
public interface PauseTimerCommand extends Command
{
}
