package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * This class takes a snapshot of desktop screens and allows subimages of it to
 * be retrieved.  Snapshots can be done for a specific region or for the entire
 * screen.
 */

public class ScreenSnapshot
{
   /**
    * Only ever read by isAvailable(); it starts true and nothing in this class sets it false.
    */
   static boolean isOK = true;
   /** Robot used for screen capture */
   static Robot robot = null;
   /**
    * Set after an OutOfMemoryError so that the next capture runs a garbage collection before
    * allocating its image. It is cleared again as soon as that collection runs.
    */
   static boolean forceGC = false;

   /**
    * These flags choose whether each screen robot gets desktop or device coordinates in
    * compositeAllScreens.
    */
   private static final boolean IS_JAGUAR =
      Platform.checkOSVersion(202,"10.2*");
   private static final boolean IS_PANTHER_131 =
      Platform.checkOSVersion(202,"10.3*") && Platform.checkJavaVersion("1.3.1");



   /**
    * Pixel (0,0) of the image is the screen point bounds.x,bounds.y. The image and bounds are
    * replaced together, so they always describe the same capture.
    */
   BufferedImage image = null;
   Rectangle bounds = new Rectangle();
   long timeStamp = 0;

   /**
    * Get a string description of this snapshot.
    *
    * @return string description
    */
   public String toString()
   {
      return getClass().getName() + " time=" + timeStamp + " (" +
            ((System.currentTimeMillis() - timeStamp) + " msec ago)") +
            " bounds=" + bounds + " image=" + image;
   }

   /**
    * Tells whether screen snapshots can be taken on this system.
    *
    * @return true if snapshots are supported
    */
   public static boolean isAvailable()
   {
      return isOK;
   }

   /**
    * Tells whether the snapshot is populated.
    *
    * @return true if the snapshot is ready
    */
   public boolean hasSnapshot()
   {
      // Both checks are needed because clear() empties the bounds and also drops the image.
      return !bounds.isEmpty() && image != null;
   }

   /**
    * Get the bounds of the current snapshot.
    *
    * @return bounds
    */
   public Rectangle getBounds()
   {
      return bounds;
   }

   /**
    * Get the time stamp of the currently stored snapshot. This returns the
    * result of System.currentTimeMillis() at the time the snapshot was
    * taken.
    *
    * @return time stamp
    */
   public long getSnapTime()
   {
      return timeStamp;
   }

   /**
    * Clear the current snapshot.  Clears the image and set the bounds to
    * zero size rectangle at origin.
    */
   public void clear()
   {
      bounds.setBounds(0, 0, 0, 0);

      if(image != null)
         image.flush();

      image = null;
      timeStamp = 0;
   }

   /**
    * Take a snapshot of the whole desktop, covering all screens.
    *
    * @return true if successful
    */
   public boolean takeSnapshot()
   {
      return takeSnapshot(Compatibility.getDesktopBounds());
   }

   /**
    * Take a snapshot of the specific screen area.  Cuts the snapshot up into
    * each separate screen, takes snapshots of those and composites them into
    * a single image for the request.
    *
    * @param area area to capture
    * @return true if successful
    */
   public boolean takeSnapshot(Rectangle area)
   {
      boolean success = false;

      try
      {
         // The previous image stays live until the new capture succeeds. A failed capture that
         // returns null therefore leaves the old snapshot, bounds and time stamp unchanged.
         BufferedImage oldImg = image;
         BufferedImage newImage = null;

         newImage = captureAllScreens(area);

         if (newImage == null)
         {
            return false;
         }

         image = newImage;
         bounds.setBounds(area);

         success = true;
         timeStamp = System.currentTimeMillis();

         // Flushed only after the replacement is installed. Subimages handed out earlier share its
         // backing store.
         if (oldImg != null)
         {
            oldImg.flush();
         }
      }
      catch (Exception ex)
      {
         // An exception, unlike a null capture, discards the old snapshot too.
         clear();
         success = false;

         Debug.exception(this, "takeSnapshot", ex, true,
               "area=" + area);
      }

      return success;
   }

   /**
    * Get the image of the snapshot. This requires that a snapshot has been
    * successfully taken prior to this call. If no snapshot has been taken,
    * or none is available, or the snapshot is empty then null is returned.
    *
    * @return snapshot image or null if no snapshot exists.
    */
   public Image getImage()
   {
      return (bounds.isEmpty() || image == null ? null : image);
   }

