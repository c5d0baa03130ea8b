package com.dormelio.gui;

import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.java2d.J2DGraphics;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * <code>StatusBarPane</code> is a container that displays a single child
 * overlaying a status bar component that appears docked to one edge of the
 * container when the mouse gets near.  The status bar pane can be modified to
 * restrict or control the appearance of the status bar component in a variety
 * of ways.  This class is useful for creating components that need a status
 * bar when the mouse is in the layout area.
 *
 * @see OverlayPane
 */
public class StatusBarPane extends OverlayPane {
    /**
     * The possible show modes describe when the status bar shows in combination
     * with the status bar's visible state.
     *
     * @see #setShowMode
     * @see #getShowMode()
     */
    public static final int
        /**
         * This mode always shows the status bar, regardless of the user's
         * cursor location.
         */
        MODE_SHOW = 0,

        /**
         * This mode always hides the status bar, regardless of the user's
         * cursor location.
         */
        MODE_HIDE = 1,

        /**
         * This mode uses the showing behavior determined by the user's cursor
         * location, so the status bar shows on cursor entry and hides on cursor
         * exit.
         */
        MODE_AUTO = 2,

        /**
         * This constant represents the top edge of the pane for the status bar
         * alignment.
         *
         * @see #getAlignment
         */
        ALIGN_TOP = 0,

        /**
         * This constant represents the left edge of the pane for the status
         * bar alignment.
         *
         * @see #getAlignment
         */
        ALIGN_LEFT = 1,

        /**
         * This constant represents the right edge of the pane for the status
         * bar alignment.
         *
         * @see #getAlignment
         */
        ALIGN_RIGHT = 2,

        /**
         * This constant represents the bottom edge of the pane for the status
         * bar alignment.
         *
         * @see #getAlignment
         */
        ALIGN_BOTTOM = 3;

    /**
     * Delays in milliseconds before a queued show or hide takes effect; DFT_HIDE_DELAY only seeds
     * hideDelay, which can be changed per pane.
     */
    private static final long SHOW_DELAY = 250;
    private static final long DFT_HIDE_DELAY = 1000;
    private static final int DFT_THRESHOLD = 48;
    /**
     * Animation states of a StatusBar. SHOWING and HIDING are the in-between states while the
     * timer steps depth toward FRAME_COUNT or zero.
     */
    private static final int STATUS_HIDDEN = 0;
    private static final int STATUS_SHOWING = 1;
    private static final int STATUS_SHOWN = 2;
    private static final int STATUS_HIDING = 3;
    /**
     * A full show or hide runs FRAME_COUNT steps FRAME_INTERVAL apart, so 5 steps of 50 ms take
     * 250 ms.
     */
    private static final long FRAME_INTERVAL = 50;
    private static final int FRAME_COUNT = 5;
    private static final int INVALID_AXIS;

    private Tracker tracker = new Tracker(this);
    private JComponent content = null;
    private JComponent statusBar = null;
    private int align = ALIGN_BOTTOM;
    private int showMode = MODE_AUTO;
    private int threshold = DFT_THRESHOLD;
    private long hideDelay = DFT_HIDE_DELAY;

    // Picks an axis value that differs from the valid box layout axes.
    static {
        // The loop keeps the last index that is not 1, so INVALID_AXIS ends up as 255.
        // StatusBar.add only inserts struts for X_AXIS or Y_AXIS, so this value turns struts off.
        int val = -1;
        for (int ix = 1; ix < 256; ix++) {
            if (0 + ix != 1)
                val = 0 + ix;
        }
        INVALID_AXIS = val;
    }

    /**
     * Creates a <code>StatusBarPane</code> with the specified content component
     * and a new bottom-aligned status bar created with
     * {@link StatusBar#StatusBar(int) StatusBar(ALIGN_BOTTOM)}
     *
     * @param contentPane the pane to display content within (may be null)
     */
    public StatusBarPane(JComponent contentPane) {
        this(contentPane, new StatusBar(ALIGN_BOTTOM), ALIGN_BOTTOM);
    }

