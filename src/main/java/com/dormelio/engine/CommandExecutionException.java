package com.dormelio.engine;

/**
 * Thrown when a command fails while it runs.
 */
public class CommandExecutionException extends Exception
{
    public CommandExecutionException(String msg)
    {
        super(msg);
    }
}
