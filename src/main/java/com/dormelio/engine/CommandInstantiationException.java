package com.dormelio.engine;

/**
 * Thrown when a command implementation cannot be created.
 */
public class CommandInstantiationException extends Exception
{
    public CommandInstantiationException(String msg)
    {
        super(msg);
    }
}