    /**
     * Creates a <code>StatusBarPane</code> with the specified content component
     * and a new status bar created with
     * {@link StatusBar#StatusBar(int) StatusBar(alignment)}
     *
     * @param contentPane the pane to display content within (may be null)
     * @param alignment the alignment of the status bar (one of the
     *      <code>ALIGN_</code><i>*</i> constants)
     */
    public StatusBarPane(JComponent contentPane, int alignment) {
        this(contentPane, new StatusBar(alignment), alignment);
    }

    /**
     * Creates a <code>StatusBarPane</code> with the specified content component
     * and status bar component, which is bottom-aligned.
     *
     * @param contentPane the pane to display content within (may be null)
     * @param statusBarPane the component to show as the status bar
     */
    public StatusBarPane(JComponent contentPane, JComponent statusBarPane) {
        this(contentPane, statusBarPane, ALIGN_BOTTOM);
    }

    /**
     * Creates a <code>StatusBarPane</code> with the specified content component
     * and status bar component.
     *
     * @param contentPane the pane to display content within (may be null)
     * @param statusBarPane the component to show as the status bar
     * @param alignment the alignment of the status bar (one of the
     *      <code>ALIGN_</code><i>*</i> constants)
     */
    public StatusBarPane(JComponent contentPane, JComponent statusBarPane,
            int alignment) {
        super();

        // The alignment is checked before any child is added, so a bad value leaves nothing half
        // built.
        if (alignment != ALIGN_TOP && alignment != ALIGN_LEFT &&
                alignment != ALIGN_RIGHT && alignment != ALIGN_BOTTOM)
            throw new RuntimeException("Invalid alignment: " + alignment);

        align = alignment;

        // Content goes to the end of the child list and the status bar to index 0. Swing paints
        // index 0 on top, so the bar overlays the content.
        setContentPane(contentPane);
        setStatusBarPane(statusBarPane);

        // Hooking walks the children that already exist. The container listener it installs
        // catches children added later, including ones added by the setters below.
        tracker.hook(this);

        // The overlay layout sizes the content to fill the pane and docks the status bar over the
        // content's visible area.
        setOverlayLayout(new StatusBarLayout());
    }

    /**
     * Gets the pane used to display the primary content.
     *
     * @return the content pane
     */
    public JComponent getContentPane() {
        return content;
    }

    /**
     * Sets the pane used to display the primary content.
     *
     * @param contentPane the content pane (may be null)
     */
    public void setContentPane(JComponent contentPane) {
        // The old content is detached before the new one is attached. The super calls skip this
        // class's add overloads, which always throw, and its remove overloads, which do nothing.
        if (content != null)
            super.remove(getComponentZOrder(content));
        content = contentPane;
        if (content != null)
            super.add(content, -1);
    }

    /**
     * Gets the pane used to display the status bar.
     *
     * @return the status bar pane
     */
    public JComponent getStatusBarPane() {
        return statusBar;
    }

    /**
     * Sets the pane used to display the status bar.
     *
     * @param statusBarPane the status bar pane (may be null)
     */
    public void setStatusBarPane(JComponent statusBarPane) {
        if (statusBar != null)
            super.remove(getComponentZOrder(statusBar));
        statusBar = statusBarPane;
        // Index 0 keeps the status bar above the content in paint order.
        if (statusBar != null)
            super.add(statusBar, 0);
        // The tracker measures cursor distance against this component. It is set even when null.
        tracker.target = statusBar;
    }

    /**
     * Overridden from <code>Container</code> to throw a
     * {@link RuntimeException} in almost all cases.  It is illegal to use this
     * method to add components directly to the status bar pane.  Instead, the
     * {@link #getContentPane} method should be used to add components to the
     * content pane of this container.
     *
     * @throws RuntimeException always, because this method is disallowed
     */
    public Component add(Component c) {
        // All add overloads funnel into the three-argument form, which always throws. Callers must
        // use the setters or getContentPane().add().
        add(c, null, -1);
        return c;
    }

    /**
     * Overridden from <code>Container</code> to throw a
     * {@link RuntimeException} in almost all cases.  It is illegal to use this
     * method to add components directly to the status bar pane.  Instead, the
     * {@link #getContentPane} method should be used to add components to the
     * content pane of this container.
     *
     * @throws RuntimeException always, because this method is disallowed
     */
    public Component add(Component c, int pos) {
        add(c, null, pos);
        return c;
    }