   /**
    * Get a subimage of the snapshot for a particular rectangular area. This
    * requires that a snapshot has been successfully taken prior to this call.
    * If no snapshot has been taken, or none is available, or the snapshot is
    * empty then null is returned.
    * <p>
    * If the request area does not intersect the snapshot bounds then a null
    * image is returned. Otherwise, a subimage of the snapshot is returned
    * with the intersection area.
    * <p>
    * The returned image is a subimage of the snapshot so it shares the same
    * backing store. This means that the returned image might change if the
    * snapshot is replaced between the time this call is made and the time the
    * returned image is accessed. The caller should hold a reference to the
    * returned image that is independent of the snapshot reference to ensure
    * that the subimage remains valid.
    *
    * @param area screen bounds of area to get image for
    * @return snapshot image or null if no snapshot exists.
    */
   public Image getImage(Rectangle area)
   {
      if(bounds.isEmpty() || image == null)
         return null;

      // Example: bounds (100,50,800,600) and area (150,80,40,30) give clip (150,80,40,30). That
      // becomes (50,30,40,30) in image coordinates.
      Rectangle clip = bounds.intersection(area);

      if(clip.isEmpty())
         return null;

      // A request covering the whole snapshot returns the stored image itself rather than a
      // subimage.
      if(clip.equals(bounds))
         return image;

      Point loc = bounds.getLocation();

      clip.translate(-loc.x, -loc.y);

      return image.getSubimage(clip.x, clip.y, clip.width, clip.height);
   }

   /**
    * Get a scaled subimage of the snapshot for a particular area. If no
    * snapshot is available then null is returned.
    * <p>
    * The specific area being requested is scaled to the requested size. If
    * the area does not intersect the snapshot then null is returned.
    * <p>
    * Each pixel in the returned image is an average of the pixels of the
    * source image that it covers.
    *
    * @param area screen bounds of area to get image for
    * @param width target image width in output device coordinates
    * @param height target image height in output device coordinates
    * @return image containing the requested image or null if problems occur
    */
   public Image getScaledImage(Rectangle area, int width, int height)
   {
      return getScaledImage(area, width, height, false);
   }

