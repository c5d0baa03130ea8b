package com.dormelio.util;

/**
 * Thrown when encoded data (such as BASE64 text) is malformed.
 */
public class EncodingException extends Exception
{
    public EncodingException(String msg)
    {
        super(msg);
    }
}
