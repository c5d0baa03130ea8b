package com.dormelio.engine;

/**
 * Thrown when no command implementation is registered for an interface.
 */
public class CommandNotFoundException extends Exception
{
    public CommandNotFoundException(String msg)
    {
        super(msg);
    }
}
