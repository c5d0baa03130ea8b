// Stand-in for Sun's Jimi image toolkit (com.sun.jimi.core.options), which is not served by
// any package registry: thrown for an invalid encoding option.
package com.sun.jimi.core.options;

public class OptionException extends Exception
{
    public OptionException(String message)
    {
        super(message);
    }
}