    /**
     * Overridden from <code>Container</code> to throw a
     * {@link RuntimeException} in almost all cases.  It is illegal to use this
     * method to add components directly to the status bar pane.  Instead, the
     * {@link #getContentPane} method should be used to add components to the
     * content pane of this container.
     *
     * @throws RuntimeException always, because this method is disallowed
     */
    public void add(Component c, Object o) {
        add(c, null, -1);
    }

    /**
     * Overridden from <code>Container</code> to throw a
     * {@link RuntimeException} in all cases.  It is illegal to use this method
     * to add components directly to the status bar pane.  Instead, the
     * {@link #getContentPane} method should be used to add components to the
     * content pane of this container.
     *
     * @throws RuntimeException always, because this method is disallowed
     */
    public void add(Component c, Object o, int pos) {
        throw new RuntimeException(
            "Unimplemented method 'add', use getContentPane().add().");
    }

    /**
     * Overridden from <code>Container</code> to prevent components from being
     * removed.
     */
    public void remove(int idx) {
    }

    /**
     * Overridden from <code>Container</code> to prevent components from being
     * removed.
     */
    public void remove(Component c) {
    }

    /**
     * Overridden from <code>Container</code> to prevent components from being
     * removed.
     */
    public void removeAll() {
    }

    /**
     * Gets the current show mode for the status bar pane, which may be one of
     * {@link #MODE_SHOW} to always show the status bar, {@link #MODE_HIDE} to
     * always hide the status bar, or {@link #MODE_AUTO} to automatically flip
     * between the showing mode in response to mouse events over the status
     * bar pane.
     *
     * @return the current show mode for the pane
     */
    public int getShowMode() {
        return showMode;
    }

    /**
     * Sets the current show mode for the status bar pane, which may be one of
     * {@link #MODE_SHOW} to always show the status bar, {@link #MODE_HIDE} to
     * always hide the status bar, or {@link #MODE_AUTO} to automatically flip
     * between the showing mode in response to mouse events over the status
     * bar pane.
     *
     * @param mode the current show mode for the pane
     * @throws IllegalArgumentException if the mode is invalid
     */
    public void setShowMode(int mode) {
        if (mode != MODE_SHOW && mode != MODE_HIDE && mode != MODE_AUTO)
            throw new IllegalArgumentException("Invalid show mode: " + mode);
        showMode = mode;

        // A forced mode drops any queued automatic change first, so a delayed show or hide cannot
        // undo the forced state. A StatusBar still animates into that state.
        if (showMode != MODE_AUTO) {
            tracker.cancelPending();
            if (statusBar != null)
                statusBar.setVisible(showMode == MODE_SHOW);
        }
    }

    /**
     * Gets the alignment for the status bar pane, which may be one of the
     * <code>ALIGN_</code><i>*</i> constants.
     *
     * @return the alignment for the status bar
     */
    public int getAlignment() {
        return align;
    }

    /**
     * Gets the distance from the specified edge of the status bar pane where
     * the mouse cursor must be in order to cause the status bar to toggle to a
     * visible state when the {@link #setShowMode show mode} is
     * {@link #MODE_AUTO}
     *
     * @return the show distance for the pane
     */
    public int getShowDistance() {
        return threshold;
    }

    /**
     * Sets the distance from the appropriate edge of the status bar pane where
     * the mouse cursor must be in order to cause the status bar to toggle to a
     * visible state when the {@link #setShowMode show mode} is
     * {@link #MODE_AUTO}
     *
     * @param dist the show distance on the alignment edge for the pane
     */
    public void setShowDistance(int dist) {
        // No range check is made. The value widens the band on both sides of the bar, as computed
        // in Tracker.checkPosition.
        threshold = dist;
    }

    /**
     * Gets the delay, in milliseconds, between the mouse cursor departing the
     * active border area for the status bar and the hiding of the status bar
     * when the {@link #setShowMode show mode} is {@link #MODE_AUTO}.
     *
     * @return the delay, in milliseconds, before automatically hiding the
     * status bar
     */
    public long getHideDelay() {
        return hideDelay;
    }

