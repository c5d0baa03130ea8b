package com.dormelio.jinx;

/**
 * A cache of the Byte objects, so that keys need not be allocated.
 */
public class Bytes
{
    private Bytes()
    {
    }

    public static Byte get(byte b)
    {
        return (Byte.valueOf(b));
    }
}
