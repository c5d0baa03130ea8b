package com.dormelio.groupware.imps;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A general interface for a component whose scale factor affects the look
 * of the displayed image.
 *
 */
public interface ScalableComponent {
    /**
     * Paint the display contents at the unscaled size.
     * @param g the graphics context to use.
     */
    public void paintUnscaled(Graphics g);

    /**
     * Get the size of the drawable area in units that are unaffected by the
     * scale factors.
     * @return the size of the drawable area at the unscaled size.
     */
    public Dimension getUnscaledSize();

    /**
     * Get the current scale factor for the X direction.
     * @return the x scale factor.
     */
    public double getScaleFactorX();

    /**
     * Get the current scale factor for the Y direction.
     * @return the y scale factor.
     */
    public double getScaleFactorY();

}
