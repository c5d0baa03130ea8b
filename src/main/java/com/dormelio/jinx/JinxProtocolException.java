package com.dormelio.jinx;

/**
 * Raised when received data breaks the rules of the protocol, such as a
 * fragment that does not belong to the message being reassembled.
 */
public class JinxProtocolException extends JinxException
{
    public JinxProtocolException(String msg)
    {
        super(msg);
    }
}
