package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * This class provides a number of static helper methods that provide a
 * consistent interface onto a number of common operations which tend to differ
 * significantly enough from platform to platform that they benefit from
 * abstracting to a common layer.
 */
public class Compatibility
{
    /** ExtendedFrameState indication, window dimensions are normal */
    public static final int FRAME_NORMAL_STATE = 0;    // Frame.NORMAL;

    /** ExtendedFrameState indication, window dimensions are iconified */
    public static final int FRAME_ICONIFIED_STATE = 1; // Frame.ICONIFIED;

    /** ExtendedFrameState indication, window dimensions are maximized both
     * directions.
     */
    public static final int FRAME_MAXIMIZED_BOTH_STATE;

    /** ExtendedFrameState indication, window dimensions are maximized
     * horizontally.
     */
    public static final int FRAME_MAXIMIZED_HORIZ_STATE;

    /** ExtendedFrameState indication, window dimensions are maximized
     * vertically.
     */
    public static final int FRAME_MAXIMIZED_VERT_STATE;

    /** Reflected accessors, null when not available. */
    private static Method getExtendedFrameState;
    private static Method setExtendedFrameState;
    private static Method isEchoingData;

    private static final Integer FRAME_NORMAL_STATE_VALUE;
    private static final Integer FRAME_ICONIFIED_STATE_VALUE;
    private static final Integer FRAME_MAXIMIZED_BOTH_STATE_VALUE;
    private static final Integer FRAME_MAXIMIZED_HORIZ_STATE_VALUE;
    private static final Integer FRAME_MAXIMIZED_VERT_STATE_VALUE;

    static Class frameClass;

    /** Initialize global state used by this class. */
    static
    {
        int maxHoriz, maxVert, maxBoth;

        try
        {
            // frameClass is loaded on first use and cached. Every lookup below reuses it.
            getExtendedFrameState =
                (frameClass == null
                 ? frameClass = loadClass("java.awt.Frame")
                 : frameClass).getMethod("getExtendedState");

            setExtendedFrameState =
                (frameClass == null
                 ? frameClass = loadClass("java.awt.Frame")
                 : frameClass).getMethod("setExtendedState",
                                         new Class[] { int.class });

            // A missing or unreachable echo accessor leaves isEchoingData null without disabling
            // the extended-state accessors.
            try
            {
                Class attendeeService =
                    Class.forName("com.dormelio.compatibility.attendeeService.AttendeeService");
                isEchoingData = attendeeService.getMethod("isEchoingData");
            } catch (Throwable t)
            {
                isEchoingData = null;
            }

            Field fld;

            fld = (frameClass == null
                   ? frameClass = loadClass("java.awt.Frame")
                   : frameClass).getField("MAXIMIZED_HORIZ");
            maxHoriz = fld.getInt(null);

            fld = (frameClass == null
                   ? frameClass = loadClass("java.awt.Frame")
                   : frameClass).getField("MAXIMIZED_VERT");
            maxVert = fld.getInt(null);

            fld = (frameClass == null
                   ? frameClass = loadClass("java.awt.Frame")
                   : frameClass).getField("MAXIMIZED_BOTH");
            maxBoth = fld.getInt(null);
        }
        catch (Throwable t)
        {
            getExtendedFrameState = null;
            setExtendedFrameState = null;

            // If any Frame lookup above fails, both accessors are cleared and the masks are
            // rebuilt from Frame.ICONIFIED (1): horizontal 2, vertical 4, both 6. A failed
            // isEchoingData lookup does not land here, because it has its own catch.
            maxHoriz = Frame.ICONIFIED << 1;
            maxVert = maxHoriz << 1;
            maxBoth = maxHoriz | maxVert;
        }

        // The finals are assigned after the try/catch so that each is set exactly once on either
        // path.
        FRAME_MAXIMIZED_HORIZ_STATE = maxHoriz;
        FRAME_MAXIMIZED_VERT_STATE = maxVert;
        FRAME_MAXIMIZED_BOTH_STATE = maxBoth;

        // These are boxed once so setFrameState can pass them to reflection without allocating.
        FRAME_NORMAL_STATE_VALUE = new Integer(FRAME_NORMAL_STATE);
        FRAME_ICONIFIED_STATE_VALUE = new Integer(FRAME_ICONIFIED_STATE);
        FRAME_MAXIMIZED_BOTH_STATE_VALUE =
            new Integer(FRAME_MAXIMIZED_BOTH_STATE);
        FRAME_MAXIMIZED_HORIZ_STATE_VALUE =
            new Integer(FRAME_MAXIMIZED_HORIZ_STATE);
        FRAME_MAXIMIZED_VERT_STATE_VALUE =
            new Integer(FRAME_MAXIMIZED_VERT_STATE);
    }