    /**
     * Sets the delay, in milliseconds, between the mouse cursor departing the
     * active border area for the status bar and the hiding of the status bar
     * when the {@link #setShowMode show mode} is {@link #MODE_AUTO}.
     *
     * @param millis the delay, in milliseconds, before automatically hiding
     * the status bar
     */
    public void setHideDelay(long millis) {
        hideDelay = millis;
    }

    /**
     * The <code>StatusBar</code> class is a simple container for components
     * that acts as a package for layout along a horizontal or vertical axis and
     * also provides simple animation for status bar pane clients.
     */
    public static class StatusBar extends JPanel {
        private int sep = 0;
        /**
         * Only X_AXIS and Y_AXIS produce separation struts. Any other value, including
         * INVALID_AXIS, adds components with no spacing.
         */
        private int axis = INVALID_AXIS;
        private int alpha = 255;
        /**
         * A new panel is visible, so a bar starts fully shown with depth equal to FRAME_COUNT.
         */
        private int status = isVisible() ? STATUS_SHOWN : STATUS_HIDDEN;
        /**
         * StatusBarLayout reads depth to scale the bar's preferred size for each animation step.
         */
        private volatile int depth = isVisible() ? FRAME_COUNT : 0;
        /**
         * Each timer run advances the animation by one frame. animate() reschedules it until a
         * final state is reached.
         */
        private LightweightTimer timer = new LightweightTimer(
            (byte) 2, new Runnable() {
                public void run() {
                    animate();
                }
            });

        /**
         * Creates a <code>StatusBar</code> with a horizontal axis and no
         * separation between components.
         */
        public StatusBar() {
            super(null);
            // super.setLayout is used because the override would reset axis and sep.
            super.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            axis = BoxLayout.X_AXIS;
        }

        /**
         * Creates a <code>StatusBar</code> with an axis appropriate for the
         * specified alignment and no separation between components.
         *
         * @param alignment the alignment for the status bar (the alignment is
         * used to determine the layout axis)
         */
        public StatusBar(int alignment) {
            this(alignment, 0);
        }

        /**
         * Creates a <code>StatusBar</code> with an axis appropriate for the
         * specified alignment and inter-component separation.
         *
         * @param alignment the alignment for the status bar (the alignment is
         * used to determine the layout axis)
         * @param separation the separation, in pixels, between components
         * @throws RuntimeException if the specified alignment is invalid
         */
        public StatusBar(int alignment, int separation) {
            super(null);

            if (alignment != ALIGN_TOP && alignment != ALIGN_LEFT &&
                    alignment != ALIGN_RIGHT && alignment != ALIGN_BOTTOM)
                throw new RuntimeException("Invalid alignment: " + alignment);

            // A bar docked to a side edge stacks its children vertically. One docked to the top or
            // bottom stacks them horizontally.
            if (alignment == ALIGN_LEFT || alignment == ALIGN_RIGHT)
                axis = BoxLayout.Y_AXIS;
            else
                axis = BoxLayout.X_AXIS;
            sep = separation;
            // sep is assigned first and survives only because the override of setLayout is
            // bypassed here.
            super.setLayout(new BoxLayout(this, axis));
        }

        /**
         * Creates a <code>StatusBar</code> with the specified
         * {@link LayoutManager}.
         *
         * @param layout the layout to be associated with the status bar
         */
        public StatusBar(LayoutManager layout) {
            super(layout);
        }

        /**
         * Overridden from <code>Container</code> to set the layout of the
         * status bar and to force the inter-component separation to zero (no
         * separation).
         */
        public void setLayout(LayoutManager laymgr) {
            super.setLayout(laymgr);
            // A caller-supplied layout disables strut insertion, since the axis is no longer
            // known.
            axis = INVALID_AXIS;
            sep = 0;
        }

