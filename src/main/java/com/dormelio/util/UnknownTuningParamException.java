package com.dormelio.util;

/**
 * Thrown when no tuning parameter has the given name.
 *
 * @see TuningParam#get(String)
 */
public class UnknownTuningParamException extends Exception
{
    public UnknownTuningParamException(String msg)
    {
        super(msg);
    }
}
