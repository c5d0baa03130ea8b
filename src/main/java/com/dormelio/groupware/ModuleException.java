package com.dormelio.groupware;

/**
 * Thrown when a module cannot be configured.
 */
public class ModuleException
    extends Exception
{
    /**
     * Instantiates an exception with no message text.
     */
    public ModuleException()
    {
        // Thrown by both configure() overloads of Module; this constructor leaves getMessage()
        // returning null.
        super();
    }

    /**
     * Instantiates an exception with the provided message.
     *
     * @param msg a human-readable message for this exception
     */
    public ModuleException(String msg)
    {
        super(msg);
    }
}
