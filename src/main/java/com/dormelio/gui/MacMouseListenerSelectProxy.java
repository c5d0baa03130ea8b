package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * <P>This event listener proxy is a wrapper for a MouseListener object.
 * It forwards mouse events to the peer listener, discards popup trigger
 * press and release events, and translates command-clicks (meta) into
 * control-clicks for peers that do not handle command-clicks themselves.
 */
public class MacMouseListenerSelectProxy
    implements MouseListener
{

    ////////////////////////////////////////////////////////////////////////
    // --- Private state ------------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    private MouseListener peer = null;
    /**
     * Set once in the constructor from the peer's class name and never changed afterwards.
     */
    private boolean xlateCmdClick = false;

    ////////////////////////////////////////////////////////////////////////
    // --- Constructor --------------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /**
    * Create a proxy for the specified mouse listener.
    *
    * @param target mouse listener to which events are forwarded.
    */
    protected MacMouseListenerSelectProxy(MouseListener target)
    {
        // target must not be null, because its class name is read next.
        peer = target;

        // Peers from the 'apple.laf' and 'com.apple.mrj.swing' packages
        // get no command-click translation.
        String clsNm = peer.getClass().getName();

        xlateCmdClick = (!clsNm.startsWith("apple.laf.")
                && !clsNm.startsWith("com.apple.mrj.swing"));
    }

    ////////////////////////////////////////////////////////////////////////
    // --- Peer access --------------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /**
    * Get mouse listener to which events are passed.
    *
    * @return mouse listener peer instance.
    */
    protected MouseListener getPeer()
    {
        return peer;
    }

    /**
    * Forget the peer instance, e.g. in preparation for disposal.
    */
    protected void forgetPeer()
    {
        peer = null;
    }

    ////////////////////////////////////////////////////////////////////////
    // --- MouseListener implementation ---------------------------------//
    ////////////////////////////////////////////////////////////////////////

    public void mouseClicked(MouseEvent e)
    {
        // Clicked, entered and exited events pass through unchanged: they get no popup filtering
        // and no meta translation.
        if (peer != null) peer.mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e)
    {
        if (peer != null) peer.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e)
    {
        if (peer != null) peer.mouseExited(e);
    }

    public void mousePressed(MouseEvent e)
    {
        // Popup triggers are dropped before the peer check, so they are filtered and logged even
        // after forgetPeer().
        if (checkPopupTrigger(e)) return;

        if (peer != null) {
            // Only translate meta-down events if the peer has not been
            //   excluded from command-click translation.
            if (xlateCmdClick && e.isMetaDown()) e = xlateCmdClickEvent(e);

            peer.mousePressed(e);
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if (checkPopupTrigger(e)) return;

        if (peer != null) {
            // Only translate meta-down events if the peer has not been
            //   excluded from command-click translation.
            if (xlateCmdClick && e.isMetaDown()) e = xlateCmdClickEvent(e);

            peer.mouseReleased(e);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // --- Implementation -----------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /**
     * Check if the specified mouse event is a popup trigger event, in which
     * case it is not passed on to the peer.
     * 
     * @return True if the mouse event is a popup trigger and should be discarded.
     */
    private boolean checkPopupTrigger(MouseEvent e)
    {
        if (Platform.isPopupTrigger(e)) {
            if (GUIDebug.MOUSE_PATCH.show()) {
                Debug.message(this, "checkPopupTrigger", "Discarding popup trigger event: " + e.paramString());
            }

            return true;
        }

        return false;
    }

    /**
    * Create a replacement event by translating the META_MASK flag
    * to the CTRL_MASK flag.
    *
    * @param e event to translate.
    *
    * @return translated event.
    */
    private MouseEvent xlateCmdClickEvent(MouseEvent e)
    {
        int mods = e.getModifiers();

        mods &= ~InputEvent.META_MASK;
        mods |= InputEvent.CTRL_MASK;

        // The copy keeps source, ID, time, position and click count, and is always marked as not a
        // popup trigger. Consuming the copy does not consume the original. The source is cast to
        // Component, so events must come from a Component. Example: META_MASK | BUTTON1_MASK = 4 |
        // 16 = 20 becomes CTRL_MASK | BUTTON1_MASK = 2 | 16 = 18.
        MouseEvent result = new MouseEvent((Component) e.getSource(),
                e.getID(),
                e.getWhen(),
                mods,
                e.getX(),
                e.getY(),
                e.getClickCount(),
                false);

        if (GUIDebug.MOUSE_PATCH.show()) {
            Debug.message(this, "xlateCmdClickEvent",
                          "Translated: " + e.paramString()
                          + " to: " + result.paramString());
        }

        return result;
    }
}
