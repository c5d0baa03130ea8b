/*
 * Shows an undecorated splash window with the branding image above a progress bar and a status
 * line. It is built once in the constructor and placed on the screen using the image's dimensions.
 * Callers report startup progress through setProgress from any thread: on the event thread the
 * update is painted at once, and from other threads it is queued onto the event thread.
 */
package com.dormelio.vclass.client;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.Border;

/**
*
* The User Interface class for the VClass splash screen.
*/
public class VClassSplash extends JWindow
{
    // used internally
    I18n i18n = new I18n(this);

    I18n branding = null;  // branding i18n object
    JLabel label = new JLabel();
    JProgressBar progress = new JProgressBar();
    JLabel message = new JLabel();

    JPanel panel = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();

    public VClassSplash(I18n branding)
    {
        this.branding = branding; // save the branding i18n object

        // A failure while building the window is logged, not thrown, so the caller still gets a
        // window object.
        try {
            jbInit();
        } catch (Exception e) {
            Debug.exception(this, "VClassSplash", e, true);
        }
    }

    Border border1;

    private void jbInit() throws Exception {

        ImageIcon image = branding.getIcon("VClassSplash.image");
        // The centering offsets use the icon size, not the packed window size. Example: a 1024x768
        // screen and a 400x300 image give x=312, y=234.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (screen.width - image.getIconWidth()) / 2;
        int y = (screen.height - image.getIconHeight()) / 2;

        label.setIcon(image);
        message.setText(i18n.getString("VClassSplash.initializing"));

        panel.setLayout(borderLayout2);
        // OS code 202 gets no line border
        if (Platform.getOS() != 202) {
            border1 = BorderFactory.createLineBorder(Color.gray, 1);
            panel.setBorder(border1);
        }

        getContentPane().add(panel, BorderLayout.CENTER);

        JPanel lowerPanel = new JPanel(new BorderLayout(6, 6));
        lowerPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        lowerPanel.add(progress, BorderLayout.CENTER);
        lowerPanel.add(message, BorderLayout.SOUTH);

        panel.add(lowerPanel, BorderLayout.SOUTH);
        panel.add(label,  BorderLayout.CENTER);

        pack();

        // Keeps the size from pack() and moves only the origin to the precomputed position.
        setBounds(x, y, getBounds().width, getBounds().height);
    }

    public void setProgress(final int at, final int max, final String msg)
    {
        if (Swing.isEventThread()) {
            setProgressImpl(at, max, msg);

            // The update is painted at once because during startup the event thread may not get
            // back to normal repainting soon. getGraphics is null while the window is not
            // displayable, in which case the paint is skipped.
            Graphics g = getGraphics();
            if (g != null) {
                paint(g);
                g.dispose();
            }
        } else {
            // From other threads the update is only queued, with no forced paint; the parameters
            // are final so this runnable can capture them.
            Debug.swingInvokeLater(new Runnable() {
                public void run()
                {
                    setProgressImpl(at, max, msg);
                }
            });
        }
    }

    /**
     * Only values that differ are set, which avoids needless change events and repaints. A null
     * msg leaves the current text unchanged.
     */
    private void setProgressImpl(int at, int max, String msg)
    {
        if (progress.getMinimum() != 0) {
            progress.setMinimum(0);
        }
        // The maximum is set before the value because the bar clamps its value to the current
        // range. Example: with the old max at 5, setting at=8 first would store 5.
        if (progress.getMaximum() != max) {
            progress.setMaximum(max);
        }
        if (progress.getValue() != at) {
            progress.setValue(at);
        }

        if ((msg != null) && (!msg.equals(message.getText()))) {
            message.setText(msg);
        }
    }

}
