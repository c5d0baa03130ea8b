package com.dormelio.jinx;

/**
 * A receiver of the opening and closing of a transmit window.
 */
public interface XmitWindowListener
{
    public void xmitWindowClosed(XmitWindow w, Object ctx);

    public void xmitWindowOpened(XmitWindow w, Object ctx);
}
