package com.dormelio.jinx;

/**
 * Raised when a recording file cannot be read or written as a recording.
 */
public class VCRException extends JinxException
{
    public VCRException(String msg)
    {
        super(msg);
    }
}