    /** Don't allow instances of this class to be created. */
    private Compatibility()
    {
    }

    /**
     * Calls Toolkit.getBestCursorSize.
     *
     * @param preferredWidth  preferred width of the cursor
     * @param preferredHeight preferred height of the cursor
     * @return Best matching cursor size
     * @see java.awt.Toolkit#getBestCursorSize(int, int)
     */
    public static Dimension getBestCursorSize(int preferredWidth,
                                              int preferredHeight)
    {
        Toolkit tk = Toolkit.getDefaultToolkit();

        return tk.getBestCursorSize(preferredWidth, preferredHeight);
    }

    /**
     * This is a straight wrapper on Toolkit.createCustomCursor.
     *
     * @param cursor   Cursor image
     * @param hotSpot  Hot spot
     * @param name     name to associate with cursor
     * @throws java.lang.IndexOutOfBoundsException
     *          if the hot spot is outside the bounds of the image
     * @see java.awt.Toolkit#createCustomCursor(Image,Point,String)
     */
    public static Cursor createCustomCursor(Image cursor,
                                            Point hotSpot,
                                            String name)
        throws IndexOutOfBoundsException
    {
        Toolkit tk = Toolkit.getDefaultToolkit();

        return tk.createCustomCursor(cursor, hotSpot, name);
    }

    /**
     * Returns the list of windows, built from all Frames and the windows
     * they own, with duplicates removed.
     *
     * @return Array of Windows, or null if there are none
     */
    public static Window[] getWindowList()
    {
        // Duplicates are checked with a linear contains, and only one level of owned windows is
        // collected.
        ArrayList windows = new ArrayList(64);

        Frame[] list = Frame.getFrames();
        if (list == null)
        {
            return null;
        }

        for (int ix = 0; ix < list.length; ix++)
        {
            if ((list[ix] != null) && (!windows.contains(list[ix])))
            {
                windows.add(list[ix]);

                Window[] subWindows = list[ix].getOwnedWindows();
                if (subWindows != null)
                {
                    for (int jx = 0; jx < subWindows.length; jx++)
                    {
                        if ((subWindows[jx] != null) &&
                            (!windows.contains(subWindows[jx])))
                        {
                            windows.add(subWindows[jx]);
                        }
                    }
                }
            }
        }

        // An empty list is reported as null, not as an empty array.
        if (windows.size() < 1)
        {
            return null;
        }

        return (Window[])windows.toArray(new Window[windows.size()]);
    }

    /**
     * Get the current state of a frame, using the extended state when
     * available.
     *
     * @param frm Frame to query
     * @return the current state of the frame.  State will be one of
     *         <code>FRAME_NORMAL_STATE</code>, <code>FRAME_ICONIFIED_STATE</code>,
     *         <code>FRAME_MAXIMIZED_HORIZ_STATE</code>,
     *         <code>FRAME_MAXIMIZED_VERT_STATE</code>, or
     *         <code>FRAME_MAXIMIZED_BOTH_STATE</code>.
     */
    public static int getFrameState(Frame frm)
    {
        int result = FRAME_NORMAL_STATE;
        try
        {
            if (getExtendedFrameState != null)
            {
                // Any failure, including a null frame or an unexpected return type, falls through
                // to the normal state.
                Number retval = (Number)getExtendedFrameState.invoke(frm);

                result = retval.intValue();
            }
            else
            {
                // Without extended state, Frame.getState reports only normal or iconified.
                result = frm.getState();
            }
        }
        catch (Exception ex)
        {
            result = FRAME_NORMAL_STATE;
        }

        return result;
    }