   /**
    * Get a scaled subimage of the snapshot for a particular area. If no
    * snapshot is available then null is returned.
    * <p>
    * The specific area being requested is scaled to the requested size. If
    * the area does not intersect the snapshot then null is returned.
    * <p>
    * Unless the fast algorithm is requested, each pixel in the returned
    * image is an average of the pixels of the source image that it covers;
    * the fast algorithm picks a single source pixel instead.
    *
    * @param area screen bounds of area to get image for
    * @param width target image width in output device coordinates
    * @param height target image height in output device coordinates
    * @param fast true if a cheap/fast algorithm should be used, false for a
    * more accurate but slower algorithm
    * @return image containing the requested image or null if problems occur
    */
   public Image getScaledImage(Rectangle area, int width, int height, boolean fast)
   {
      if(bounds.isEmpty() || image == null)
         return null;

      // The clip is computed in screen coordinates and then made relative to the image origin. The
      // source area can only shrink to what was captured.
      Rectangle clip = bounds.intersection(area);

      if(clip.isEmpty())
         return null;

      Point loc = bounds.getLocation();

      clip.translate(-loc.x, -loc.y);

      if(width <= 0 || height <= 0)
         return null;

      BufferedImage srcImage = image;
      if(srcImage == null)
         return null;

      // Destination pixels are filled row by row, so pix equals y * width + x.
      int[] pixels = new int[width * height];
      // Example: clip.width 200 and width 50 give xScale 4, so each output column covers about 4
      // source columns.
      double xScale = (double) clip.width / width;
      double yScale = (double) clip.height / height;

      for(int y = 0, pix = 0; y < height; y++)
      {
         double yImg = y * yScale;
         // Adding 0.5 before the cast rounds the source coordinate to the nearest pixel.
         int yInt = (int) (yImg + 0.5);
         if(yInt >= clip.height)
            yInt = clip.height - 1;

         for(int x = 0; x < width; x++)
         {
            double xImg = x * xScale;
            int xInt = (int) (xImg + 0.5);
            if(xInt >= clip.width)
               xInt = clip.width - 1;

            int val;

            if(fast)
            {
               val = srcImage.getRGB(clip.x + xInt, clip.y + yInt);
            }
            else
            {
               // The block runs from this column's start up to the next column's start, capped at
               // the last pixel of the clip. With xScale 4 and x = 3: xInt 12, xNext 16, xCount 4.
               int xNext = (int) (((x + 1) * xScale) + 0.5);
               if(xNext >= clip.width)
                  xNext = clip.width - 1;

               int yNext = (int) (((y + 1) * yScale) + 0.5);
               if(yNext >= clip.height)
                  yNext = clip.height - 1;

               int xCount = xNext - xInt;
               int yCount = yNext - yInt;

               // When upscaling, neighbouring output pixels can map to the same source pixel. The
               // count is forced to at least 1 so every output pixel samples something and total
               // is never zero.
               if(xCount < 1)
                  xCount = 1;

               if(yCount < 1)
                  yCount = 1;

               int total = xCount * yCount;
               int red = 0;
               int grn = 0;
               int blu = 0;

               for(int iy = 0; iy < yCount; iy++)
               {
                  for(int ix = 0; ix < xCount; ix++)
                  {
                     int cur = srcImage.getRGB(clip.x + xInt + ix,
                        clip.y + yInt + iy);

                     red += (cur >> 16) & 0xff;
                     grn += (cur >> 8) & 0xff;
                     blu += (cur) & 0xff;
                  }
               }

               // Adding total/2 rounds the average to nearest. With 16 samples summing to 2000,
               // the result is (2000 + 8) / 16 = 125.
               red = ((red + total / 2) / total) & 0xff;
               grn = ((grn + total / 2) / total) & 0xff;
               blu = ((blu + total / 2) / total) & 0xff;

               // The alpha is forced opaque; the result image is TYPE_INT_RGB in any case.
               val = 0xff000000 | (red << 16) | (grn << 8) | blu;
            }

            pixels[pix++] = val;
         }
      }

      BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      result.setRGB(0, 0, width, height, pixels, 0, width);
      return result;
   }

   /**
    * Low level method for capturing an image of all screens and taking the
    * region from it.
    *
    * @param area screen capture area
    * @return image or null for a failure
    * @throws java.awt.AWTException if the robot cannot be created
    */
   private synchronized static BufferedImage captureAllScreens(Rectangle area)
         throws AWTException
   {
      if (robot == null)
      {
         robot = new Robot();
      }

      if (GUIDebug.APP_SNAP.show())
         Debug.message(ScreenSnapshot.class, "captureAllScreens",
               "Capture desktop: " + area);

      if (forceGC)
      {
         forceGC = false;

         Debug.message(ScreenSnapshot.class, "captureAllScreens", "Forcing GC...");

         System.gc();

         if (GUIDebug.APP_SNAP.show())
         {
            Debug.message(ScreenSnapshot.class, "captureAllScreens",
                  "After GC: " + Platform.getMemoryStatus());
         }
      }

      // Waits 100 ms and then for the event queue to drain, so pending repaints reach the screen
      // before it is captured.
      robot.delay(100);
      robot.waitForIdle();

      BufferedImage result = null;
      Graphics2D gc = null;

      try
      {
         // One image spans the whole requested area. Parts of it that no screen covers are left as
         // the image's initial contents.
         result = new BufferedImage(area.width, area.height,
               BufferedImage.TYPE_INT_RGB);
         gc = null;
      }
      catch (OutOfMemoryError oome)
      {
         Debug.error(ScreenSnapshot.class, "captureAllScreens",
               "Failed to create " + area.width + "x" + area.height +
               " snapshot image: " + oome);
         // Collects at once to recover from the failure, and flags the next capture to collect
         // before trying again.
         System.gc();

         forceGC = true;

         return null;
      }

      try
      {
         gc = result.createGraphics();

         // On failure the partly drawn image is flushed and discarded rather than returned.
         if (!compositeAllScreens(area, gc))
         {
            result.flush();
            return null;
         }
      }
      finally
      {
         if (gc != null)
         {
            gc.dispose();
         }
      }

      if (GUIDebug.APP_SNAP.show())
         Debug.message(ScreenSnapshot.class, "captureAllScreens",
               "Memory: " + Platform.getMemoryStatus());

      return result;
   }

