package com.dormelio.jinx;

/**
 * A receiver of notable events, such as the recording index.
 */
public interface NotableEventListener
{
    public void takeNote(NotableEventEvent e);
}