        /**
         * Overridden from <code>Container</code> to add separation between
         * components when the layout manager is a {@link BoxLayout}.
         */
        public Component add(Component cmp) {
            // Only this overload inserts struts. A strut goes before every non-filler component
            // except the first, so 3 components with sep 4 get 2 struts of 4 pixels each.
            if (sep > 0 && !(cmp instanceof Box.Filler) &&
                    super.getComponentCount() > 0) {
                if (axis == BoxLayout.X_AXIS)
                    super.add(Box.createHorizontalStrut(sep));
                else if (axis == BoxLayout.Y_AXIS)
                    super.add(Box.createVerticalStrut(sep));
            }

            return super.add(cmp);
        }

        /**
         * Gets the current opacity for the status bar.  An opacity of zero
         * means the status bar background is modified to be completely
         * transparent, 255 means the status bar is completely opaque, and
         * intermediate values cause the status bar to be partially opaque.
         *
         * @return the opacity for the status bar as a number in the range 0-255
         */
        public int getAlpha() {
            return alpha;
        }

        /**
         * Sets the current opacity for the status bar.  An opacity of zero
         * means the status bar background is modified to be completely
         * transparent, 255 means the status bar is completely opaque, and
         * intermediate values cause the status bar to be partially opaque.
         *
         * @param newAlpha the opacity for the status bar as a number in the
         * range 0-255
         */
        public void setAlpha(int newAlpha) {
            // An unchanged alpha returns early, which skips a redundant background rebuild.
            if (alpha == newAlpha)
                return;

            // The current color is read before alpha changes so it can be re-applied with the new
            // alpha.
            Color c = getBackground();

            alpha = newAlpha;

            // The bar reports opaque only at exactly 255, so Swing never assumes a translucent bar
            // paints every pixel. super is used because this class's setOpaque calls back into
            // setAlpha.
            super.setOpaque(alpha == 255);

            // A null background is left as is. Alpha still applies to the next color set.
            if (c != null)
                super.setBackground(CompatibleColor.makeColor(c, alpha));
        }

        /**
         * Overridden from <code>JPanel</code> to handle toggling back and forth
         * between opaque and non-opaque modes, setting the status bar's alpha
         * to 255 for opaque mode and 0 for non-opaque.  Intermediate alpha
         * values can be set with the {@link #setAlpha} method.
         */
        public void setOpaque(boolean opq) {
            setAlpha(opq ? 255 : 0);
        }

        /**
         * Overridden from <code>JPanel</code> to modify the color if necessary
         * so its alpha value is properly adjusted.
         */
        public void setBackground(Color c) {
            // Every background the bar receives gets its alpha replaced by the current alpha
            // value.
            super.setBackground(CompatibleColor.makeColor(c, alpha));
        }

        /**
         * Shows or hides the component.  The behavior of this method is almost
         * identical to the <code>Component</code> implementation specified,
         * except that the component gets an additional showing or hiding
         * animation.
         *
         * @param vis <code>true</code> to make the component visible, or
         * <code>false</code> to hide the component.
         *
         * @see javax.swing.JComponent
         * @see java.awt.Component#isVisible
         */
        public void setVisible(boolean vis) {
            Container p = getParent();
            // Without a visible parent there is nothing to animate, so the bar jumps straight to
            // its final state.
            if (p == null || !p.isVisible()) {
                super.setVisible(vis);
                status = vis ? STATUS_SHOWN : STATUS_HIDDEN;
                depth = vis ? FRAME_COUNT : 0;
                return;
            }

            // A repeated request in the same direction is ignored. A reversal mid-animation keeps
            // the current depth and runs back from there.
            if (vis && (status == STATUS_SHOWN || status == STATUS_SHOWING))
                return;
            else if (!vis && (status == STATUS_HIDDEN || status ==
                    STATUS_HIDING))
                return;

            if (vis)
                status = STATUS_SHOWING;
            else
                status = STATUS_HIDING;
            // The component stays really visible while hiding too. animate() hides it only once
            // depth reaches zero.
            super.setVisible(true);
            timer.scheduleIn(FRAME_INTERVAL);
        }

