package com.dormelio.groupware.video.module;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * A component that shows the frames of one video view, scaled to its size,
 * with an optional text (such as the frame rate) in its lower left corner and
 * an optional watermark text across its middle.
 */
public class VideoDisplayPanel extends JComponent
{
    /** The frame shown, or null when the view is cleared. */
    private BufferedImage image = null;

    private String text = null;

    private String watermarkText = null;

    /**
     * Creates a cleared view of the given size.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     */
    public VideoDisplayPanel(int width, int height)
    {
        setOpaque(true);
        setBackground(Color.black);
        setForeground(Color.white);
        setPanelSize(width, height);
    }

    /**
     * Sets the size of the view.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     */
    public void setPanelSize(int width, int height)
    {
        Dimension d = new Dimension(width, height);

        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        revalidate();
        repaint();
    }

    /**
     * Clears the view to black.
     */
    public void clear()
    {
        synchronized (this) {
            image = null;
        }
        repaint();
    }

    /**
     * Shows a frame.
     *
     * @param width the width of the frame
     * @param height the height of the frame
     * @param pixels the frame, packed RGB in rows
     */
    public void newFrame(int width, int height, int[] pixels)
    {
        synchronized (this) {
            if (image == null || image.getWidth() != width || image.getHeight() != height) {
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            }
            image.setRGB(0, 0, width, height, pixels, 0, width);
        }
        repaint();
    }

    /**
     * Sets the text shown in the lower left corner, or null for none.
     *
     * @param text the text
     */
    public void setText(String text)
    {
        if (text == null ? this.text != null : !text.equals(this.text)) {
            this.text = text;
            repaint();
        }
    }

    /**
     * Gets the watermark text.
     *
     * @return the text, or null if none is shown
     */
    public String getWatermarkText()
    {
        return watermarkText;
    }

    /**
     * Sets the text shown across the middle of the view, or null for none.
     *
     * @param text the text
     */
    public void setWatermarkText(String text)
    {
        if (text == null ? watermarkText != null : !text.equals(watermarkText)) {
            watermarkText = text;
            repaint();
        }
    }

    protected void paintComponent(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();

        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);

        synchronized (this) {
            if (image != null) {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, 0, 0, w, h, null);
            }
        }

        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();

        if (watermarkText != null) {
            g.drawString(watermarkText, (w - fm.stringWidth(watermarkText)) / 2,
                    (h + fm.getAscent()) / 2);
        }

        if (text != null) {
            g.drawString(text, 4, h - fm.getDescent() - 2);
        }
    }
}
