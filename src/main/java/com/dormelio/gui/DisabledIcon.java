package com.dormelio.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * The <code>DisabledIcon</code> object paints a disabled look of another
 * icon.
 */
public class DisabledIcon implements Icon
{
   /**
    * Zero ARGB with the alpha flag set is fully transparent black. It clears the buffer so pixels
    * the wrapped icon leaves untouched stay see-through.
    */
   private static final Color TRANSPARENT_FILL = new Color(0, true);

   /**
    * May be null; a null icon reports a 0 by 0 size and paints nothing.
    */
   private Icon icon = null;


   /**
    * Construct a disabled icon based on the given icon.
    *
    * @param icon the icon use as the base for the disabled icon
    */
   public DisabledIcon( Icon icon )
   {
      this.icon = icon;
   }

   /**
    * Get the height of the icon.
    *
    * @return the height in pixels of the icon
    */
   public int getIconHeight()
   {
      if( icon == null )
         return 0;
      return icon.getIconHeight();
   }

   /**
    * Get the width of the icon.
    *
    * @return the width in pixels of the icon
    */
   public int getIconWidth()
   {
      if( icon == null )
         return 0;
      return icon.getIconWidth();
   }

   /**
    * Paint the icon
    *
    * @param c  the parent component, which may be null
    * @param g  the destination graphics context to draw the icon into
    * @param x  the left edge of the drawn icon in the graphics context in user
    *           space units. User space is typically measured in pixels.
    * @param y  the upper edge of the drawn icon in the graphics context in user
    *           space units. User space is typically measured in pixels.
    */
   public void paintIcon( Component c, Graphics g, int x, int y )
   {
      if( icon == null )
         return;

      Graphics2D g2 = null;
      BufferedImage img = null;
      int w = icon.getIconWidth();
      int h = icon.getIconHeight();

      // BufferedImage rejects a width or height below 1 with an IllegalArgumentException, so such
      // icons draw nothing.
      if( w < 1 || h < 1 )
         return;

      try
      {
         // Prepare source image.
         img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
         // The nested finally disposes the buffer's graphics even when the wrapped icon throws
         // while painting.
         try
         {
            g2 = img.createGraphics();
            g2.setColor(TRANSPARENT_FILL);
            g2.fillRect(0, 0, w, h);
            // Drawn at the buffer origin; the caller's x and y apply only when the finished image
            // is drawn.
            icon.paintIcon(c, g2, 0, 0);
         }
         finally
         {
            if( g2 != null )
               g2.dispose();
         }

         // Transform the image to the disabled look
         dechromifyImage(img, w, h);

         // Paint the image.
         g.drawImage(img, x, y, c);
      }
      finally
      {
         // Runs on every exit, including exceptions from painting, to release the image's cached
         // resources.
         if( img != null )
            img.flush();
      }
   }

   public String toString()
   {
      return new StringBuffer("DisabledIcon: ")
         .append("icon={").append(icon).append("}")
         .toString();
   }

   /**
    * Transform RGB pixels to a disabled look.
    *
    * @param img      the disabled icon
    * @param w        the width of the image
    * @param h        the height of the image
    */
   private static void dechromifyImage( BufferedImage img, int w, int h )
   {
      int[] pixels = new int[w * h];
      // Row-major with a scan width of w, one packed 0xAARRGGBB int per pixel, the form
      // dechromifyPixel expects.
      img.getRGB(0, 0, w, h, pixels, 0, w);

      for( int ix = 0; ix < pixels.length; ix++ )
         pixels[ix] = dechromifyPixel(pixels[ix]);

      img.setRGB(0, 0, w, h, pixels, 0, w);
   }

   /**
    * De-saturate and brighten a packed RGBA value.
    *
    * @param rgb   the RGBA value in packed ARGB format (ie. <code>0xAARRGGBB</code>)
    * @return      the modified packed ARGB value
    */
   private static int dechromifyPixel( int rgb )
   {
      // Return fully transparent.
      if( (rgb & 0xFF000000) == 0 )
         return 0x00000000;

      // Convert from RGB to weighted luminance, converted to simple grey.
      int gray = (int)( 0.3 * ((rgb >> 16) & 0xFF)
                       + 0.59 * ((rgb >> 8) & 0xFF)
                       + 0.11 * (rgb & 0xFF) );

      // Brighten the gray a little
      gray = 255 - (255 - gray) / 2;
      if( gray < 0 )
         gray = 0;
      if( gray > 255 )
         gray = 255;

      // Repack to ARGB format.
      return (rgb & 0xFF000000)
               | (gray << 16)
               | (gray <<  8)
               | (gray <<  0);
   }
}
