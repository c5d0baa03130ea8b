/*
 * Runs a dialog that shows a desktop snapshot behind four buttons (snap, cancel, refresh, delayed
 * snap) and lets the user move or corner-resize it to pick a screen rectangle. Opening the window
 * starts a RefreshThread, which refreshes the WbImagePanel snapshot and then calls back into
 * updateDisplay and, when asked, doSnap. Snap, cancel and window close set the cancelled and done
 * flags, and showModal or grabDesktop hand back the shared selectRect. setButtonLocation keeps the
 * buttons centred on the part of the panel that is on screen, and WbImagePanel tints the area
 * beyond the wbWidth by wbHeight limits.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.compatibility.Geometry;
import com.dormelio.gui.Mnemonic;
import com.dormelio.java2d.J2DGraphics;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SelectFrame.java<BR>
 *
 * The graphic for the On-Screen Selection Boxes.
 */
public class SelectFrame
    extends CDialog
{
    static final boolean IS_MAC_OS_9 =
        Platform.getOS() == 201;

    /**
     * Undecorated windows as used below are not supported on all versions of
     * Java.  This determines if undecorated windows are available.
     */
    private static final boolean HAS_UNDECORATED = Platform.checkJVMVersion("1.4.1+");

    /**
     * Dragging of the window is disallowed on Linux with Java 1.5+ unless the
     * JVM matches the version pattern given by the
     * "elive.appSnap.dragFixJVM.linux" property.  Users can override this
     * via the "elive.appSnap.allowDrag" property.
     */
    private static final boolean DRAG_BUG =
        Platform.getOS() == 211
            && Platform.checkJVMVersion("1.5+")
            && !Platform.checkJVMVersion(System.getProperty("elive.appSnap.dragFixJVM.linux", "1.4*"));

    /**
     * Read once at class load. Boolean.getBoolean is true only when the property equals "true",
     * ignoring case. In initComponents it overrides DRAG_BUG.
     */
    private static final boolean ALLOW_DRAG =
        Boolean.getBoolean("elive.appSnap.allowDrag");

    /**
     * Starting count of the delayed-snap countdown. The timer fires every 1000 ms, so capture
     * comes after ten ticks.
     */
    private static final int DELAY_TIME = 10; // seconds

    //Minimum size of selection in pixels
    private static final int MINIMUM_WIDTH = 64;
    /**
     * Enforced by DragListener.doDrag for all four corner resizes.
     */
    private static final int MINIMUM_HEIGHT = 64;

    /**
     * Alpha handed to CompatibleColor.makeColor for the button backgrounds when the look-and-feel
     * code is 501.
     */
    private static final int BUTTON_ALPHA = 165;

    /**
     * Squared radius of the corner hot spots. A press within 9 pixels of a content-pane corner (9
     * squared is 81) starts a resize instead of a move.
     */
    private static final int RESIZE_DISTANCE_SQ = 81;

    /**
     * Drag modes also index POINT_CURSOR and DRAG_CURSOR, so they must stay 0 to 5 in this order.
     */
    private static final int DRAG_MODE_NONE = 0;
    private static final int DRAG_MODE_MOVE = 1;
    private static final int DRAG_MODE_RESIZE_TL = 2;
    private static final int DRAG_MODE_RESIZE_TR = 3;
    private static final int DRAG_MODE_RESIZE_BL = 4;
    private static final int DRAG_MODE_RESIZE_BR = 5;

    /**
     * Hover cursors, indexed by drag mode. They differ from DRAG_CURSOR only in showing a hand,
     * not a move cursor, for DRAG_MODE_MOVE.
     */
    private static final int[] POINT_CURSOR = new int[]
    {
        Cursor.DEFAULT_CURSOR,
        Cursor.HAND_CURSOR,
        Cursor.NW_RESIZE_CURSOR,
        Cursor.NE_RESIZE_CURSOR,
        Cursor.SW_RESIZE_CURSOR,
        Cursor.SE_RESIZE_CURSOR,
    };
    private static final int[] DRAG_CURSOR = new int[]
    {
        Cursor.DEFAULT_CURSOR,
        Cursor.MOVE_CURSOR,
        Cursor.NW_RESIZE_CURSOR,
        Cursor.NE_RESIZE_CURSOR,
        Cursor.SW_RESIZE_CURSOR,
        Cursor.SE_RESIZE_CURSOR,
    };

    /** Number of pixels to use as a safety margin. */
    private static final int DRAG_BOUNDS_TOLERANCE =
        ((Platform.getPlatform() == 3) &&
        Platform.checkJREVersion("1.5+")) ? 16 : 64;

    /** Base amount to move for a keystroke movement of elements. */
    private static final int BASE_KEY_MOTION = 1;
    /** Large amount to move for a keystroke movement of elements. */
    private static final int LARGE_KEY_MOTION = 16;

    private I18n i18n = new I18n(this);

    private JPanel mainPanel = new JPanel(new BorderLayout());
    /**
     * Package-visible because RefreshThread calls its refresh method directly.
     */
    WbImagePanel imgPanel = new WbImagePanel(this);

    //Our Buttons
    JButton snap = new JButton();
    private JButton cancel = new JButton();
    private JButton refresh = new JButton();
    private JButton delaySnap = new JButton();

    //Our Values
    private boolean done = false;
    /**
     * Set by doCancel, doClosed and doSnap, and reported by isCancelled.
     */
    private boolean cancelled = false;
    /**
     * Set only by grabDesktop. When true, the refresh started as the window opens ends in doSnap.
     */
    private boolean fullScreenHack = false;
    /**
     * One shared instance, updated in place. showModal, grabDesktop and getSelectRect all return
     * this same object.
     */
    private Rectangle selectRect = new Rectangle();

    //Variables to draw the red zone
    private int wbHeight = 0;
    /**
     * WbImagePanel tints everything beyond wbWidth by wbHeight. Both stay 0 until setWbBounds is
     * called, so by default any non-empty panel is tinted completely.
     */
    private int wbWidth = 0;

    //Dragging variables
    private int dragMode = DRAG_MODE_NONE;
    /**
     * Red at alpha 30, used by WbImagePanel for the out-of-bounds tint.
     */
    private Color outSizedColor = CompatibleColor.makeColor(Color.red, 30);

    /**
     * Created only on OS code 202 with Java 1.4 or later. When present, updateDisplay(false)
     * defers repositioning through it.
     */
    private LightweightTimer btnTimer = null;
    /**
     * Non-null only while a delayed-snap countdown runs. doEscape and doDelayedSnap test it to
     * stop the countdown instead of acting.
     */
    private LightweightTimer countdown = null;

    /**
     * Returns a flag indicating whether or not the appSnap frame is available.
     *
     * @return  flag indicating whether or not the appSnap frame is available.
     */
    public static boolean isAvailable()
    {
        return SeeThruPane.isAvailable();
    }

    /**
     * Constructs an instance.
     *
     * @param  parent    The parent frame.
     */
    public SelectFrame(Frame parent)
    {
        super(parent, true);
        if ((Platform.getOS() == 202) &&
            Platform.checkJavaVersion("1.4+"))
        {
            // The timer repeats the synchronous branch of updateDisplay: reposition the buttons,
            // then repaint the panel. updateDisplay schedules it 150 ms ahead.
            btnTimer = new LightweightTimer((byte) 2,
                new Runnable() {
                    public void run() {
                        setButtonLocation();
                        imgPanel.repaint();
                    }
                });
        }
        initComponents();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public Rectangle showModal()
    {
        // Flags are reset on each call, so a reused dialog does not report the previous outcome.
        done = false;
        cancelled = false;
        fullScreenHack = false;

        pack();
        setVisible(true);
        // Once setVisible has returned, the pending button timer is stopped and the dialog is
        // hidden if still shown. selectRect holds the area computed by the last snap and is left
        // unchanged on cancel.
        if (btnTimer != null)
            btnTimer.cancel();
        if (isVisible())
            setVisible(false);

        return selectRect;
    }

    public Rectangle grabDesktop()
    {
        done = false;
        cancelled = false;
        // With this flag set, doOpened's refresh passes snapWhenDone as true. After setVisible
        // returns, selectRect is overwritten with the full snapshot bounds.
        fullScreenHack = true;

        setVisible(true);
        selectRect.setBounds(imgPanel.getSnapshot().getBounds());

        return selectRect;
    }

    public void setFrameLocation(int x, int y)
    {
        // Keeps selectRect's origin in step with the dialog.
        super.setLocation(x, y);
        selectRect.setLocation(x,y);
    }

    public void setFrameSize(int w, int h)
    {
        // Sets the panel's preferred size, which takes effect at the next pack, for example in
        // showModal.
        imgPanel.setPreferredSize(new Dimension(w, h));
        selectRect.setSize(w, h);
    }

    public void setWbBounds(int w, int h)
    {
        // Only stores the limits. No repaint is requested, so the tint changes at the next paint.
        wbWidth = w;
        wbHeight = h;
    }

    public Rectangle getSelectRect()
    {
        return selectRect;
    }

    public Image getSelectedImage()
    {
        // Crops the snapshot to selectRect. For snapshot 0,0,1000x800 and selectRect
        // 900,700,200x200, the clip is 900,700,100x100. That clip is drawn at offset 0,0 onto a
        // 200x200 black image, leaving the part off the snapshot black.
        Rectangle clip =
            imgPanel.getSnapshot().getBounds().intersection(selectRect);
        // No overlap with the snapshot gives null, not an empty image.
        if (clip.isEmpty())
            return null;

        Image img = imgPanel.getImage(clip);
        // When selectRect lies wholly inside the snapshot, the cropped image is returned with no
        // black padding.
        if (clip.equals(selectRect))
            return img;

        Image result = createImage(selectRect.width, selectRect.height);
        Graphics g = result.getGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, selectRect.width, selectRect.height);
        g.drawImage(img, clip.x - selectRect.x, clip.y - selectRect.y, null);
        g.dispose();
        return result;
    }

    public void dispose()
    {
        // Any failure while releasing the snapshot is swallowed, so super.dispose still runs.
        try {
            disposeImage();
        } catch (Throwable t) {
            // Do nothing.
        }
        super.dispose();
    }

    public void disposeImage()
    {
        imgPanel.clearSnapshot();
    }

    //This method is called from within the constructor to
    //initialize the form.
    private void initComponents()
    {
        //Translations
        setTitle(i18n.getString("SelectFrame.Select_Area"));

        // If this JVM doesn't have an undecorated bug, then drag destination
        // should implement a drag listener that can move the window around.
        DragListener dragster = null;
        // Undecorated mode and the drag listener are used only when the JVM supports them and
        // either DRAG_BUG is false or ALLOW_DRAG is set. If setUndecorated throws, no drag
        // listener is installed.
        if (HAS_UNDECORATED && (!DRAG_BUG || ALLOW_DRAG))
        {
            try
            {
                setUndecorated(true);
                dragster = new DragListener();
            }
            catch (Throwable t)
            {
                dragster = null;
            }
        }

        //Translated Buttons with Mnemonics
        Mnemonic.setTextAndMnemonic(snap, i18n.getString("SelectFrame.Snap"));
        Mnemonic.setTextAndMnemonic(cancel, i18n.getString("SelectFrame.Cancel"));
        Mnemonic.setTextAndMnemonic(refresh, i18n.getString("SelectFrame.Refresh"));
        Mnemonic.setTextAndMnemonic(delaySnap, i18n.getString("SelectFrame.DelayedSnap"));

        //Making all of the buttons the same size - largest size chosen
        Dimension ps1 = snap.getPreferredSize();
        Dimension ps2 = cancel.getPreferredSize();
        Dimension ps3 = refresh.getPreferredSize();
        Dimension ps4 = delaySnap.getPreferredSize();
        // Every button gets the widest preferred width and the snap button's height. setSize is
        // needed because imgPanel uses a null layout, so no layout manager applies preferred
        // sizes.
        Dimension buttonSize =
            new Dimension(Math.max(ps1.width,
                                   Math.max(ps2.width,
                                            Math.max(ps3.width, ps4.width))),
                          ps1.height);

        // Look-and-feel code 501 gets translucent backgrounds; any other code gets non-opaque
        // buttons instead.
        boolean useTransButtons = (Platform.getLAF() == 501);
        Color transBkg = CompatibleColor.makeColor(snap.getBackground(), BUTTON_ALPHA);

        //SnapButton
        snap.setToolTipText(i18n.getString("SelectFrame.SnapTip"));
        snap.setSize(buttonSize);
        if (useTransButtons)
            snap.setBackground(transBkg);
        else
            snap.setOpaque(false);
        snap.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSnap();
            }
        });
        // Repaints the whole panel once the button is neither pressed nor armed, redrawing the
        // snapshot behind the button. The other three buttons use the same listener.
        snap.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ButtonModel model = snap.getModel();
                if (!model.isPressed() && !model.isArmed())
                    imgPanel.repaint();
            }
        });

        //CancelButton
        cancel.setToolTipText(i18n.getString("SelectFrame.CancelTip"));
        cancel.setSize(buttonSize);
        if (useTransButtons)
            cancel.setBackground(transBkg);
        else
            cancel.setOpaque(false);
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        cancel.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ButtonModel model = cancel.getModel();
                if (!model.isPressed() && !model.isArmed())
                    imgPanel.repaint();
            }
        });

        //RefreshButton
        refresh.setToolTipText(i18n.getString("SelectFrame.RefreshTip"));
        refresh.setSize(buttonSize);
        if (useTransButtons)
            refresh.setBackground(transBkg);
        else
            refresh.setOpaque(false);
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button refreshes only while the dialog is visible. The refresher keyboard
                // action below calls doRefresh without this check.
                if (isVisible())
                    doRefresh("AppSnap Refresh");
            }
        });
        refresh.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ButtonModel model = refresh.getModel();
                if (!model.isPressed() && !model.isArmed())
                    imgPanel.repaint();
            }
        });

        //DelayedSnapButton
        delaySnap.setToolTipText(i18n.getString("SelectFrame.DelayedSnapTip"));
        delaySnap.setSize(buttonSize);
        if (useTransButtons)
            delaySnap.setBackground(transBkg);
        else
            delaySnap.setOpaque(false);
        delaySnap.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doDelayedSnap();
            }
        });
        delaySnap.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ButtonModel model = delaySnap.getModel();
                if (!model.isPressed() && !model.isArmed())
                    imgPanel.repaint();
            }
        });

        //Window close listener
        addWindowListener(new WindowAdapter() {
            // Opening starts the first capture. Closing releases the snapshot and marks the dialog
            // cancelled.
            public void windowOpened(WindowEvent e) {
                doOpened();
            }
            public void windowClosed(WindowEvent e) {
                doClosed();
            }
        });
        // Every move or resize repositions the buttons synchronously, because immediate is true.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                updateDisplay(true);
            }
            public void componentMoved(ComponentEvent e) {
                updateDisplay(true);
            }
        });

        // Establish default cursor settings, then add mouse actions to
        // support dragging.
        dragMode = DRAG_MODE_NONE;
        // Sets the hover cursor before any mouse listener is attached.
        updateCursor(dragMode, false);
        if (dragster != null)
        {
            getContentPane().addMouseListener(dragster);
            getContentPane().addMouseMotionListener(dragster);
        }
        // Keyboard movement of window elements.
        KeyListener keyMover = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Arrow keys nudge the focused button inside the null-layout panel, by 1 pixel or
                // by 16 with Shift; other keys return early. The nudge lasts until
                // setButtonLocation runs again.
                int amt = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0 ?
                    LARGE_KEY_MOTION : BASE_KEY_MOTION;
                if (!(e.getSource() instanceof JComponent))
                    return;
                JComponent cmp = (JComponent)e.getSource();
                Point loc = cmp.getLocation();
                switch (e.getKeyCode())
                {
                    case KeyEvent.VK_LEFT:
                        loc.x -= amt;
                        break;
                    case KeyEvent.VK_RIGHT:
                        loc.x += amt;
                        break;
                    case KeyEvent.VK_UP:
                        loc.y -= amt;
                        break;
                    case KeyEvent.VK_DOWN:
                        loc.y += amt;
                        break;
                    default:
                        return;
                }
                cmp.setLocation(loc);
                imgPanel.repaint();
            }
        };
        snap.addKeyListener(keyMover);
        cancel.addKeyListener(keyMover);
        refresh.addKeyListener(keyMover);
        delaySnap.addKeyListener(keyMover);

        //Key Listeners
        ActionListener escaper = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                doEscape();
            }
        };
        // Escape anywhere in the window goes to doEscape, which stops a running countdown first.
        imgPanel.registerKeyboardAction
            (escaper, "escape",
             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
             JComponent.WHEN_IN_FOCUSED_WINDOW);

        ActionListener snapper = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                doSnap();
            }
        };
        // Enter snaps whichever component has focus, because the binding uses
        // WHEN_IN_FOCUSED_WINDOW.
        snap.registerKeyboardAction
            (snapper, "snap",
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        bindAlternateModifiers(snap, snapper, "snap");

        ActionListener canceller = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                doCancel();
            }
        };
        // Bound to the Cancel key code, not Escape, which imgPanel already handles.
        cancel.registerKeyboardAction
            (canceller, "cancel",
             KeyStroke.getKeyStroke(KeyEvent.VK_CANCEL, 0, false),
             JComponent.WHEN_IN_FOCUSED_WINDOW);
        bindAlternateModifiers(cancel, canceller, "cancel");

        ActionListener refresher = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                doRefresh("AppSnap Refresh");
            }
        };
        // Refresh and delayed snap have no plain key of their own, only their mnemonic bindings.
        bindAlternateModifiers(refresh, refresher, "refresh");

        ActionListener delayedSnapper = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                doDelayedSnap();
            }
        };
        bindAlternateModifiers(delaySnap, delayedSnapper, "delayedSnap");

        //Adding the Components to the Frame
        imgPanel.setLayout(null);
        imgPanel.add(snap);
        imgPanel.add(cancel);
        imgPanel.add(refresh);
        imgPanel.add(delaySnap);

        mainPanel.setBorder(new LineBorder(Color.black, 2));
        mainPanel.add(imgPanel, BorderLayout.CENTER);
        getContentPane().add(mainPanel);

        imgPanel.register();
    }

    private void bindAlternateModifiers(AbstractButton btn, ActionListener action, String cmd)
    {
        // A translated label with no mnemonic leaves the button without any of these bindings.
        int mnemonicKey = btn.getMnemonic();
        if (mnemonicKey == KeyEvent.VK_UNDEFINED)
            return;

        // The same action and command are bound to the mnemonic key alone and with Shift, Ctrl or
        // Meta, all window-wide.
        btn.registerKeyboardAction
            (action, cmd,
             KeyStroke.getKeyStroke(mnemonicKey, 0, false),
             JComponent.WHEN_IN_FOCUSED_WINDOW);
        // alternate modifiers should work as well: Shift, Ctrl and Meta
        btn.registerKeyboardAction
            (action, cmd,
             KeyStroke.getKeyStroke(mnemonicKey, KeyEvent.SHIFT_MASK, false),
             JComponent.WHEN_IN_FOCUSED_WINDOW);
        btn.registerKeyboardAction
            (action, cmd,
             KeyStroke.getKeyStroke(mnemonicKey, KeyEvent.CTRL_MASK, false),
             JComponent.WHEN_IN_FOCUSED_WINDOW);
        btn.registerKeyboardAction
            (action, cmd,
             KeyStroke.getKeyStroke(mnemonicKey, KeyEvent.META_MASK, false),
             JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    final void updateDisplay(boolean immediate)
    {
        // With the timer present and immediate false, the update is deferred 150 ms. Otherwise the
        // buttons are placed and the panel repainted on the Swing thread, and this call waits for
        // it; an interrupt is ignored.
        if (btnTimer != null && !immediate)
            btnTimer.scheduleIn(150L);
        else
        {
            try
            {
                Debug.swingInvokeAndWait(new Runnable() {
                    public void run() {
                        setButtonLocation();
                        imgPanel.repaint();
                    }
                });
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    private int getDragMode(int x, int y)
    {
        Dimension dim = getContentPane().getSize();
        int mode = DRAG_MODE_NONE;

        // Corners are tested in the order top-left, top-right, bottom-left, bottom-right, and the
        // first within range wins. Every other point, even one outside the pane, means move. In a
        // 400x300 pane, (395,5) is 16+25=41 from (399,0), so it resizes top-right.
        if (distanceSq(x, y, 0, 0) <= RESIZE_DISTANCE_SQ)
            mode = DRAG_MODE_RESIZE_TL;
        else if (distanceSq(x, y, dim.width - 1, 0) <= RESIZE_DISTANCE_SQ)
            mode = DRAG_MODE_RESIZE_TR;
        else if (distanceSq(x, y, 0, dim.height - 1) <= RESIZE_DISTANCE_SQ)
            mode = DRAG_MODE_RESIZE_BL;
        else if (distanceSq(x, y, dim.width - 1, dim.height - 1) <= RESIZE_DISTANCE_SQ)
            mode = DRAG_MODE_RESIZE_BR;
        else
            mode = DRAG_MODE_MOVE;

        return mode;
    }

    /**
     * Updates the cursor of the window according to the drag mode and whether
     * or not we are dragging.
     *
     * @param   mode    drag mode.
     * @param   isDrag  whether or not we are currently dragging.
     */
    private void updateCursor(int mode, boolean isDrag)
    {
        int[] cursorList = isDrag ? DRAG_CURSOR : POINT_CURSOR;
        Cursor curs = null;
        // A mode outside the table falls back to the default cursor. The cursor is set on
        // imgPanel, not on the dialog.
        if (cursorList != null && mode >= 0 && mode < cursorList.length)
        {
            curs = Cursor.getPredefinedCursor(cursorList[mode]);
        }
        if (curs == null)
        {
            curs = Cursor.getDefaultCursor();
        }
        imgPanel.setCursor(curs);
    }

    final void doOpened()
    {
        // When grabDesktop has set fullScreenHack, this refresh ends in a snap.
        doRefresh("AppSnap Initial Capture");
    }

    final void doClosed()
    {
        // Unlike doCancel, no setVisible call, since the window has already closed.
        disposeImage();

        cancelled = true;
        done = true;
    }

    private void doCancel()
    {
        // The snapshot is released before hiding, and selectRect is left as it was.
        disposeImage();

        cancelled = true;
        setVisible(false);
        done = true;
    }

    public void doEscape()
    {
        // A running countdown takes priority. The first Escape stops it and re-enables the
        // buttons, and only a second Escape cancels the dialog.
        LightweightTimer ctimer = countdown;
        if (ctimer != null)
        {
            cancelDelayedSnap(ctimer);
            return;
        }

        doCancel();
    }

    final void doSnap()
    {
        // Must run before hiding, because computeSelectRect returns early once the dialog is no
        // longer showing.
        computeSelectRect();

        cancelled = false;
        setVisible(false);
        done = true;
    }

    private void doDelayedSnap()
    {
        // Acts as a toggle: pressing it during a countdown stops the countdown.
        LightweightTimer ctimer = countdown;
        if (ctimer != null)
        {
            cancelDelayedSnap(ctimer);
            return;
        }

        // Freeze all other actions til countdown is done.
        snap.setEnabled(false);
        cancel.setEnabled(false);
        refresh.setEnabled(false);

        String s = null;
        try
        {
            s = i18n.getString("SelectFrame.Delay10");
        }
        catch (Throwable t)
        {
            // When the translation is missing, the label falls back to the bare number, such as
            // 10.
            s = Integer.toString(DELAY_TIME);
        }
        delaySnap.setText(s);
        delaySnap.requestFocus();

        Runnable timerAction = new Runnable() {
            // The count lives in this Runnable, so each countdown starts at DELAY_TIME. The first
            // tick shows 9, and the tenth tick reaches 0.
            private int count = DELAY_TIME;
            public void run()
            {
                count--;

                String s = null;
                try
                {
                    s = i18n.getString("SelectFrame.Delay" + count);
                }
                catch (Throwable t)
                {
                    s = Integer.toString(count);
                }
                delaySnap.setText(s);
                imgPanel.repaint();

                // At zero the countdown field is cleared and the timer stopped. The selection is
                // computed while the dialog still shows, then a refresh thread takes a new
                // snapshot and calls doSnap. The disabled buttons are not re-enabled here.
                if (count <= 0)
                {
                    LightweightTimer ctimer = countdown;
                    countdown = null;
                    if (ctimer != null)
                    {
                        ctimer.cancel();
                        computeSelectRect();
                        doRefresh("AppSnap Delayed Capture", true, false);
                    }
                }
            }
        };
        countdown = new LightweightTimer((byte) 2, timerAction);
        countdown.scheduleEvery(1000L);
    }

    private void cancelDelayedSnap(LightweightTimer ctimer)
    {
        // Clearing countdown first means doEscape and doDelayedSnap see no countdown afterwards.
        countdown = null;
        ctimer.cancel();
        // Restores the original label together with its mnemonic and re-enables the three frozen
        // buttons.
        Mnemonic.setTextAndMnemonic(delaySnap, i18n.getString("SelectFrame.DelayedSnap"));
        snap.setEnabled(true);
        cancel.setEnabled(true);
        refresh.setEnabled(true);
        imgPanel.repaint();
    }

    private void doRefresh(String threadName)
    {
        // fullScreenHack becomes snapWhenDone, and the display is always updated after the
        // refresh.
        doRefresh(threadName, fullScreenHack, true);
    }

    private void doRefresh(String threadName,
                           final boolean snapWhenDone,
                           final boolean updateWhenDone)
    {
        Thread t = new RefreshThread(this, threadName, updateWhenDone, snapWhenDone);
        // A daemon thread, so a pending refresh does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    private void computeSelectRect()
    {
        if (!isShowing())
            return;

        getLocationOnScreen();
        // selectRect takes the panel's display bounds. It is only updated while the dialog is
        // showing.
        selectRect.setBounds(imgPanel.getDisplayBounds());
    }

    private void setButtonLocation()
    {
        // Places the four buttons around the centre of the part of the panel that is visible on
        // the desktop. With several screens it first narrows that area to the screen holding most
        // of the panel.
        if (!isVisible())
            return;

        Rectangle desktopArea = new Rectangle();
        // desktopArea is filled with the union of all screens, and the array holds each screen's
        // bounds.
        Rectangle[] screens = Compatibility.getScreenBounds(desktopArea);

        // On the Mac the screen bounds include the main menu bar.  Exclude it.
        if (Platform.getPlatform() == 2 && screens.length > 0)
        {
            // On platform code 2, the first screen loses a 22-pixel strip at the top, and the
            // desktop union is rebuilt from the adjusted screens.
            int mbarHeight = 22;

            // The first screen's rectangle is copied before it is changed, so the rectangle
            // returned by Compatibility is left untouched.
            screens[0] = new Rectangle(screens[0]);
            screens[0].y += mbarHeight;
            screens[0].height -= mbarHeight;
            desktopArea.setBounds(screens[0]);
            for (int ix=1; ix<screens.length; ix++)
            {
                desktopArea.add(screens[ix]);
            }
        }

        Point scrnLoc = imgPanel.getScreenLocation();
        Rectangle panelRect = new Rectangle(scrnLoc, imgPanel.getSize());
        // Centre of the panel in screen coordinates, used only to find the screen that holds it.
        Point p = new Point(panelRect.x + panelRect.width / 2,
                            panelRect.y + panelRect.height / 2);

        Rectangle clipRect = new Rectangle(desktopArea);
        if (screens.length > 1)
        {
            int midScreen = -1;
            int hitScreen = -1;
            int hitArea = 0;
            // A screen counts as large enough when its overlap with the panel holds one button
            // height plus 2 and half of the snap and cancel widths plus 5.
            int minHeight = snap.getSize().height + 2;
            int minWidth = (snap.getSize().width + cancel.getSize().width)/ 2 + 5;
            boolean isMin = false;

            for (int ix=0; ix<screens.length; ix++)
            {
                if (screens[ix].contains(p))
                    midScreen = ix;
                Rectangle isect = screens[ix].intersection(panelRect);
                int area = isect.width * isect.height;
                // A screen with more overlap wins. So does the first screen that reaches the
                // minimum size after smaller ones; once a winner meets the minimum, only a larger
                // area replaces it.
                if (area > hitArea ||
                    !isMin && isect.width >= minWidth && isect.height >= minHeight)
                {
                    hitScreen = ix;
                    hitArea = area;
                    isMin = isect.width >= minWidth && isect.height >= minHeight;
                }
            }
            if (hitScreen >= 0)
            {
                Rectangle scrn = screens[hitScreen];
                Rectangle isect = scrn.intersection(panelRect);
                int midx = isect.x + isect.width / 2;
                int midy = isect.y + isect.height / 2;

                // Each flag marks a side where the panel runs past the chosen screen.
                boolean offLeft = panelRect.x < scrn.x;
                boolean offRight = panelRect.x + panelRect.width > scrn.x + scrn.width;
                boolean offTop = panelRect.y < scrn.y;
                boolean offBottom = panelRect.y + panelRect.height > scrn.y + scrn.height;
                // A side stays clipped unless another screen touching the panel lies beyond it and
                // spans the overlap's midpoint with a margin of minHeight or minWidth.
                for (int ix=0; ix<screens.length; ix++)
                {
                    if (ix == hitScreen || !screens[ix].intersects(panelRect))
                        continue;

                    // If there's a screen to the left, and that screen encompasses at
                    // least half the height of the screen, drop the left clipping bound.
                    if (offLeft &&
                        screens[ix].x + screens[ix].width >= scrn.x &&
                        midy - minHeight >= screens[ix].y &&
                        midy + minHeight < screens[ix].y + screens[ix].height)
                    {
                        offLeft = false;
                    }
                    if (offRight &&
                        screens[ix].x <= scrn.x+scrn.width &&
                        midy - minHeight >= screens[ix].y &&
                        midy + minHeight < screens[ix].y + screens[ix].height)
                    {
                        offRight = false;
                    }

                    // If there's a screen above, and that screen encompasses at
                    // least half the width of the screen, drop the top clipping bound.
                    if (offTop &&
                        screens[ix].y + screens[ix].height >= scrn.y &&
                        midx - minWidth >= screens[ix].x &&
                        midx + minWidth < screens[ix].x + screens[ix].width)
                    {
                        offTop = false;
                    }
                    if (offBottom &&
                        screens[ix].y <= scrn.y + scrn.height &&
                        midx - minWidth >= screens[ix].x &&
                        midx + minWidth < screens[ix].x + screens[ix].width)
                    {
                        offBottom = false;
                    }
                }

                // if there's a screen to the left and the image extends off it,
                // we need to reset our bounds so the buttons don't get covered.
                if (offLeft && scrn.x > clipRect.x)
                {
                    // Each side still flagged pulls clipRect in to the chosen screen's edge, so
                    // the buttons stay on that screen.
                    clipRect.width -= scrn.x - clipRect.x;
                    clipRect.x = scrn.x;
                }
                if (offRight && scrn.x + scrn.width < clipRect.x + clipRect.width)
                    clipRect.width -= clipRect.x + clipRect.width - (scrn.x + scrn.width);

                // if there's a screen above and the image extends off it, we need to
                // reset our bounds so the buttons won't get covered.
                if (offTop && scrn.y > clipRect.y)
                {
                    clipRect.height -= scrn.y - clipRect.y;
                    clipRect.y = scrn.y;
                }
                if (offBottom && scrn.y + scrn.height < clipRect.y + clipRect.height)
                    clipRect.height -= clipRect.y + clipRect.height - (scrn.y + scrn.height);
            }
        }

        // Visible part of the panel in screen coordinates. If it is empty, the buttons keep their
        // current places.
        Rectangle onScreen = clipRect.getBounds().intersection(panelRect);
        if (onScreen.isEmpty())
        {
            // major paranoia
            return;
        }

        // Centre of the visible part, in panel coordinates. For a fully visible 400x300 panel this
        // is (200,150).
        Point center = new Point(Math.max(0, clipRect.x - scrnLoc.x) +
                                 onScreen.getSize().width / 2,
                                 Math.max(0, clipRect.y - scrnLoc.y) +
                                 onScreen.getSize().height / 2);

        //This is the relative padding needed to place the buttons properly
        int padX = (onScreen.getSize().width -
                    Math.max(snap.getSize().width, delaySnap.getSize().width) -
                    Math.max(cancel.getSize().width, refresh.getSize().width)) / 3;
        // Gaps are a third of the spare space, clamped to 0..5. With 100x25 buttons in 400x300,
        // both gaps become 5, giving snap at (98,123), cancel (203,123), delay (98,153) and
        // refresh (203,153).
        int padY = (onScreen.getSize().height -
                    Math.max(snap.getSize().height, cancel.getSize().height) -
                    Math.max(delaySnap.getSize().height, refresh.getSize().height)) / 3;

        //Make sure padding is right
        if (padX < 0) padX = 0;
        if (padX > 5) padX = 5;
        if (padY < 0) padY = 0;
        if (padY > 5) padY = 5;

        //Creating the new button locations
        Point snapLocation = makePoint(center.x - snap.getSize().width - padX / 2,
                                       center.y - snap.getSize().height - padY / 2,
                                       snap.getSize(), true, true);
        // The other three buttons are placed around the centre as a two-by-two grid: snap and
        // cancel on top, delay and refresh below.
        Point cancelLocation = makePoint(center.x + (padX + 1) / 2,
                                         center.y - cancel.getSize().height - padY / 2,
                                         cancel.getSize(), true, true);
        Point delayLocation = makePoint(center.x - delaySnap.getSize().width - padX / 2,
                                        center.y + (padY + 1) / 2,
                                        delaySnap.getSize(), true, true);
        Point refreshLocation = makePoint(center.x + (padX + 1) / 2,
                                          center.y + (padY + 1) / 2,
                                          refresh.getSize(), true, true);

        //Fixing overlapping
        int overlapArea = 0;
        // Sums the overlap area of four pairs after clamping: snap-cancel, snap-delay,
        // cancel-delay and cancel-refresh.
        Rectangle a = new Rectangle(snapLocation, snap.getSize());
        Rectangle b = new Rectangle(cancelLocation, cancel.getSize());
        Rectangle c = a.intersection(b);
        if (!c.isEmpty())
            overlapArea += c.width * c.height;
        b.setLocation(delayLocation);
        b.setSize(delaySnap.getSize());
        c = a.intersection(b);
        if (!c.isEmpty())
            overlapArea += c.width * c.height;
        a.setLocation(cancelLocation);
        a.setSize(cancel.getSize());
        c = a.intersection(b);
        if (!c.isEmpty())
            overlapArea += c.width * c.height;
        b.setLocation(refreshLocation);
        b.setSize(refresh.getSize());
        c = a.intersection(b);
        if (!c.isEmpty())
            overlapArea += c.width * c.height;
        // Each estimate multiplies the excess of the summed button heights or widths over the
        // visible size by the smaller of each neighbouring pair's widths or heights.
        if (overlapArea > 0)
        {
            int vOverlap = 0;
            int hOverlap = 0;

            int tmp = snap.getSize().height + cancel.getSize().height +
                delaySnap.getSize().height + refresh.getSize().height - onScreen.height;
            if (tmp > 0)
            {
                vOverlap = tmp / 3 * Math.min(snap.getSize().width, cancel.getSize().width) +
                    ((tmp + 1) / 3) * Math.min(cancel.getSize().width, delaySnap.getSize().width) +
                    ((tmp + 1) / 3) * Math.min(delaySnap.getSize().width, refresh.getSize().width);
            }
            tmp = snap.getSize().width + cancel.getSize().width +
                delaySnap.getSize().width + refresh.getSize().width - onScreen.width;
            if (tmp > 0)
            {
                hOverlap = tmp / 3 * Math.min(snap.getSize().height, cancel.getSize().height) +
                    ((tmp + 1) / 3) * Math.min(cancel.getSize().height, delaySnap.getSize().height) +
                    ((tmp + 1) / 3) * Math.min(delaySnap.getSize().height, refresh.getSize().height);
            }

            // Take a fully visible 150x300 panel with 100x25 buttons. The grid clamps snap to x=2
            // and cancel to x=48, overlapping 54x25=1350. The vertical estimate is 0, because 4x25
            // fits in 300, so the buttons are stacked in one column with 5-pixel gaps.
            if (vOverlap <= hOverlap && vOverlap < overlapArea)
            {
                //vertical arrangement of buttons
                padY = (onScreen.getSize().height -
                        snap.getSize().height - cancel.getSize().height -
                        delaySnap.getSize().height - refresh.getSize().height) / 5;
                if (padY < 0) padY = 0;
                if (padY > 5) padY = 5;

                snapLocation = makePoint(center.x - snap.getSize().width / 2,
                                         center.y - snap.getSize().height -
                                         cancel.getSize().height - padY * 3 / 2,
                                         snap.getSize(), false, true);
                cancelLocation = makePoint(center.x - cancel.getSize().width / 2,
                                           center.y - cancel.getSize().height - padY / 2,
                                           cancel.getSize(), false, true);
                delayLocation = makePoint(center.x - delaySnap.getSize().width / 2,
                                          center.y + (padY + 1) / 2,
                                          delaySnap.getSize(), false, true);
                refreshLocation = makePoint(center.x - refresh.getSize().width / 2,
                                            center.y + delaySnap.getSize().height +
                                            (padY * 3 + 1) / 2,
                                            refresh.getSize(), false, true);
            }
            else if (hOverlap < vOverlap && hOverlap < overlapArea)
            {
                //horizontal arrangement of buttons
                padX = (onScreen.getSize().width -
                        snap.getSize().width - cancel.getSize().width -
                        delaySnap.getSize().width - refresh.getSize().width) / 5;
                if (padX < 0) padX = 0;
                if (padX > 5) padX = 5;

                snapLocation = makePoint(center.x - snap.getSize().width -
                                         cancel.getSize().width - padX * 3 / 2,
                                         center.y - snap.getSize().height / 2,
                                         snap.getSize(), true, false);
                cancelLocation = makePoint(center.x - cancel.getSize().width -
                                           padX / 2, center.y - cancel.getSize().height / 2,
                                           cancel.getSize(), true, false);
                delayLocation = makePoint(center.x + (padX + 1) / 2,
                                          center.y - cancel.getSize().height / 2,
                                          delaySnap.getSize(), true, false);
                refreshLocation = makePoint(center.x + delaySnap.getSize().width +
                                            (padX * 3 + 1) / 2, center.y -
                                            cancel.getSize().height / 2,
                                            refresh.getSize(), true, false);
            }
        }

        // Only buttons that actually moved are touched. Repainting before and after the move
        // redraws both the old and the new area.
        if (Geometry.getDistance(snap.getLocation(), snapLocation) > 0.01)
        {
            snap.repaint();
            snap.setLocation(snapLocation);
            snap.repaint();
        }
        if (Geometry.getDistance(cancel.getLocation(), cancelLocation) > 0.01)
        {
            cancel.repaint();
            cancel.setLocation(cancelLocation);
            cancel.repaint();
        }
        if (Geometry.getDistance(delaySnap.getLocation(), delayLocation) > 0.01)
        {
            delaySnap.repaint();
            delaySnap.setLocation(delayLocation);
            delaySnap.repaint();
        }
        if (Geometry.getDistance(refresh.getLocation(), refreshLocation) > 0.01)
        {
            refresh.repaint();
            refresh.setLocation(refreshLocation);
            refresh.repaint();
        }
    }

    /**
     * Used to correct the location of a button to make sure it stays in the
     * panel.  Takes arguments of x, y coordinates, its size, and which axis to
     * check on (or both) Returns a new point that has the button already
     * corrected
     *
     * @param   x   x location of the point.
     * @param   y   y location of the point.
     * @param   siz the size of the object in question
     * @param   checkX  should we correct the x coordinate.
     * @param   checkY  should we correct the y coordinate.
     */
    private Point makePoint(int x, int y, Dimension siz, boolean checkX, boolean checkY)
    {
        Point pt = new Point(x, y);
        Dimension mySize = imgPanel.getSize();

        if (checkX)
        {
            // The extra 4 allows a 2-pixel margin on each side. A button too big for that is
            // centred instead, which can give a negative coordinate; otherwise it is clamped, so
            // in a 150-wide panel a 100-wide button at x=-25 goes to 2 and at x=75 goes to 48.
            if (siz.width + 4 > mySize.width)
            {
                pt.x = mySize.width / 2 - siz.width / 2;
            }
            else
            {
                if (pt.x < 2)
                    pt.x = 2;
                else if (((pt.x + siz.width) > (mySize.width - 2)))
                    pt.x = mySize.width - siz.width - 2;
            }
        }
        if (checkY)
        {
            if (siz.height + 4 > mySize.height)
            {
                pt.y = mySize.height / 2 - siz.height / 2;
            }
            else
            {
                if (pt.y < 2)
                    pt.y = 2;
                else if (((pt.y + siz.height) > (mySize.height - 2)))
                    pt.y = mySize.height - siz.height - 2;
            }
        }

        return pt;
    }

    private static int distanceSq(int x1, int y1, int x2, int y2)
    {
        // Squared distance, compared with RESIZE_DISTANCE_SQ without taking a square root.
        int dx = x2 - x1;
        int dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /**
     * DragListener -- small class which allows the window to be dragged around
     * the desktop if the "undecorated" option of window is available.
     */
    class DragListener
        implements MouseListener, MouseMotionListener
    {
        /**
         * Last applied screen position. Each drag event moves by the difference from it.
         */
        private int dragPosX = 0;
        private int dragPosY = 0;
        private Component dragComponent = null;
        /**
         * Desktop bounds taken at the press; cleared by abortDrag.
         */
        private Rectangle desktop = null;
        private Point curPos = new Point();

        private void registerDrag(Component cmp, int x, int y)
        {
            desktop = Compatibility.getDesktopBounds();

            curPos.setLocation(x, y);
            SwingUtilities.convertPointToScreen(curPos, cmp);
            // A press outside the desktop registers no component, so the drag events that follow
            // are ignored.
            if (!desktop.contains(curPos))
                return;

            dragComponent = cmp;
            dragPosX = curPos.x;
            dragPosY = curPos.y;
        }

        /**
         * Called on release and when a drag would put the window entirely off the desktop.
         */
        private void abortDrag()
        {
            dragComponent = null;
            desktop = null;
            dragMode = DRAG_MODE_NONE;
            updateCursor(dragMode, true);
        }

        public void mousePressed(MouseEvent mev)
        {
            registerDrag(mev.getComponent(), mev.getX(), mev.getY());
            // The mode is set even when registerDrag declined, but without a registered component
            // mouseDragged does nothing.
            dragMode = getDragMode(mev.getX(), mev.getY());
            updateCursor(dragMode, true);
        }
        public void mouseReleased(MouseEvent mev)
        {
            abortDrag();
            // After release, the cursor shows what a press at this point would do.
            updateCursor(getDragMode(mev.getX(), mev.getY()), false);
            // A double click puts back any buttons nudged with the arrow keys.
            if (mev.getClickCount() == 2)
            {
                setButtonLocation();
                imgPanel.repaint();
            }
        }
        public void mouseEntered(MouseEvent mev)
        {
            // A mode left over from a drag, with button 1 no longer held, is dropped when the
            // pointer comes back in.
            if (dragMode != DRAG_MODE_NONE && (mev.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
            {
                dragMode = DRAG_MODE_NONE;
            }
            // Update cursor since our drag mode may have changed since we were
            // not in the component.
            if (dragMode != DRAG_MODE_NONE)
                updateCursor(dragMode, true);
            else
                updateCursor(getDragMode(mev.getX(), mev.getY()), false);
        }
        public void mouseExited(MouseEvent mev)
        {
            // Update cursor if we are exiting the component and no longer
            // dragging -- set cursor to default.
            if (dragMode == DRAG_MODE_NONE)
            {
                imgPanel.setCursor(Cursor.getDefaultCursor());
            }
        }
        public void mouseClicked(MouseEvent mev)
        {
        }

        public void mouseDragged(MouseEvent mev)
        {
            if (dragMode == DRAG_MODE_NONE)
                return;
            if (dragComponent == null)
                return;
            if (dragComponent != mev.getComponent())
                return;

            int x = mev.getX();
            int y = mev.getY();
            // Points up to DRAG_BOUNDS_TOLERANCE pixels past the component's bounds still drag.
            // Points farther out are skipped without updating the last position.
            if (!dragComponent.contains(x, y))
            {
                Rectangle b = dragComponent.getBounds();
                if (x < b.x - DRAG_BOUNDS_TOLERANCE ||
                    y < b.y - DRAG_BOUNDS_TOLERANCE ||
                    x > b.x + b.width + DRAG_BOUNDS_TOLERANCE ||
                    y > b.y + b.height + DRAG_BOUNDS_TOLERANCE)
                {
                    return;
                }
            }

            curPos.setLocation(x, y);
            SwingUtilities.convertPointToScreen(curPos, mev.getComponent());
            // Positions off the desktop are skipped, and the last accepted point is kept. The next
            // accepted event then applies the whole accumulated delta.
            if (!desktop.contains(curPos))
                return;

            doDrag(curPos.x - dragPosX, curPos.y - dragPosY);
            dragPosX = curPos.x;
            dragPosY = curPos.y;
            // We are dragging so update cursor.
            updateCursor(dragMode, true);
        }

        public void mouseMoved(MouseEvent mev)
        {
            // If we are dragging just update cursor to current drag mode.
            if (dragMode != DRAG_MODE_NONE)
            {
                updateCursor(dragMode, false);
            }
            // If we are not dragging then update cursor to new cursor.
            else
                updateCursor(getDragMode(mev.getX(), mev.getY()), false);
        }

        private void doDrag(int dx, int dy)
        {
            if (dx == 0 && dy == 0)
                return;

            // For a top-left resize of a 100-wide window with dx 50, width minus dx gives 50,
            // below 64. dx is clamped to 36, so x moves by 36 and the width ends at 64.
            Rectangle bounds = getBounds();
            switch (dragMode)
            {
                case DRAG_MODE_MOVE:
                    bounds.x += dx;
                    bounds.y += dy;
                    break;

                case DRAG_MODE_RESIZE_TL:
                    if (bounds.width - dx < MINIMUM_WIDTH)
                        dx = bounds.width - MINIMUM_WIDTH;
                    if (bounds.height - dy < MINIMUM_HEIGHT)
                        dy = bounds.height - MINIMUM_HEIGHT;
                    // When both deltas clamp to zero, the window is already at its minimum along
                    // this drag, so nothing changes.
                    if (dx == 0 && dy == 0)
                        return;
                    bounds.x += dx;
                    bounds.y += dy;
                    bounds.width -= dx;
                    bounds.height -= dy;
                    break;

                case DRAG_MODE_RESIZE_TR:
                    if (bounds.width + dx < MINIMUM_WIDTH)
                        dx = MINIMUM_WIDTH - bounds.width;
                    if (bounds.height - dy < MINIMUM_HEIGHT)
                        dy = bounds.height - MINIMUM_HEIGHT;
                    if (dx == 0 && dy == 0)
                        return;
                    bounds.y += dy;
                    bounds.width += dx;
                    bounds.height -= dy;
                    break;

                case DRAG_MODE_RESIZE_BL:
                    if (bounds.width - dx < MINIMUM_WIDTH)
                        dx = bounds.width - MINIMUM_WIDTH;
                    if (bounds.height + dy < MINIMUM_HEIGHT)
                        dy = MINIMUM_HEIGHT - bounds.height;
                    if (dx == 0 && dy == 0)
                        return;
                    bounds.x += dx;
                    bounds.width -= dx;
                    bounds.height += dy;
                    break;

                case DRAG_MODE_RESIZE_BR:
                    if (bounds.width + dx < MINIMUM_WIDTH)
                        dx = MINIMUM_WIDTH - bounds.width;
                    if (bounds.height + dy < MINIMUM_HEIGHT)
                        dy = MINIMUM_HEIGHT - bounds.height;
                    if (dx == 0 && dy == 0)
                        return;
                    bounds.width += dx;
                    bounds.height += dy;
                    break;

                default:
                    return;
            }

            // A result that no longer touches the desktop ends the drag instead of being applied.
            if (!bounds.intersects(desktop))
            {
                abortDrag();
                return;
            }

            // setBounds fires componentMoved or componentResized, whose listener calls
            // updateDisplay(true) to reposition the buttons.
            setBounds(bounds);
        }
    }

    /**
     * WbImagePanel -- displays the snapshot image together with the other
     * components (buttons) of the frame.
     */
    static class WbImagePanel
        extends SeeThruPane
    {
        /**
         * Read for the tint colour and the wbWidth and wbHeight limits.
         */
        private final SelectFrame frame;

        /**
         * Constructs an instance.
         */
        WbImagePanel(SelectFrame frame)
        {
            this.frame = frame;
        }

        public void paintComponent(Graphics g)
        {
            // Let the default painting draw the snapshot first.
            try
            {
                // A failure while painting the snapshot is swallowed, so the tint is still drawn.
                super.paintComponent(g);
            }
            catch (Exception ex)
            {
                // ignored
            }

            if (!isShowing())
                return;

            Rectangle bounds = super.getBounds();
            Insets ins = super.getInsets();
            // Converts the panel bounds to its inner area: origin at the insets, size reduced by
            // them.
            bounds.x = ins.left;
            bounds.y = ins.top;
            bounds.width -= ins.left + ins.right;
            bounds.height -= ins.top + ins.bottom;

            Graphics g2 = new J2DGraphics(g);
            // First the strip right of wbWidth, only down to wbHeight, then the full-width band
            // below wbHeight, so the corner is filled only once. A 500x400 area with limits
            // 400x300 gets 100x300 at (400,0) and 500x100 at (0,300).
            if (bounds.width > frame.wbWidth)
            {
                try
                {
                    g2.setColor(frame.outSizedColor);
                    g2.fillRect(bounds.x + frame.wbWidth,
                                bounds.y,
                                bounds.width - frame.wbWidth,
                                Math.min(frame.wbHeight, bounds.height));
                }
                catch (Throwable t)
                {
                    // paranoia
                }
            }
            if (bounds.height > frame.wbHeight)
            {
                try
                {
                    g2.setColor(frame.outSizedColor);
                    g2.fillRect(bounds.x,
                                bounds.y + frame.wbHeight,
                                bounds.width,
                                bounds.height - frame.wbHeight);
                }
                catch (Throwable t)
                {
                    // paranoia
                }
            }
        }
    }
}