   /**
    * Composite individual screens into an overall snapshot.
    *
    * @param area screen bounds of area to snapshot
    * @param gc graphics context for the snapshot
    * @return true if successful
    */
   private static boolean compositeAllScreens(Rectangle area, Graphics2D gc)
   {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice mainScreen = ge.getDefaultScreenDevice();
      GraphicsDevice[] screens = ge.getScreenDevices();

      for (int ix = 0; ix < screens.length; ix++)
      {
         // A non-main screen reporting origin (0,0) is taken to overlap the main screen in desktop
         // space. It is skipped so the same region is not drawn twice.
         boolean isMain = (mainScreen == screens[ix]);

         GraphicsConfiguration gConfig = screens[ix].getDefaultConfiguration();
         Rectangle bounds = gConfig.getBounds();

         if (bounds == null)
         {
            if (GUIDebug.APP_SNAP.show())
            {
               Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                     "Config has no bounds: " + gConfig);
            }
         }
         else
         {
            if (GUIDebug.APP_SNAP.show())
            {
               Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                     "Default config: " + gConfig + " " + bounds);
            }

            if (!isMain && (bounds.x == 0) && (bounds.y == 0))
            {
               if (GUIDebug.APP_SNAP.show())
               {
                  Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                        "Skipping display overlapping in virtual space: " +
                        screens[ix].getIDstring() +
                        " [" + bounds.x + "," + bounds.y + "] " +
                        bounds.width + "x" + bounds.height);
               }

               continue;
            }
            else
            {
               try
               {
                  Robot displayBot = new Robot(screens[ix]);

                  if (GUIDebug.APP_SNAP.show())
                  {
                     Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                           "Capturing " + screens[ix].getIDstring() +
                           ((screens[ix] == mainScreen) ? " (Main)" : "") +
                           " [" + bounds.x + "," + bounds.y + "] " +
                           bounds.width + "x" + bounds.height);
                  }

                  if (GUIDebug.APP_SNAP.show())
                  {
                     Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                           "Intersecting display with " + area);
                  }

                  // Example: area (0,0,3200,1200) and a screen at (1600,0,1600,1200) give capArea
                  // (1600,0,1600,1200). That capture is drawn at (1600,0) in the result and, in
                  // device coordinates, requested as (0,0,1600,1200).
                  Rectangle capArea = area.intersection(bounds);

                  if (capArea.isEmpty())
                  {
                     if (GUIDebug.APP_SNAP.show())
                     {
                        Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                              "Screen capture area is empty: " + capArea + " / " + area);
                     }

                     continue;
                  }
                  else
                  {
                     int posX = capArea.x - area.x;
                     int posY = capArea.y - area.y;

                     if (GUIDebug.APP_SNAP.show())
                     {
                        Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                              "Desktop capture area: " + capArea);
                     }

                     // Convert to device coordinates, except on the Mac OS
                     // versions whose robots take desktop coordinates
                     if (!IS_JAGUAR && !IS_PANTHER_131)
                     {
                        capArea.x -= bounds.x;
                        capArea.y -= bounds.y;
                     }

                     if (GUIDebug.APP_SNAP.show())
                     {
                        Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                              "Device capture area: " + capArea);
                     }

                     BufferedImage screenCap =
                        displayBot.createScreenCapture(capArea);

                     if (GUIDebug.APP_SNAP.show())
                     {
                        Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                              "Compositing image at " + posX + "," + posY);
                     }

                     gc.drawImage(screenCap, posX, posY, null);

                     screenCap.flush();
                  }
               }
               catch (Throwable ex)
               {
                  String message = "while capturing display " +
                        screens[ix].getIDstring() +
                        " @ " + bounds.x + "," + bounds.y + " for " +
                        bounds.width + "x" + bounds.height +
                        " in desktop " +
                        area.x + "," + area.y + " " + area.width + "x" +
                        area.height;

                  // Any failure on one screen aborts the whole composite. Running out of memory is
                  // logged briefly and triggers a collection before the next capture.
                  if (ex instanceof OutOfMemoryError)
                  {
                     Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                           ex + ": " + message);
                     forceGC = true;
                  }
                  else
                  {
                     Debug.exception(ScreenSnapshot.class, "compositeAllScreens",
                           ex, true, message);
                  }

                  return false;
               }
            }
         }
      }

      return true;
   }
}
