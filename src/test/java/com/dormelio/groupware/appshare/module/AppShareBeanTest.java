package com.dormelio.groupware.appshare.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.dormelio.jinx.ChannelDataEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Two app sharing beans joined by a loop in place of the session channel:
 * the host captures the (Xvfb) screen, the viewer shows it and controls it.
 */
@Timeout(60)
class AppShareBeanTest
{
    static final short HOST = 3, VIEWER = 4;

    /** A bean whose channel data goes straight to its peer's message handler. */
    static class LoopBean extends AppShareBean
    {
        final short addr;
        LoopBean peer;

        LoopBean(short addr)
        {
            this.addr = addr;
        }

        protected boolean fireChannelData(int ch, ChannelDataEvent ev, boolean dispose, byte pri)
        {
            byte cmd = ev.getCommand();
            short to = ev.getDestinationAddress();
            byte[] data = ev.getContents();
            ev.dispose();
            if (peer != null && (to == 0 || to == peer.addr))
            {
                try
                {
                    peer.handle(cmd, addr, new DataInputStream(new ByteArrayInputStream(data)), data);
                }
                catch (java.io.IOException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            return true;
        }
    }

    LoopBean host, viewer;
    JFrame window;
    JPanel target;

    @AfterEach
    void tearDown() throws Exception
    {
        if (host != null)
            host.stop();
        SwingUtilities.invokeAndWait(() -> {
            if (window != null)
                window.dispose();
            // e.g. the "control given" notice of a remote start
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof java.awt.Dialog && w.isShowing())
                    w.dispose();
        });
    }

    interface Cond
    {
        boolean holds() throws Exception;
    }