        /**
         * Overridden from <code>JComponent</code> to handle the painting for
         * when the status bar is in a non-opaque state.  The background is
         * only filled if the alpha level is higher than zero (which
         * represents a fully transparent status bar).
         *
         * @param g the graphics context to use for painting (this method
         * wraps the graphics context to ensure that the necessary
         * alpha-compositing information is supported)
         *
         * @see com.dormelio.java2d.J2DGraphics
         */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // An opaque bar is painted by the superclass, and alpha 0 needs no fill. Only partial
            // alpha reaches the manual fill below.
            if (isOpaque() || alpha == 0)
                return;

            Insets in = getInsets();

            int w = getWidth() - in.left - in.right;
            int h = getHeight() - in.top - in.bottom;

            // The fill goes through J2DGraphics so the translucent background color is drawn with
            // its alpha.
            Graphics g2 = new J2DGraphics(g);
            g2.setColor(getBackground());
            g2.fillRect(in.left, in.top, w, h);
        }

        private void animate() {
            // Each tick moves depth one frame in the current direction. A shown or hidden bar
            // keeps its depth.
            if (status == STATUS_SHOWING)
                depth++;
            else if (status == STATUS_HIDING)
                depth--;

            // Depth is clamped to 0..FRAME_COUNT, and reaching either end fixes the final state.
            if (depth >= FRAME_COUNT) {
                depth = FRAME_COUNT;
                status = STATUS_SHOWN;
            }

            if (depth <= 0) {
                depth = 0;
                status = STATUS_HIDDEN;
                // The real hide happens only here, after the collapse has been drawn.
                super.setVisible(false);
            }

            // The timer is rescheduled only while a transition is in progress, so it stops by
            // itself.
            if (status == STATUS_SHOWING || status == STATUS_HIDING)
                timer.scheduleIn(FRAME_INTERVAL);

            // Revalidation makes StatusBarLayout resize the bar for the new depth.
            revalidate();
            repaint();
        }
    }

    /**
     * Utility listener that is used to track the mouse focus on components and
     * update the status bar pane to set its visibility.
     */
    protected static class Tracker extends MouseAdapter
            implements MouseMotionListener, ContainerListener {
        private boolean pending;
        private boolean toValue;
        private JComponent target;
        private LightweightTimer timer;
        private final StatusBarPane pane;

        protected Tracker(StatusBarPane pane) {
            super();
            this.pane = pane;
            pending = false;
            toValue = false;
            timer = new LightweightTimer((byte) 2, new Runnable() {
                public void run() {
                    executePending();
                }
            });
        }

        private void hook(Component cmp) {
            // Mouse events go to the deepest component under the cursor, not to the pane. Every
            // descendant is therefore hooked so the pane sees all movement.
            cmp.addMouseListener(this);
            cmp.addMouseMotionListener(this);
            if (cmp instanceof Container) {
                Container cnt = (Container)cmp;
                cnt.addContainerListener(this);
                Component [] children = cnt.getComponents();
                // Children are hooked recursively, so nested containers also report additions and
                // removals.
                for (int ix = 0; ix < children.length; ix++)
                    hook(children[ix]);
            }
        }

        private void unhook(Component cmp) {
            cmp.removeMouseListener(this);
            cmp.removeMouseMotionListener(this);
            if (cmp instanceof Container) {
                Container cnt = (Container)cmp;
                cnt.removeContainerListener(this);
                Component [] children = cnt.getComponents();
                for (int ix = 0; ix < children.length; ix++)
                    unhook(children[ix]);
            }
        }

        /**
         * These keep the hooks in step with the component tree as children come and go.
         */
        public void componentAdded(ContainerEvent ev) {
            Component c = ev.getChild();
            if (c != null)
                hook(c);
        }

        public void componentRemoved(ContainerEvent ev) {
            Component c = ev.getChild();
            if (c != null)
                unhook(c);
        }

        public void mouseDragged(MouseEvent ev) {
        }

        public void mouseMoved(MouseEvent ev) {
            if (pane.showMode != MODE_AUTO)
                return;
            checkPosition(ev.getComponent(), ev.getX(), ev.getY());
        }

        public void mouseEntered(MouseEvent ev) {
            if (pane.showMode != MODE_AUTO)
                return;
            // When the cursor enters with button 1 held, as in a drag, a hide is queued instead of
            // a show.
            if (isDrag(ev)) {
                queueVisibilityChange(false);
                return;
            }
            // Moving between hooked components fires an exit, which queues a hide, and then an
            // enter. Cancelling here drops that hide before the position is rechecked.
            cancelPending();
            checkPosition(ev.getComponent(), ev.getX(), ev.getY());
        }

        public void mouseExited(MouseEvent ev) {
            if (pane.showMode != MODE_AUTO)
                return;
            queueVisibilityChange(false);
        }

        private boolean isDrag(MouseEvent ev) {
            return (ev.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0;
        }

        private void checkPosition(Component c, int x, int y) {
            // A pane without a status bar has nothing to show or hide.
            if (target == null)
                return;
            Point p = SwingUtilities.convertPoint(c, x, y, target);

            boolean vis = false;

            int width = 0;
            int height = 0;

            if (target.isVisible()) {
                width = target.getWidth();
                height = target.getHeight();

                // A visible bar stays up while the cursor is over it.
                vis |= p.x >= 0 && p.x < width &&
                       p.y >= 0 && p.y < height;
            }

            // Only the distance across the bar's thickness counts. Position along the bar is
            // ignored.
            switch (pane.align) {
                case ALIGN_LEFT:
                case ALIGN_RIGHT:
                    // For a side bar 30 wide and a threshold of 48, x from -48 to 77 keeps it
                    // shown.
                    vis |= p.x < width + pane.threshold &&
                        p.x >= -pane.threshold;
                    break;

                // An unknown alignment is treated as a top or bottom bar.
                default:
                case ALIGN_TOP:
                case ALIGN_BOTTOM:
                    // For a bottom bar 20 high and a threshold of 48, y from -48 to 67 keeps it
                    // shown.
                    vis |= p.y < height + pane.threshold &&
                        p.y >= -pane.threshold;
                    break;
            }

            queueVisibilityChange(vis);
        }

        private void queueVisibilityChange(boolean vis) {
            // A change already queued toward the same value is left alone, so steady mouse motion
            // does not keep pushing the delay back.
            if (pending && toValue == vis)
                return;
            // A show waits SHOW_DELAY (250 ms). A hide waits the pane's hideDelay, 1000 ms by
            // default.
            timer.scheduleIn(vis ? SHOW_DELAY : pane.hideDelay);
            toValue = vis;
            pending = true;
        }

        private void cancelPending() {
            pending = false;
            timer.cancel();
        }

        final void executePending() {
            if (!pending)
                return;
            // The flag is cleared before the change runs, so a failure below is not retried.
            pending = false;

            // Every failure is swallowed so the timer callback never throws. This includes a null
            // root when the target is not in a window.
            try {
                target.setVisible(toValue);

                Component root = SwingUtilities.getRoot(target);
                Rectangle r = SwingUtilities.convertRectangle(target,
                    new Rectangle(target.getSize()), root);
                // The region under the bar is repainted on the root so the area a hiding overlay
                // uncovers is redrawn.
                root.repaint(r.x, r.y, r.width, r.height);
            } catch (Throwable ignored) {
                // no problem
            }
        }
    }

    private class StatusBarLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        /**
         * This takes the largest minimum width and the largest minimum height over all children,
         * each on its own. Insets are not added here.
         */
        public Dimension minimumLayoutSize(Container target) {
            Dimension result = new Dimension(0, 0);

            Component [] cmp = target.getComponents();
            for (int ix = 0; ix < cmp.length; ix++) {
                Dimension dim = cmp[ix].getMinimumSize();
                if (dim.width > result.width)
                    result.width = dim.width;
                if (dim.height > result.height)
                    result.height = dim.height;
            }

            return result;
        }

        /**
         * Children overlap, so the preferred size is the largest child in each dimension plus the
         * container insets.
         */
        public Dimension preferredLayoutSize(Container parent) {
            Dimension result = new Dimension(0, 0);

            Component [] cmp = parent.getComponents();
            for (int ix = 0; ix < cmp.length; ix++) {
                Dimension dim = cmp[ix].getPreferredSize();
                if (dim.width > result.width)
                    result.width = dim.width;
                if (dim.height > result.height)
                    result.height = dim.height;
            }

            Insets in = parent.getInsets();
            result.width += in.left + in.right;
            result.height += in.top + in.bottom;

            return result;
        }

        public void layoutContainer(Container c) {
            // The content always fills the area inside the insets.
            if (content != null) {
                Dimension dim = c.getSize();
                Insets in = c.getInsets();

                content.setBounds(in.left, in.top,
                    dim.width - in.left - in.right,
                    dim.height - in.top - in.bottom);
            }

            if (statusBar == null)
                return;

            // A hidden bar keeps its last bounds. The layout does nothing more.
            if (!statusBar.isVisible())
                return;

            Container target = null;

            // The bar docks over a scroll pane's viewport so it does not cover the scroll bars.
            // The search order is content as a scroll pane, then the first direct child scroll
            // pane, then the content, then this container.
            if (content == null)
                target = c;
            else if (content instanceof JScrollPane)
                target = ((JScrollPane)content).getViewport();
            else {
                Component [] cmp = content.getComponents();
                for (int ix = 0; ix < cmp.length; ix++) {
                    if (cmp[ix] instanceof JScrollPane) {
                        target = ((JScrollPane)cmp[ix]).getViewport();
                        break;
                    }
                }
            }

            if (target == null)
                target = content;
            if (target == null)
                target = c;

            // Bounds are moved into this container's coordinates and shrunk by the target's
            // insets.
            Rectangle bounds = SwingUtilities.convertRectangle(
                target, new Rectangle(target.getSize()), c);
            Dimension pref = statusBar.getPreferredSize();
            Insets in = target.getInsets();

            bounds.x += in.left;
            bounds.y += in.top;
            bounds.width -= in.left + in.right;
            bounds.height -= in.top + in.bottom;

            // Negative sizes from large insets or odd preferred sizes are clamped to zero before
            // scaling.
            if (bounds.width < 0)
                bounds.width = 0;
            if (bounds.height < 0)
                bounds.height = 0;
            if (pref.width < 0)
                pref.width = 0;
            if (pref.height < 0)
                pref.height = 0;

            int depth = -1;
            // The bar's thickness scales with animation depth, rounded to nearest. A preferred
            // height of 24 at depth 2 gives (48 + 2) / 5 = 10.
            if (statusBar instanceof StatusBar) {
                depth = ((StatusBar)statusBar).depth;
                pref.width = (pref.width * depth + FRAME_COUNT/2) / FRAME_COUNT;
                pref.height = (pref.height * depth + FRAME_COUNT/2) /
                    FRAME_COUNT;
            }

            int x, y, w, h;

            // The bar spans the full length of its edge and takes the scaled preferred thickness
            // across it. For a bottom bar with bounds y 0, height 300 and thickness 24, y is 276.
            switch (align) {
                case ALIGN_TOP:
                    x = bounds.x;
                    y = bounds.y;
                    w = bounds.width;
                    h = pref.height;
                    break;

                case ALIGN_LEFT:
                    x = bounds.x;
                    y = bounds.y;
                    w = pref.width;
                    h = bounds.height;
                    break;

                case ALIGN_RIGHT:
                    x = bounds.x + bounds.width - pref.width;
                    y = bounds.y;
                    w = pref.width;
                    h = bounds.height;
                    break;

                default:
                case ALIGN_BOTTOM:
                    x = bounds.x;
                    y = bounds.y + bounds.height - pref.height;
                    w = bounds.width;
                    h = pref.height;
                    break;
            }

            // Size and then position are clamped so the bar never leaves the target's inner
            // bounds.
            if (w > bounds.width)
                w = bounds.width;
            if (w < 0)
                w = 0;
            if (h > bounds.height)
                h = bounds.height;
            if (h < 0)
                h = 0;

            if (x + w > bounds.x + bounds.width)
                x = bounds.x + bounds.width - w;
            if (x < bounds.x)
                x = bounds.x;
            if (y + h > bounds.y + bounds.height)
                y = bounds.y + bounds.height - h;
            if (y < bounds.y)
                y = bounds.y;

            statusBar.setBounds(x, y, w, h);
        }
    }
}
