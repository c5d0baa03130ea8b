package com.dormelio.jinx;

/**
 * The base of the exceptions raised by the session layer.
 */
public class JinxException extends Exception
{
    public JinxException(String msg)
    {
        super(msg);
    }
}
