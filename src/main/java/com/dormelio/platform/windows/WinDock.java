package com.dormelio.platform.windows;

import java.awt.Frame;

/**
 * This class manages Windows desktop appbar panels
 */
public final class WinDock
{
    private static final String LIB_NAME = "WinPlatform";

    static
    {
        // Loading in the static block makes a missing WinPlatform library fail the first use of
        // this class with UnsatisfiedLinkError.
        System.loadLibrary(LIB_NAME);
    }

    /**
     * Native code to dock a given frame.
     *
     * @param frameHnd The handle for the frame.
     * @param edge The edge to dock to.
     */
    private static native void nativeDockFrame(int frameHnd, char edge);

    /**
     * Undock from the given frame.
     *
     * @param frameHnd The handle for the frame.
     */
    private static native void nativeUndockFrame(int frameHnd);

    /**
     * Cannot construct.
     */
    private WinDock()
    {
    }

    /**
     * Docks the given AWT Frame.
     *
     * @param frame The frame to dock.
     * @param edge The edge to dock to.
     */
    public static void dockFrame(Frame frame, char edge)
    {
        // WinHandle.get returns null for a null component, so this lookup does not throw. A null
        // frame is still reported before a missing handle.
        Integer frameHnd = (Integer)WinHandle.get(frame);

        // Validate the frame handle.

        if (frame == null) {

            throw new NullPointerException("Frame null");

        } else if (frameHnd == null) {

            // Unlike WinFloating, a missing handle is an error here, not a silent no-op.
            throw new RuntimeException("Cannot get frame handle");

        }

        nativeDockFrame(frameHnd.intValue(), edge);

    }

        /**
     * Undocks the given AWT Frame.
     *
     * @param frame The frame to undock.
     */
    public static void undockFrame(Frame frame)
    {
        Integer frameHnd = (Integer)WinHandle.get(frame);

        // Validate the frame handle.

        if (frame == null) {

            throw new NullPointerException("Frame null");

        } else if (frameHnd == null) {

            throw new RuntimeException("Cannot get frame handle");

        }

        nativeUndockFrame(frameHnd.intValue());
    }
}
