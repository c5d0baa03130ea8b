package com.dormelio.jinx.client;

/**
 * A receiver of the progress of the calls a {@link Dialer} places. The text
 * of a caller ({@link Caller#toString}) tells its target and whether it is
 * working, has succeeded or has failed and why.
 */
public interface CallStatusListener
{
    /**
     * Called when a caller starts and when it finishes.
     */
    public void callStatusChanged(Caller caller);
}