    private static void waitFor(String what, Cond cond) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.holds())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    /** What the viewer's panel shows at a screen point (away from the host's pointer). */
    private int shownAt(int x, int y) throws Exception
    {
        final int[] rgb = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            AppSharingObserverPanel p = viewer.getObserverPanel();
            Rectangle aoi = viewer.getAOI();
            p.setSize(aoi.width, aoi.height);
            BufferedImage img = new BufferedImage(aoi.width, aoi.height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            p.paint(g);
            g.dispose();
            rgb[0] = img.getRGB(x - aoi.x, y - aoi.y) & 0xFFFFFF;
        });
        return rgb[0];
    }

    private void share(Color c, Runnable click) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        SwingUtilities.invokeAndWait(() -> {
            window = new JFrame();
            window.setUndecorated(true);
            target = new JPanel();
            target.setBackground(c);
            target.setFocusable(true);
            target.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    target.requestFocusInWindow();
                    click.run();
                }
            });
            window.setContentPane(target);
            window.setBounds(100, 100, 120, 80);
            window.setVisible(true);
        });
        host = new LoopBean(HOST);
        viewer = new LoopBean(VIEWER);
        host.peer = viewer;
        viewer.peer = host;
        host.setColorCompression(0);
        host.requestToHost();
    }

    @Test
    void viewerSeesTheSharedScreenChangeAndTheShareEnd() throws Exception
    {
        share(new Color(0x2060A0), () -> { });
        final Dimension[] size = new Dimension[1];
        viewer.addPropertyChangeListener("size", e -> size[0] = (Dimension)e.getNewValue());

        waitFor("hosting", () -> host.getState() == AppShareBean.ST_HOSTING_DESKTOP);
        waitFor("viewing", () -> viewer.isViewing());
        assertEquals(new Rectangle(host.getAOI()), viewer.getAOI());
        waitFor("size event", () -> size[0] != null && size[0].width > 0);
        waitFor("the window on the viewer", () -> shownAt(200, 160) == 0x2060A0);

        SwingUtilities.invokeAndWait(() -> target.setBackground(new Color(0xC04010)));
        waitFor("the change on the viewer", () -> shownAt(200, 160) == 0xC04010);

        host.setPaused(true);
        assertEquals(AppShareBean.ST_PAUSED, host.getState());
        SwingUtilities.invokeAndWait(() -> target.setBackground(Color.white));
        Thread.sleep(600);
        assertEquals(0xC04010, shownAt(200, 160), "a paused share sends nothing");
        host.setPaused(false);
        waitFor("resumed picture", () -> shownAt(200, 160) == 0xFFFFFF);

        host.stopHosting(AppShareBean.STOP_USER);
        assertEquals(AppShareBean.ST_IDLE, host.getState());
        waitFor("viewer idle", () -> viewer.getState() == AppShareBean.ST_IDLE);
        waitFor("empty size", () -> size[0].width == 0);
    }

    @Test
    void controllerInputArrivesOnTheHostUntilControlIsTakenBack() throws Exception
    {
        AtomicInteger clicks = new AtomicInteger();
        share(Color.gray, () -> clicks.incrementAndGet());
        waitFor("viewing", () -> viewer.isViewing());

        viewer.mouseMoved(new MouseMoveEvent(this, 150, 130));
        Thread.sleep(200);
        assertFalse(new Point(150, 130).equals(MouseInfo.getPointerInfo().getLocation()),
            "no input before control is given");

        host.giveControl(VIEWER, null, false);
        assertTrue(host.isShared());
        waitFor("controlling", () -> viewer.isControlling());

        viewer.mouseMoved(new MouseMoveEvent(this, 150, 130));
        waitFor("pointer moved", () -> new Point(150, 130).equals(MouseInfo.getPointerInfo().getLocation()));
        viewer.buttonInput(new ButtonInputEvent(this, 1, true));
        viewer.buttonInput(new ButtonInputEvent(this, 1, false));
        waitFor("click on the host's button", () -> clicks.get() == 1);

        host.takeControl();
        assertFalse(host.isShared());
        waitFor("control taken back", () -> viewer.getState() == AppShareBean.ST_VIEWING);
        viewer.buttonInput(new ButtonInputEvent(this, 1, true));
        viewer.buttonInput(new ButtonInputEvent(this, 1, false));
        Thread.sleep(300);
        assertEquals(1, clicks.get(), "no input after control is taken back");
    }

    @Test
    void filteredKeystrokeDoesNotReachTheHost() throws Exception
    {
        AtomicInteger typed = new AtomicInteger();
        share(Color.gray, () -> { });
        SwingUtilities.invokeAndWait(() -> {
            target.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyPressed(KeyEvent e)
                {
                    typed.incrementAndGet();
                }
            });
        });
        waitFor("viewing", () -> viewer.isViewing());
        host.giveControl(VIEWER, null, false);
        waitFor("controlling", () -> viewer.isControlling());
        viewer.mouseMoved(new MouseMoveEvent(this, 150, 130));
        viewer.buttonInput(new ButtonInputEvent(this, 1, true));
        viewer.buttonInput(new ButtonInputEvent(this, 1, false));
        waitFor("focus", () -> target.isFocusOwner());

        // Alt+F4 is filtered by default; F5 is not.
        viewer.keyInput(new KeyInputEvent(this, AppSharingObserverPanel.UNDEFINED_CHAR, KeyEvent.VK_ALT, true));
        viewer.keyInput(new KeyInputEvent(this, AppSharingObserverPanel.UNDEFINED_CHAR, KeyEvent.VK_F4, true));
        viewer.keyInput(new KeyInputEvent(this, AppSharingObserverPanel.UNDEFINED_CHAR, KeyEvent.VK_F4, false));
        viewer.keyInput(new KeyInputEvent(this, AppSharingObserverPanel.UNDEFINED_CHAR, KeyEvent.VK_ALT, false));
        Thread.sleep(300);
        int afterAlt = typed.get();   // the Alt press itself arrives
        viewer.keyInput(new KeyInputEvent(this, AppSharingObserverPanel.UNDEFINED_CHAR, KeyEvent.VK_F5, true));
        viewer.keyInput(new KeyInputEvent(this, AppSharingObserverPanel.UNDEFINED_CHAR, KeyEvent.VK_F5, false));
        waitFor("F5 on the host", () -> typed.get() == afterAlt + 1);
        assertEquals(1, afterAlt, "only Alt of Alt+F4 arrived");
    }

    @Test
    void sharedApplicationIsFollowedAndItsCloseEndsTheShare() throws Exception
    {
        share(Color.gray, () -> { });
        waitFor("viewing", () -> viewer.isViewing());
        host.stopHosting(AppShareBean.STOP_USER);
        waitFor("viewer idle", () -> viewer.getState() == AppShareBean.ST_IDLE);
        SwingUtilities.invokeAndWait(() -> window.setTitle("Shared application"));

        AppShareBean.AppWindow app = null;
        for (Object o : AppShareBean.AppWindow.list())
            if ("Shared application".equals(o.toString()))
                app = (AppShareBean.AppWindow)o;
        assertTrue(app != null, "own window listed");

        host.shareApplication(app);
        waitFor("hosting the application", () -> host.getState() == AppShareBean.ST_HOSTING_APP);
        waitFor("viewer sees the window", () -> new Rectangle(100, 100, 120, 80).equals(viewer.getAOI()));

        SwingUtilities.invokeAndWait(() -> window.setLocation(300, 200));
        waitFor("the share follows the window", () -> new Rectangle(300, 200, 120, 80).equals(viewer.getAOI()));

        SwingUtilities.invokeAndWait(() -> window.dispose());
        waitFor("closing the window ends the share", () -> host.getState() == AppShareBean.ST_IDLE
            && viewer.getState() == AppShareBean.ST_IDLE);
    }

    private static void waitForSelector() throws Exception
    {
        waitFor("region selector", () -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof javax.swing.JDialog && w.isShowing() && w.getWidth() > 500 && w.isFocused())
                    return true;
            return false;
        });
    }

    @Test
    void regionDraggedOutOnTheScreenIsSharedAndEscapeCancels() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        host = new LoopBean(HOST);
        java.awt.Robot robot = new java.awt.Robot();

        host.selectRegion();
        assertEquals(AppShareBean.ST_SELECTING, host.getState());
        waitForSelector();
        robot.mouseMove(60, 50);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseMove(160, 100);
        robot.mouseMove(260, 150);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        waitFor("hosting the region", () -> host.getState() == AppShareBean.ST_HOSTING_REGION);
        assertEquals(new Rectangle(60, 50, 200, 100), host.getAOI());
        host.stop();
        assertEquals(AppShareBean.ST_IDLE, host.getState());

        host.selectRegion();
        waitForSelector();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        waitFor("selection cancelled", () -> host.getState() == AppShareBean.ST_IDLE);
    }

    @Test
    void viewerScalesTheSharedScreenDownToFitItsWindow() throws Exception
    {
        share(Color.gray, () -> { });
        waitFor("viewing", () -> viewer.isViewing());
        final int[] scale = {100};
        viewer.addPropertyChangeListener("scale", e -> scale[0] = (Integer)e.getNewValue());
        final JFrame[] f = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            f[0] = new JFrame();
            f[0].setContentPane(viewer);
            f[0].setSize(500, 400);
            f[0].setVisible(true);
        });
        try
        {
            viewer.setScaling(true);
            Rectangle aoi = viewer.getAOI();
            waitFor("scaled", () -> scale[0] < 100);
            // Once the scroll bars are gone the picture fits the view and fills one side of it.
            waitFor("picture fitting the view", () -> {
                Dimension ext = viewer.getObserverPanel().getParent().getSize();
                Dimension pref = viewer.getObserverPanel().getPreferredSize();
                return pref.width <= ext.width && pref.height <= ext.height
                    && (pref.width >= ext.width * 0.97 || pref.height >= ext.height * 0.97);
            });
            assertEquals(viewer.getObserverPanel().getPreferredSize().width,
                (int)(aoi.width * viewer.getScalePercent() / 100.0), 1.0);

            viewer.setScaling(false);
            waitFor("full size", () -> scale[0] == 100);
            assertEquals(aoi.getSize(), viewer.getObserverPanel().getPreferredSize());
        }
        finally
        {
            SwingUtilities.invokeAndWait(() -> f[0].dispose());
        }
    }

    @Test
    void remoteStartWithControlAndRemoteStop() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        host = new LoopBean(HOST);
        viewer = new LoopBean(VIEWER);
        host.peer = viewer;
        viewer.peer = host;

        viewer.sendRemoteStart(HOST, AppShareBean.REMOTE_START_CONTROL, 0);
        waitFor("hosting for the starter", () -> host.isHostingForRemoteStart());
        assertEquals(VIEWER, host.getRemoteStarter());
        waitFor("starter controls", () -> viewer.isControlling());
        assertEquals(VIEWER, viewer.getRemoteStarter());
        assertTrue(host.isShared());

        viewer.sendRemoteStop();
        waitFor("share stopped", () -> host.getState() == AppShareBean.ST_IDLE
            && viewer.getState() == AppShareBean.ST_IDLE);
    }
}
