package com.dormelio.util;

/**
 * An item of a singly linked chain, such as the free list of an object pool.
 *
 * @see ChainHead
 */
public class Chained
{
    /** The next item in the chain, or <code>null</code> at its end. */
    protected Chained poNext = null;
}
