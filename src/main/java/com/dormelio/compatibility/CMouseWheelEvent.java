package com.dormelio.compatibility;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;

/**
 * A mouse wheel event, handed to a {@link CMouseWheelListener}.
 */
public class CMouseWheelEvent
{
    /** The AWT event */
    private MouseWheelEvent event;

    CMouseWheelEvent(MouseWheelEvent event)
    {
        this.event = event;
    }

    /**
     * Number of notches the wheel was rotated: negative away from the user
     * (up), positive toward the user (down).
     */
    public int getWheelRotation()
    {
        return event.getWheelRotation();
    }

    /**
     * Makes AWT mouse wheel listeners that hand their events to
     * {@link CMouseWheelListener}s. The proxy of each listener is kept until
     * it is removed.
     */
    public static class ProxyFactory
    {
        /** Proxies by listener */
        private HashMap proxies = new HashMap();

        public ProxyFactory()
        {
        }

        /**
         * Gets the AWT listener (a <code>java.awt.event.MouseWheelListener</code>)
         * for <code>l</code>, to be added to a component.
         */
        public synchronized Object createListenerProxy(final CMouseWheelListener l)
        {
            Object proxy = proxies.get(l);

            if (proxy == null)
            {
                proxy = new MouseWheelListener()
                {
                    public void mouseWheelMoved(MouseWheelEvent e)
                    {
                        l.mouseWheelMoved(new CMouseWheelEvent(e));
                    }
                };
                proxies.put(l, proxy);
            }

            return proxy;
        }

        /**
         * Forgets the AWT listener for <code>l</code> and returns it, to be
         * removed from the component; <code>null</code> if there is none.
         */
        public synchronized Object removeListenerProxy(CMouseWheelListener l)
        {
            return proxies.remove(l);
        }
    }
}
