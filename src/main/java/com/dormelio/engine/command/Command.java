package com.dormelio.engine.command;

import com.dormelio.engine.CommandExecutionException;

/**
 * The basic interface for a command implementation.
 */
public interface Command
{
    /**
     * Performs the behavior of this command. Implementors must throw a
     * CommandExecutionException for all checked exceptions that can occur
     * during the execution of their commands.
     *
     * @exception CommandExecutionException if there's a problem with the
     *            command.
     */
    void execute() throws CommandExecutionException;
}
