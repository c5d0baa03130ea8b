package com.dormelio.jinx;

/**
 * Raised when a channel cannot be acquired or used.
 */
public class JinxChannelException extends JinxException
{
    public JinxChannelException(String msg)
    {
        super(msg);
    }
}
