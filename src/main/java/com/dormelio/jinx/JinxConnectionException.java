package com.dormelio.jinx;

/**
 * Raised when a connection cannot be made or is refused.
 */
public class JinxConnectionException extends JinxException
{
    public JinxConnectionException(String msg)
    {
        super(msg);
    }
}