    /**
     * Set the current state of a frame, using the extended state when
     * available.  The state is only applied while data is being echoed.
     * <p/>
     * <p> For OS X 10.2, a request for the normal state shows the frame if
     * data is being echoed.</p>
     *
     * @param frm   Frame to be modified
     * @param state new state.  One of <code>Frame.ICONIFIED,
     *              Frame.MAXIMIZED_HORIZ, Frame.MAXIMIZED_VERT,
     *              Frame.MAXIMIZED_BOTH,</code> or Frame.NORMAL.
     */
    public static void setFrameState(Frame frm, int state)
    {
        // For OS versions matching "10.2.*", a normal-state request only makes the frame visible,
        // and only while echoing. Its state is not changed.
        if (Platform.checkOSVersion(202, "10.2.*") && (state == FRAME_NORMAL_STATE))
        {
            if (isEchoingData())
            {
                frm.setVisible(true);
            }
        }
        else
        {
            try
            {
                if (setExtendedFrameState != null)
                {
                    Integer stateParam;
                    // Known states reuse the Integers boxed in the static block. Any other value
                    // is boxed on each call.
                    if (state == FRAME_NORMAL_STATE)
                    {
                        stateParam = FRAME_NORMAL_STATE_VALUE;
                    }
                    else if (state == FRAME_ICONIFIED_STATE)
                    {
                        stateParam = FRAME_ICONIFIED_STATE_VALUE;
                    }
                    else if (state == FRAME_MAXIMIZED_HORIZ_STATE)
                    {
                        stateParam = FRAME_MAXIMIZED_HORIZ_STATE_VALUE;
                    }
                    else if (state == FRAME_MAXIMIZED_VERT_STATE)
                    {
                        stateParam = FRAME_MAXIMIZED_VERT_STATE_VALUE;
                    }
                    else if (state == FRAME_MAXIMIZED_BOTH_STATE)
                    {
                        stateParam = FRAME_MAXIMIZED_BOTH_STATE_VALUE;
                    }
                    else
                    {
                        stateParam = new Integer(state);
                    }

                    // The state is applied only while isEchoingData() is true. Otherwise the call
                    // does nothing, and invocation failures are swallowed.
                    if (isEchoingData())
                    {
                        setExtendedFrameState.invoke(frm, new Object[] { stateParam });
                    }
                }
                else
                {
                    if (isEchoingData())
                    {
                        frm.setState(state);
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * This returns false when the echo accessor could not be found or the call fails. In that case
     * setFrameState never changes a frame.
     */
    private static boolean isEchoingData()
    {
        if (isEchoingData == null)
        {
            return false;
        }
        else
        {
            try
            {
                return ((Boolean)isEchoingData.invoke(null)).booleanValue();
            }
            catch (Exception ex)
            {
                return false;
            }
        }
    }

    /**
     * Hides the given window.
     * <p/>
     * <p> A maximized frame is first returned to the normal state.  The window
     * is then relocated to a position off the desktop.</p>
     *
     * @param w Window to hide
     * @return runnable that can be used to return the window back to it's
     *         original position as well as status, or null on failure
     */
    public static Runnable hideWindow(Window w)
    {
        WindowState undo = new WindowState(w);

        try
        {
            // Only frames that are neither normal nor iconified, in practice maximized ones, are
            // returned to normal before the move. An iconified frame keeps its state.
            if (w instanceof Frame &&
                (undo.origState != FRAME_NORMAL_STATE) &&
                ((undo.origState & FRAME_ICONIFIED_STATE) == 0))
            {
                setFrameState((Frame)w, FRAME_NORMAL_STATE);

                try
                {
                    // give manager time to react
                    Thread.sleep(250);
                }
                catch (InterruptedException ex) { }

                // The undo bounds are taken again after un-maximizing, so the undo restores the
                // normal-size bounds and then reapplies the maximized state.
                undo.origBounds.setBounds(w.getBounds());
            }

            // postion offscreen if location should prove to be on screen

            Rectangle dt = getDesktopBounds();
            // The window goes one pixel past the desktop's bottom-right corner. For a desktop of
            // 0,0,1920x1080 that is 1921,1081.
            int xPos = dt.x + dt.width + 1;
            int yPos = dt.y + dt.height + 1;

            // On this OS the window is shrunk to 1x1 before the move, and the thread waits 150 ms
            // for the window manager.
            if (Platform.getOS() == 202)
            {
                w.setSize(1, 1);
                try
                {
                    // give manager time to react
                    Thread.sleep(150);
                }
                catch (InterruptedException ex) { }
            }

            if (Platform.getOS() == 211)
            {
                // bounds check
                xPos -= 3;
                // On this OS the target becomes 1918,1078 for the desktop in the example above.
                yPos -= 3;
            }

            w.setLocation(xPos, yPos);
            // isMoved is set only after setLocation returns. On any exception the caller gets null
            // and no undo, even if the frame state was already changed.
            undo.isMoved = true;
        }
        catch (Exception ex)
        {
            return null;
        }

        return undo;
    }

    /**
     * Writes the contents of the properties object to the stream with the given
     * header.  Write failures are ignored.
     *
     * @param props  properties to save to file
     * @param str    OutputSream to write to.
     * @param header Header to be put at top of file
     */
    public static void storeProperties(Properties props,
                                       OutputStream str,
                                       String header)
    {
        try
        {
            // The stream is not closed here, and write failures leave it partially written.
            props.store(str, header);
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * The same call is made here no matter what platform, but it's used enough
     * that it's abstraction to compatibility makes sense.
     *
     * @param fm  fontMetrics to use
     * @param str string to measure
     * @param g   graphics context upon which the measurements will be based
     * @return Rectangle holding the bounds of the string
     */
    public static Rectangle getStringBounds(FontMetrics fm,
                                            String str,
                                            Graphics g)
    {
        // getBounds rounds outward to whole pixels. A width of 10.2 starting at 0 becomes 11.
        Rectangle2D rect = fm.getStringBounds(str, g);

        return rect.getBounds();
    }

    /** Lazily loaded Compatibility class, used for debug messages. */
    static Class compatibilityClass;

    /**
     * Loads the named resource bundle using the class loader of the given
     * class, or the system class loader if the class has none.
     *
     * @param pkg  package name prefix for bundle search
     * @param bndle bundle name
     * @param cls  Class responsible for loading resource
     * @return the resource bundle, or null if it could not be loaded
     */
    public static ResourceBundle getResourceFor(String pkg,
                                                String bndle,
                                                Class cls)
    {
        ResourceBundle rsrc = null;

        // Classes from the bootstrap loader report a null loader, so the system loader is used
        // instead.
        ClassLoader loader = cls.getClassLoader();

        if (loader == null)
        {
            loader = ClassLoader.getSystemClassLoader();
        }

        try
        {
            // The bundle name is pkg + "." + bndle, so "a.b" and "Res" give "a.b.Res". A missing
            // bundle yields null.
            rsrc = ResourceBundle
                .getBundle(pkg + "." + bndle,
                           Locale.getDefault(),
                           loader);
        }
        catch (Exception ex)
        {
        }

        return rsrc;
    }

    /**
     * Returns the screen bounds of the device selected by
     * {@link #getDevice(int, int, Component)} for the specified point and
     * component.
     *
     * @param point point where desired device is known to be
     * @param c     component within which the desired device is known to be
     * @return device screen bounds
     */
    public static Rectangle getDeviceBounds(Point point, Component c)
    {
        return getDeviceBounds(point.x, point.y, c);
    }

    /**
     * Returns the screen bounds of the device selected by
     * {@link #getDevice(int, int, Component)} for the specified coordinates
     * and component.
     *
     * @param x x coordinate where desired device is known to be
     * @param y y coordinate where desired device is known to be
     * @param c component within which the desired device is known to be
     * @return device screen bounds
     */
    public static Rectangle getDeviceBounds(int x, int y, Component c)
    {
        return getDeviceBounds(x, y, c, null);
    }

    /**
     * Returns the screen bounds of the device selected by
     * {@link #getDevice(int, int, Component)} for the specified coordinates
     * and component.  If no device is found, the screen size is returned.
     *
     * @param x   x coordinate where desired device is known to be
     * @param y   y coordinate where desired device is known to be
     * @param c   component within which the desired device is known to be
     * @param ins Insets for device, filled in if not null
     * @return device Rectangle
     */
    public static Rectangle getDeviceBounds(int x, int y, Component c, Insets ins)
    {
        Rectangle result = null;
        Insets devInsets = null;

        // The caller's insets are zeroed first, so they read 0 on every side when no device insets
        // are found.
        if (ins != null)
        {
            ins.top = ins.left = ins.bottom = ins.right = 0;
        }

        GraphicsConfiguration gconf = getDevice(x, y, c);
        if (gconf != null)
        {
            result = gconf.getBounds();

            if (ins != null)
            {
                devInsets = Platform.getScreenInsets(gconf);
            }
        }

        // The toolkit screen size is used, at 0,0, only when the chosen configuration gave no
        // bounds.
        if (result == null)
        {
            result = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());

            if (ins != null)
            {
                devInsets = getMainScreenInsets();
            }
        }

        // devInsets is set only when ins is non-null, so ins can be written here.
        if (devInsets != null)
        {
            ins.top = devInsets.top;
            ins.left = devInsets.left;
            ins.bottom = devInsets.bottom;
            ins.right = devInsets.right;
        }

        return result;
    }

    /**
     * Returns the GraphicsConfiguration for the given location or component.
     * <p/>
     * <p> On some platforms the screen devices are searched for one containing
     * the point, preferring the main screen, then the larger screen, then the
     * screen nearest the origin.  On the other platforms the configuration of
     * the component's window is used.</p>
     * <p/>
     * <p> If none is found, the main device's default configuration is
     * returned.</p>
     *
     * @param x x coordinate where desired device is known to be
     * @param y y coordinate where desired device is known to be
     * @param c component within which the desired device is known to be
     * @return device configuration
     */
    public static GraphicsConfiguration getDevice(int x, int y, Component c)
    {
        GraphicsConfiguration result = null;

        if ((Platform.getPlatform() == 2) ||
            (Platform.getPlatform() == 1))
        {
            // search the devices for the one containing the point

            GraphicsEnvironment ge =
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice mainScreen = ge.getDefaultScreenDevice();
            GraphicsDevice[] screens = ge.getScreenDevices();
            Rectangle curBounds = null;
            int curSize = -1;
            int curDist = Integer.MAX_VALUE;

            for (int i = 0; i < screens.length; i++)
            {
                boolean isMain = (screens[i] == mainScreen);

                GraphicsConfiguration config =
                    screens[i].getDefaultConfiguration();

                Rectangle configBounds = config.getBounds();
                if (configBounds.contains(x, y))
                {
                    int configSize = configBounds.width * configBounds.height;
                    // This is the squared distance of the screen's origin from 0,0. A screen at
                    // 1920,0 gives 3686400, so no square root is needed to compare.
                    int configDist =
                        configBounds.x * configBounds.x +
                        configBounds.y * configBounds.y;

                    // A later screen replaces the current pick if it is the main screen, has a
                    // larger area, or has the same area and lies closer to the origin. A larger
                    // screen found after the main one still wins.
                    if (
                        (result == null) ||
                        (isMain) ||
                        (configSize > curSize) ||
                        ((configSize == curSize) && (configDist < curDist))
                        )
                    {
                        result = config;
                        curSize = configSize;
                        curDist = configDist;
                    }
                }
            }
        }
        else
        {
            // On the remaining platforms the point is ignored and the configuration of the
            // component's window is used. A null component falls through to the default below.
            if (c != null)
            {
                Window win = null;

                if (c instanceof Window)
                {
                    win = (Window)c;
                }
                else
                {
                    win = SwingUtilities.windowForComponent(c);
                }

                if (win != null)
                {
                    result = win.getGraphicsConfiguration();
                }
            }
        }

        // With this fallback the method returns the default screen's configuration rather than
        // null when nothing else matched.
        if (result == null)
        {
            GraphicsEnvironment genv =
                GraphicsEnvironment.getLocalGraphicsEnvironment();

            result = genv.getDefaultScreenDevice().getDefaultConfiguration();
        }

        return result;
    }

    public static Rectangle getDesktopBounds()
    {
        return getDesktopBounds(null);
    }

    public static Rectangle getDesktopBounds(Insets insets)
    {
        Rectangle bounds = new Rectangle();
        getScreenBounds(bounds, insets);
        return bounds;
    }

    /**
     * Returns an array of Rectangles, each representing the bounds of a
     * graphic's device available to the current process.  The array will be
     * ordered such that the bounds of the main screen will appear at index 0,
     * and all other screens will appear at a subsequent index.
     * <p/>
     * <p> The method can be used as follows:</p>
     * <pre>
     *  Rectangle dt = getDesktopBounds();
     *  int xPos = dt.x + dt.width + 1;
     *  int yPos = dt.y + dt.height + 1;
     *  w.setLocation(xPos, yPos);
     * </pre>
     * <p/>
     * <p> or for multimonitor support:</p>
     * <pre>
     *  Rectangle[] dt = getScreenBounds(null);
     *  int xPos = dt[0].x + dt[0].width + 1;
     *  int yPos = dt[0].y + dt[0].height + 1;
     *  w.setLocation(xPos, yPos);
     * </pre>
     *
     * @param allScreens Rectangle to receive desktop bounds
     * @return screen bounds.
     */
    public static Rectangle[] getScreenBounds(Rectangle allScreens)
    {
        return getScreenBounds(allScreens, null);
    }

    /**
     * Returns an array of Rectangles, each representing the bounds of a
     * graphic's device available to the current process.  The array will be
     * ordered such that the bounds of the main screen will appear at index 0,
     * and all other screens will appear at a subsequent index.
     * <p/>
     * <p> The method can be used as follows:</p>
     * <p/>
     * <p>   Window w;
     * Rectangle dt = getDesktopBounds();
     * int xPos = dt.x + dt.width + 1;
     * int yPos = dt.y + dt.height + 1;
     * w.setLocation(xPos, yPos);</p>
     * <p/>
     * <p> or for multimonitor support:</p>
     * <p/>
     * <p>   Window w;
     * Rectangle[] dt = getScreenBounds(null);
     * int xPos = dt[0].x + dt[0].width + 1;
     * int yPos = dt[0].y + dt[0].height + 1;
     * w.setLocation(xPos, yPos);</p>
     *
     * @param allScreens Rectangle to receive desktop bounds
     * @param insets     insets desktop bounds
     * @return screen bounds.
     */
    public static Rectangle[] getScreenBounds(Rectangle allScreens, Insets insets)
    {
        Platform.checkJavaVersion("1.4+");

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        boolean mainFound = false;
        ArrayList screenBounds = new ArrayList();
        ArrayList screenInsets = null;
        Rectangle desktopBounds = null;

        if (insets != null)
        {
            screenInsets = new ArrayList();
        }

        // start with the main screen's bounds and add the remaining screens

        GraphicsEnvironment ge =
            GraphicsEnvironment.getLocalGraphicsEnvironment();

        GraphicsDevice mainScreen = ge.getDefaultScreenDevice();
        GraphicsDevice[] screens = ge.getScreenDevices();

        // for the insets calcs
        int top, left, bottom, right;
        int iTop, iLeft, iBottom, iRight;

        int tries;
        int maxTries = 3;


        for (int i = 0; i < screens.length; i++)
        {
            boolean isMain = (screens[i] == mainScreen);

            if (UtilDebug.SCREENS.show())
            {
                Debug.message(compatibilityClass == null
                              ? compatibilityClass = loadClass("com.dormelio.compatibility.Compatibility")
                              : compatibilityClass,
                              "getScreenBounds",
                              "Device: " + screens[i].getIDstring() +
                              (isMain ? " (Default) " : " ") +
                              screens[i].getClass().getName());
            }

            GraphicsConfiguration dftConfig =
                screens[i].getDefaultConfiguration();

            Rectangle configBounds = null;

            // getBounds may throw; call it a few times and, for the main
            // screen, fall back to the toolkit's screen size.

            for (tries = 0; tries < maxTries; tries++)
            {
                try
                {
                    configBounds = dftConfig.getBounds();
                }
                catch (Throwable t)
                {
                    if (UtilDebug.SCREENS.show())
                    {
                        Debug.message(compatibilityClass == null
                                      ? compatibilityClass = loadClass("com.dormelio.compatibility.Compatibility")
                                      : compatibilityClass,
                                      "getScreenBounds",
                                      ((tries == 0)
                                       ? ""
                                       : ("Retry #" + tries + " ")) +
                                      Debug.getStackTrace(t));
                    }

                    // Only the main screen falls back to the toolkit screen size, placed at 0,0. A
                    // non-main screen whose bounds never resolve is left out of the result.
                    if (isMain && (configBounds == null))
                    {
                        Dimension dim = toolkit.getScreenSize();
                        if (dim != null)
                        {
                            configBounds = new Rectangle(0, 0, dim.width, dim.height);
                        }
                    }
                }
            }

            Rectangle r = new Rectangle();

            if (configBounds != null)
            {
                r.setBounds(configBounds);
                if (UtilDebug.SCREENS.show())
                {
                    Debug.message(compatibilityClass == null
                                  ? compatibilityClass = loadClass("com.dormelio.compatibility.Compatibility")
                                  : compatibilityClass,
                                  "getScreenBounds",
                                  "  Config: " +
                                  r.x + "," + r.y + " " +
                                  r.width + "x" + r.height +
                                  ((dftConfig.getColorModel() != null)
                                   ? (" " +
                                      dftConfig.getColorModel().getPixelSize() +
                                      " bits/pixel " +
                                      dftConfig.getColorModel()) : ""));
                }

                // The outer bounds are the union of all screens. Example: 0,0,1920x1080 and
                // 1920,0,1280x1024 give 0,0,3200x1080.
                if (desktopBounds == null)
                {
                    desktopBounds = r;
                }
                else
                {
                    desktopBounds = desktopBounds.union(r);
                }

                Insets devInsets = null;
                if (screenInsets != null)
                {
                    devInsets = Platform.getScreenInsets(dftConfig);
                    if (devInsets == null)
                    {
                        devInsets = new Insets(0, 0, 0, 0);
                    }

                    if (UtilDebug.SCREENS.show())
                    {
                        Debug.message(compatibilityClass == null
                                      ? compatibilityClass = loadClass("com.dormelio.compatibility.Compatibility")
                                      : compatibilityClass,
                                      "getScreenBounds",
                                      "  Insets:  " + devInsets);
                    }
                }

                // The main screen is inserted at index 0, and the insets list is kept at the same
                // index so the two lists stay parallel.
                if ((!mainFound) && isMain)
                {
                    screenBounds.add(0, r);

                    if (screenInsets != null)
                    {
                        screenInsets.add(0, devInsets);
                    }

                    mainFound = true;
                }
                else
                {
                    screenBounds.add(r);

                    if (screenInsets != null)
                    {
                        screenInsets.add(devInsets);
                    }
                }
            }
        }

        // calculate insets if so requested
        if (insets != null)
        {
            // The insets are measured against the union of all screens. A side moves inward only
            // when some screen has a nonzero inset on it and its usable edge lies further in.
            // Example: union 0,0,3200x1080 and main 0,0,1920x1080 with a bottom inset of 40 give
            // sBottom 1040, so insets.bottom becomes 40.
            top = desktopBounds.y;
            left = desktopBounds.x;
            bottom = desktopBounds.y + desktopBounds.height;
            right = desktopBounds.x + desktopBounds.width;

            iTop = top;
            iLeft = left;
            iBottom = bottom;
            iRight = right;

            Iterator iBounds = screenBounds.iterator();
            Iterator iInsets = screenInsets.iterator();
            while (iBounds.hasNext() && iInsets.hasNext())
            {
                Rectangle bounds = (Rectangle)iBounds.next();
                Insets ins = (Insets)iInsets.next();
                if ((bounds != null) && (ins != null))
                {
                    int sTop = bounds.y + ins.top;
                    int sLeft = bounds.x + ins.left;
                    int sBottom = (bounds.y + bounds.height) - ins.bottom;
                    int sRight = (bounds.x + bounds.width) - ins.right;

                    if ((ins.top > 0) && (sTop > iTop))
                    {
                        iTop = sTop;
                    }

                    if ((ins.left > 0) && (sLeft > iLeft))
                    {
                        iLeft = sLeft;
                    }

                    if ((ins.bottom > 0) && (sBottom < iBottom))
                    {
                        iBottom = sBottom;
                    }

                    if ((ins.right > 0) && (sRight < iRight))
                    {
                        iRight = sRight;
                    }
                }
            }

            insets.top = iTop - top;
            insets.left = iLeft - left;
            insets.bottom = bottom - iBottom;
            insets.right = right - iRight;
        }

        // on the other platforms the desktop is the main screen only
        if (Platform.getPlatform() != 2 &&
            Platform.getPlatform() != 1)
        {
            // Here the outer bounds become the main screen only, and requested insets are taken
            // from that screen. With no usable screens they become an empty
            // rectangle.
            if (screenBounds.size() > 0)
            {
                desktopBounds = new Rectangle((Rectangle)screenBounds.get(0));
                if (insets != null)
                {
                    Insets mainIns = (Insets)screenInsets.get(0);
                    insets.set(mainIns.top, mainIns.left, mainIns.bottom, mainIns.right);
                }
            }
            else
            {
                desktopBounds = new Rectangle(0, 0, 0, 0);
            }

        }

        if (UtilDebug.SCREENS.show())
        {
            Debug.message(compatibilityClass == null
                          ? compatibilityClass = loadClass("com.dormelio.compatibility.Compatibility")
                          : compatibilityClass,
                          "getScreenBounds",
                          "Outer bounds: " +
                          desktopBounds + " Insets: " + insets);
        }

        if (allScreens != null)
        {
            allScreens.setBounds(desktopBounds);
        }

        // Index 0 holds the main screen only if its bounds were obtained. The array is empty when
        // no screen yielded bounds.
        return (Rectangle[])screenBounds.toArray(new Rectangle[screenBounds.size()]);
    }

    /**
     * Returns the insets of the main screen as determined by
     * Platform.getScreenInsets.
     *
     * @return insets of the main screen or null
     */
    public static Insets getMainScreenInsets()
    {
        Insets result = null;

        GraphicsEnvironment genv =
            GraphicsEnvironment.getLocalGraphicsEnvironment();

        GraphicsConfiguration gc =
            genv.getDefaultScreenDevice().getDefaultConfiguration();

        result = Platform.getScreenInsets(gc);

        if (UtilDebug.SCREENS.show())
        {
            Debug.message(compatibilityClass == null
                          ? compatibilityClass = loadClass("com.dormelio.compatibility.Compatibility")
                          : compatibilityClass,
                          "getMainScreenInsets",
                          "insets=" + result);
        }

        return result;
    }

    /**
     * Introduce a sync delay allowing the state achieved due to programmatic
     * changes in the application to catch up.
     *
     * @param ms sync delay in milliseconds
     */
    public static void delay(int ms)
    {
        Robot bot = null;

        try
        {
            // A new Robot is created on each call. Its AWTException is rethrown unchecked with the
            // message only.
            bot = new Robot();
        }
        catch (AWTException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }

        // Robot.delay rejects values outside 0 to 60000 ms with IllegalArgumentException.
        bot.delay(ms);
    }

    /**
     * Wait until idle.
     */
    public static void waitForIdle()
    {
        Robot bot = null;

        try
        {
            bot = new Robot();
        }
        catch (AWTException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }

        // Robot.waitForIdle throws IllegalThreadStateException if called on the event dispatch
        // thread.
        bot.waitForIdle();
    }

    /**
     * Replacement for GraphicsEnvironment.getAvailableFontFamilyNames() which
     * does not include internal names when returning font list.
     *
     * @return a String array of all available font family names in this GraphicsEnvironment
     */
    public static String[] getFontFamilyNames()
    {
        // An empty ignore list leaves only the "." prefix filter.
        return getFontFamilyNames(new String[0]);
    }

    /**
     * Replacement for GraphicsEnvironment.getAvailableFontFamilyNames() which
     * does not include internal names when returning font list.
     *
     * @param ignoring String array of font names to exclude from the
     *                 returned list, for example dialog, dialoginput,
     *                 monospaced, sansserif, serif.
     * @return a String array of all available font family names in this GraphicsEnvironment
     *         minus the internal names and the supplied ignored names
     */
    public static String[] getFontFamilyNames(String[] ignoring)
    {
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        HashMap map = new HashMap(fonts.length);

        font_loop:
        for (int ix = 0; ix < fonts.length; ix++)
        {
            String family = fonts[ix].getFamily();
            String name = fonts[ix].getName();

            // Fonts whose names start with "." are always excluded.
            if (name.startsWith("."))
            {
                continue;
            }

            // filter out the supplied duds
            for (int jx = 0; jx < ignoring.length; jx++)
            {
                // Names and families are compared without case. The prefix test lowercases only
                // the ignored entry, so "dialog" excludes "dialog.bold" but not "Dialog.bold".
                if (
                    name.equalsIgnoreCase(ignoring[jx]) ||
                    family.equalsIgnoreCase(ignoring[jx]) ||
                    name.startsWith(ignoring[jx].toLowerCase() + ".")
                    )
                {
                    continue font_loop;
                }
            }

            // The map is keyed by family, so the result holds each family name once, in HashMap
            // order. A font is also skipped when its name is already used as a family key.
            if (!(map.containsKey(family) || map.containsKey(name)))
            {
                map.put(family, family);
            }
        }

        String[] result = new String[map.size()];
        result = (String[])map.values().toArray(result);

        return result;
    }

    /**
     * Wrapper for GraphicsEnvironment.getAvailableFontFamilyNames().
     *
     * @return a String array of all available font family names
     */
    public static String[] getAllFontNames()
    {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    /** @see java.net.URLDecoder#decode(String, String) */
    public static String decodeURLPath(String path, String encoding)
        throws UnsupportedEncodingException
    {
        // URLDecoder also turns '+' into a space, which matters for path segments that contain a
        // literal plus.
        return URLDecoder.decode(path, encoding);
    }

    /**
     * ClassNotFoundException is turned into an Error so this can be used inside expressions. In
     * the static block the error is caught as a Throwable.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * This is the undo returned by hideWindow. The constructor snapshots the visibility, bounds
     * and frame state at the moment of hiding.
     */
    protected static class WindowState implements Runnable
    {
        Window win = null;
        boolean wasVisible = false;
        boolean isIconified = false;
        boolean isMoved = false;
        int origState = Compatibility.FRAME_NORMAL_STATE;
        Rectangle origBounds = null;

        WindowState(Window w)
        {
            win = w;
            wasVisible = w.isVisible();
            origBounds = new Rectangle(w.getBounds());

            if (w instanceof Frame)
            {
                origState = Compatibility.getFrameState((Frame)w);
            }
        }

        public void run()
        {
            if (win == null)
            {
                return;
            }

            // Bounds are restored only if hideWindow got as far as moving the window. There is a
            // 150 ms wait for the window manager.
            if (isMoved)
            {
                if (origBounds != null)
                {
                    win.setBounds(origBounds);
                    try
                    {
                        // give manager time to react
                        Thread.sleep(150);
                    }
                    catch (InterruptedException ex) { }
                }
            }

            // Only frames are re-shown and have their state reapplied. The reapply is subject to
            // the echo rule in setFrameState.
            if (win instanceof Frame)
            {
                if (wasVisible)
                {
                    win.show();
                }

                Compatibility.setFrameState((Frame)win, origState);

                try
                {
                    // give manager time to react
                    Thread.sleep(50);
                }
                catch (InterruptedException iex)
                {
                }
            }
        }

        public String toString()
        {
            if (win == null)
            {
                return super.toString() + ",win=null";
            }

            StringBuffer result = new StringBuffer(256);
            result.append(super.toString());

            String title = null;
            if (win instanceof Frame)
            {
                title = ((Frame)win).getTitle();
            }
            else
            {
                if (win instanceof Dialog)
                {
                    title = ((Dialog)win).getTitle();
                }
            }

            // The label falls back from the title to the component name, then to "N/A".
            if ((title == null) || (title.equals("")))
            {
                title = win.getName();
            }

            if ((title == null) || (title.equals("")))
            {
                title = "N/A";
            }

            result.append(",win=[title=" + title +
                          ",bounds=" + win.getBounds() +
                          (win.isShowing() ? ",showing" : ",hidden") +
                          "]");

            if (isIconified)
            {
                result.append(",iconified,state=" + origState);
            }

            if (isMoved)
            {
                result.append(",moved,orig=" + origBounds);
            }

            return result.toString();
        }
    }
}
