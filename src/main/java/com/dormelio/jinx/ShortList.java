package com.dormelio.jinx;

/**
 * A cache of the Short objects used as address and ID keys.
 */
public class ShortList
{
    private ShortList()
    {
    }

    public static Short get(short s)
    {
        return (Short.valueOf(s));
    }
}
