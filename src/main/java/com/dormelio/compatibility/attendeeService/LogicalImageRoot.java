package com.dormelio.compatibility.attendeeService;

import com.dormelio.groupware.imps.ScalableComponent;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class is used to hold the unprocessed output of a Frame or other
 * component that will be monitored for changes using the SwingCaptureFrame or
 * other Swing monitoring components.
 * <P>
 * Its paintDirtyComponents() is used to update image information for the
 * LogicalImageRoot.  The changed areas are turned into tiles which are
 * cached and sent through the associated AttendeeService.
 */
public class LogicalImageRoot
{
   // debug flags: show repaint rectangle, debug display
   private final static boolean SHOW_REPAINT = false;
   private final static boolean DEBUG_DISPLAY = false;
   /**
    * Returned by getSize while the output size is empty, so callers never see a zero dimension.
    */
   private final static Dimension MIN_DIMENSION = new Dimension(1, 1);
   /**
    * Fill colour for newly allocated buffers, so areas not yet painted read as white.
    */
   private final static Color CLEAR = Color.white;
   // The container whose image data is processed by this LogicalImageRoot.
   private Container logicalRoot;
   // Common root for all Swing objects.
   private Container commonRoot;
   // Size of the container whose image data is being processed by this
   // LogicalImageRoot.  That is, the image output by the Container.paint()
   // call.
   private Dimension componentSize = new Dimension();
   // Upper limit for the output image size.  If outputSize is null, the
   // output size is limited only by the component size and the image size
   // of the AttendeeService.
   private Dimension outputSize = null;
   // The Rectangle that includes all changes that need to be made to
   // this LogicalImageRoot.
   public Rectangle dirtyArea = null;
   // The highest dirty level named by this LogicalImageRoot
   public int dirtyLevel = Integer.MIN_VALUE;
   // The highest dirty container named by this LogicalImageRoot
   public Container dirtyContainer;
   // Size of the Container when it was last converted to the image rectangle.
   private Dimension realSize = new Dimension();
   // ImageDialog used for debugging of BufferedImage
   static class ImageDialog extends JDialog
   {
      Image img;
      JPanel displayPanel;
      JLabel label;
      private final LogicalImageRoot owner;

      public ImageDialog(LogicalImageRoot owner, Frame frame, String title)
      {
         super(frame, title);
         this.owner = owner;
         img = null;
         displayPanel = new JPanel()
         {

            @Override
            public void paint(Graphics g)
            {
               if (img != null)
               {
                  // Draws at the origin without clearing the background; setImg sets the preferred
                  // size to the image size.
                  g.drawImage(img, 0, 0, null);
               }
            }
         };

         label = new JLabel();
         getContentPane().setLayout(new java.awt.BorderLayout());
         getContentPane().add(displayPanel, BorderLayout.SOUTH);
         getContentPane().add(label, BorderLayout.NORTH);

      }

      public ImageDialog(LogicalImageRoot owner, Container container, String title)
      {
         this(owner, getFrame(container), title);
      }

      public void repaintImg(int x, int y, int w, int h)
      {
         displayPanel.repaint(x, y, w, h);
      }

      public void repaintImg(Rectangle rect)
      {
         displayPanel.repaint(rect.x, rect.y, rect.width, rect.height);
      }

      public Container getDisplay()
      {
         return displayPanel;
      }

      /**
       * pixels are row-major with a scan width of width and need at least width * height entries.
       * TYPE_INT_RGB ignores the alpha byte.
       */
      public void setImg(int width, int height, int[] pixels)
      {
         BufferedImage debugImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
         debugImage.setRGB(0, 0, width, height, pixels, 0, width);
         setImg(debugImage);
      }

      public void setImg(final Image img)
      {
         this.img = img;

         if (img != null)
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  // Reads the img field when run, not the argument, so a later setImg made before
                  // this runs shows the newer image.
                  Dimension newSize = new Dimension(LogicalImageRoot.ImageDialog.this.img.getWidth(null), LogicalImageRoot.ImageDialog.this.img.getHeight(null));
                  if (LogicalImageRoot.ImageDialog.this.img != null)
                  {
                     LogicalImageRoot.ImageDialog.this.label.setText("Image: (" + LogicalImageRoot.ImageDialog.this.img.getWidth(null) + ", " + LogicalImageRoot.ImageDialog.this.img.getHeight(null) + ")");
                  }
                  else
                  {
                     LogicalImageRoot.ImageDialog.this.label.setText("Null Image");
                  }

                  displayPanel.setPreferredSize(newSize);
                  pack();
                  repaint();
               }
            });
         }
      }
   }
   // The image buffer used by this LogicalImageRoot
   private BufferedImage imageBuffer = null;
   // Feed that receives the size changes and tiles.
   private AttendeeService feed;
   // Capture imaged used for measuring the differences in the logicalRoot.
   private BufferedImage captureImage = null;
   // Pixels as a one-dimensional array.
   private int[] capturePixels = null;
   // Intermediate image used to generate data for transmitting.
   private BufferedImage updateImage = null;
   // Pixels of UpdateImage.
   private int[] updatePixels = null;
   // Cache of current tiles.
   private TileCache tileCache = new TileCache();
   // Used to synchronize access to several arrays in this class. 
   private Object lock = new Object()
   {
   };
   // Frame used to display debug information.
   private ImageDialog currentDialog;
   private ImageDialog baseImageDialog;
   private ImageDialog updateDialog;
   // Type of encoding used to send tiles (1 is lossless).
   private byte encoding = 1;

   /**
    * Creates a new LogicalImageRoot from the logical root and the associated
    * feed.
    *
    * @param logicalRoot component for which output will be processed and
    * streamed
    * @param feed AttendeeService associated with this Image Root
    */
   public LogicalImageRoot(Container logicalRoot, AttendeeService feed)
   {
      this.logicalRoot = logicalRoot;
      commonRoot = null;
      this.feed = feed;
   }

   /**
    * Does nothing.
    */
   public void dispose()
   {
   }

   /**
    * Returns the Common Root tree of the current RepaintManager.
    *
    * @return Swing component at the root of this repaint manager
    */
   public Container getCommonRoot()
   {
      // Looked up on the first call and cached; later changes to the component tree are not picked
      // up.
      if (commonRoot == null)
      {
         commonRoot = ComponentRepaintManager.returnRoot(logicalRoot);
      }

      return commonRoot;
   }

   /**
    * Returns the object used to synchronize this class.
    *
    * @return object used for synchronization by this class
    */
   public Object getLock()
   {
      return lock;
   }

   /**
    * Returns the size of the current component; the unscaled size if the
    * component is scalable.
    *
    * @return size of the component represented in this logical image
    */
   public Dimension getComponentSize()
   {
      boolean componentIsScalable = logicalRoot instanceof ScalableComponent;
      Dimension componentSize;

      if (componentIsScalable)
      {
         ScalableComponent scalableComponent = (ScalableComponent) logicalRoot;

         componentSize = scalableComponent.getUnscaledSize();
      } 
      else
      {
         // realSize changes only in paintDirtyComponents, so before the first paint a plain
         // component reports 0x0. The field itself is returned, not a copy.
         componentSize = realSize;
      }

      return componentSize;
   }

   /**
    * Returns the output size; this is the component size limited by the
    * image size and the output size, if set.
    *
    * @return size of the component represented in this logical image
    */
   public Dimension getOutputSize()
   {
      // dimension for output size
      Dimension outputSize = new Dimension(getComponentSize());

      // if image size is set, it may be less than the component size
      // otherwise it won't make outputSize bigger than component size
      if (AttendeeService.isImageSizeSet())
      {
         if (AttendeeService.getImageSize().width < outputSize.width)
         {
            outputSize.width = AttendeeService.getImageSize().width;
         }

         if (AttendeeService.getImageSize().height < outputSize.height)
         {
            outputSize.height = AttendeeService.getImageSize().height;
         }

      }

      // if output size is set, it may only reduce the size
      if (this.outputSize != null)
      {
         if (this.outputSize.width < outputSize.width)
         {
            outputSize.width = this.outputSize.width;
         }

         if (this.outputSize.height < outputSize.height)
         {
            outputSize.height = this.outputSize.height;
         }

      }

      // Each axis is the smallest of the component size, the service image size and the local
      // limit. A 1024x768 component with an 800x600 image size and a 900x500 limit gives 800x500.
      return outputSize;
   }

   /**
    * Returns the logical root object.  This is the objects whose
    * output is being monitored.
    *
    * @return RepaintManager's logical root object
    */
   public Container getLogicalRoot()
   {
      return logicalRoot;
   }

   /**
    * Update the current rectangle to largest rectangle for all
    * damaged components for the level.  In the event that there are multiple
    * containers with a level to be updated, the container with the highest
    * level number is kept.
    *
    * @param x    x position of the damaged component
    * @param y    y position of the damaged component
    * @param w    width of the damaged component
    * @param h    height of the damaged component
    * @param currentContainer the current container
    * @param currentDirtyLevel the current dirty level
    */
   public void setDirtyUnion(int x, int y, int w, int h, Container currentContainer, int currentDirtyLevel)
   {
      synchronized (lock)
      {
         Rectangle rect = new Rectangle(x, y, w, h);

         // Convert the rettangle into logical root coordinates.
         SwingUtilities.convertRectangle(currentContainer, rect, logicalRoot);

         // Now limit the rectangle to the area of the logical root.        
         SwingUtilities.computeIntersection(0, 0, logicalRoot.getWidth(), logicalRoot.getHeight(), rect);
         // The first call after a paint adopts this rectangle object, and later calls grow it in
         // place.
         if (dirtyArea == null)
         {
            dirtyArea = rect;
         } 
         else
         {
            SwingUtilities.computeUnion(rect.x, rect.y, rect.width, rect.height, dirtyArea);
         }

         // Strictly greater, so on a tie the first container seen is kept. Right after a paint,
         // any level above Integer.MIN_VALUE wins.
         if (currentDirtyLevel > dirtyLevel)
         {
            dirtyContainer = currentContainer;
            dirtyLevel = currentDirtyLevel;
         }

      }
   }

   /**
    * Paint all of the components contained in this root that are dirty.
    * The changed area is drawn into the update image and turned into tiles
    * which are streamed through this LogicalImageRoot.
    */
   public void paintDirtyComponents()
   {
      boolean fullImage = false;
      ScalableComponent scalableComponent = null;
      double scaleGraphics = 1.0;
      // updateArea holds the scaled dirty region when scaling is required.

      Rectangle updateArea = new Rectangle();
      synchronized (lock)
      {
         // Taken once so every tile from this pass carries the same time.
         long frameTime = AttendeeService.sessionTime();

         // do nothing if dirty area is null or invalid
         if (dirtyArea == null || dirtyArea.width < 0 || dirtyArea.height < 0)
         {
            return;
         }

         // set realSize to the size of the real image, which may be scaled
         // set componentSize to the unscaled size of the image
         //    (there will be an image of componentSize drawn on a buffered
         //     image of outputSize)

         realSize = logicalRoot.getSize();
         Dimension outputSize = getOutputSize();
         componentSize = getComponentSize();

         // Returning here, like the return above, leaves dirtyArea and dirtyLevel set, so the
         // pending area is painted on a later call.
         if (componentSize.width == 0 || componentSize.height == 0)
         {
            // Do not paint if the component size is 0.
            return;
         }

         // For a plain component getComponentSize() returns realSize itself, so this is true only
         // for a ScalableComponent whose unscaled size differs from its on-screen size. The cast
         // below relies on that.
         boolean componentIsScalable = !componentSize.equals(realSize);
         Graphics2D paneGraphics;
         // The buffered image is the size of the component passed to the LogicalImageRoot,
         // or the unscaled size if the logical image root is a scalable component.
         if (imageBuffer == null || imageBuffer.getWidth() != componentSize.width || imageBuffer.getHeight() != componentSize.height)
         {
            imageBuffer = new BufferedImage(componentSize.width, componentSize.height, BufferedImage.TYPE_INT_RGB);
            paneGraphics = imageBuffer.createGraphics();
            paneGraphics.setColor(CLEAR);
            paneGraphics.fillRect(0, 0, componentSize.width, componentSize.height);
            fullImage = true;
         } 
         else
         {
            paneGraphics = imageBuffer.createGraphics();
         }

         if (componentIsScalable)
         {
            // Only a scalable component has a component size that differs from its real size.
            scalableComponent = (ScalableComponent) logicalRoot;
            // The dirty area is in on-screen coordinates. Dividing by the scale factors maps it
            // into the unscaled image buffer, so a factor of 2.0 halves it.
            Rectangle unscaledDirty = ImageUtilities.getScaledRect(dirtyArea, 1.0 / scalableComponent.getScaleFactorX(), 1.0 / scalableComponent.getScaleFactorY());
            // Limit the clip to the largest possible dirty rectangle.
            if (!fullImage)
            {
               paneGraphics.setClip(unscaledDirty);
               unscaledDirty.setBounds(0, 0, componentSize.width, componentSize.height);
            }

            paneGraphics.setFont(logicalRoot.getFont());
            paneGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            paneGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            paneGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // Paint the whole component without its scaling.
            ((ScalableComponent) logicalRoot).paintUnscaled(paneGraphics);
            // realSize set to componentSize
            realSize = componentSize;
         } 
         else
         {
            // Limit the clip to the largest possible dirty rectangle.
            if (!fullImage)
            {
               paneGraphics.setClip(dirtyArea);
            } 
            else
            {
               // On a full image the dirty area is widened to the whole component so the whole
               // buffer flows into the update step.
               dirtyArea.setBounds(0, 0, componentSize.width, componentSize.height);
            }

            paneGraphics.setFont(logicalRoot.getFont());
            logicalRoot.paint(paneGraphics);

         }

         paneGraphics.dispose();

         // Scale down the flushed output if the output is too large.

         // Scale graphics - scales the output if requested and if necessary
         double scaleGraphicsX = outputSize.getWidth() * componentSize.getWidth() / (realSize.getWidth() * realSize.getWidth());
         double scaleGraphicsY = outputSize.getHeight() * componentSize.getHeight() / (realSize.getHeight() * realSize.getHeight());

         // Scale dirty rect - scales dirty regions to their drawn size if necessary
         double scaleDirtyRectX = outputSize.getWidth() / realSize.getWidth();
         double scaleDirtyRectY = outputSize.getHeight() / realSize.getHeight();

         double scaleDirtyRect;

         if (scaleGraphicsX == 1.0 && scaleGraphicsY == 1.0)
         {
            scaleDirtyRect = 1.0;
         } 
         else
         {
            // Keep the smaller factor so both axes fit inside the output and the aspect ratio is
            // kept. Factors of 0.5 in X and 0.75 in Y give 0.5 on both axes.
            if (scaleGraphicsX > scaleGraphicsY)
            {
               scaleGraphics = scaleGraphicsY;
               scaleDirtyRect = scaleDirtyRectY;
            } 
            else
            {
               scaleGraphics = scaleGraphicsX;
               scaleDirtyRect = scaleDirtyRectX;
            }

            // For a scalable component the dirty area is still in on-screen coordinates, so the X
            // and Y factors combine the output scale with the component's own scale. These two
            // values only decide below whether the dirty area needs scaling.
            if (componentIsScalable)
            {
               double dirtyScaleX = scalableComponent.getScaleFactorX();
               double dirtyScaleY = scalableComponent.getScaleFactorY();

               scaleDirtyRectX = scaleGraphics * dirtyScaleX;
               scaleDirtyRectY = scaleGraphics * dirtyScaleY;
            }

         }

         // Don't scale up unless the feed allows it.
         if (scaleGraphics > 1.0 && !feed.allowUpscale())
         {
            scaleGraphics = 1.0;
            scaleDirtyRect = 1.0;
         }

         // The update image is reused while it is large enough, so it may be bigger than
         // outputSize. Its pixel array is sized from its dimensions, so it is dropped together
         // with it.
         if (updateImage == null || fullImage || outputSize.width > updateImage.getWidth() || outputSize.height > updateImage.getHeight())
         {
            updateImage = new BufferedImage(outputSize.width, outputSize.height, BufferedImage.TYPE_INT_RGB);
            paneGraphics = updateImage.createGraphics();
            paneGraphics.setColor(CLEAR);
            paneGraphics.fillRect(0, 0, outputSize.width, outputSize.height);
            paneGraphics.dispose();
            // Null the update pixels array so they are regenerated.
            updatePixels = null;
         }

         Rectangle rect;

         if (scaleDirtyRectX == 1.0 && scaleDirtyRectY == 1.0)
         {
            // no scaling required
            rect = dirtyArea;
         } 
         else
         {
            // scaling for dirty region required
            // reset bounds to scale dirty region if required
            updateArea.setBounds((int) Math.floor(scaleDirtyRect * dirtyArea.x), (int) Math.floor(scaleDirtyRect * dirtyArea.y), (int) Math.ceil(scaleDirtyRect * dirtyArea.width) + 1, (int) Math.ceil(scaleDirtyRect * dirtyArea.height) + 1);
            // used for repainting
            rect = updateArea;
         }

         // limit area in scaled output of area changed in component
         if (rect.x < 0)
         {
            rect.x = 0;
         }

         if (rect.y < 0)
         {
            rect.y = 0;
         }

         if (rect.height > updateImage.getHeight())
         {
            rect.height = updateImage.getHeight();
         }

         if (rect.width > updateImage.getWidth())
         {
            rect.width = updateImage.getWidth();
         }

         paneGraphics = updateImage.createGraphics();
         // The clip is the largest possible dirty rectangle.
         paneGraphics.setClip(rect);
         if (scaleGraphics != 1.0)
         {
            paneGraphics.scale(scaleGraphics, scaleGraphics);
         }

         paneGraphics.setFont(logicalRoot.getFont());
         paneGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         paneGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         paneGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

         // The scaled image of this component will also be painted on the update image.
         // Note that there is only a single dirty rectangle; hence, if the component is scaled,
         // the dirty component is scaled, and may not match the bounds of the drawn image.
         // It is either the case that the dirty rectangle is the image, or that the two
         // are similar in size, but we cannot assume that the dirty rectangle exactly
         // surrounds the drawn object.
         paneGraphics.drawImage(imageBuffer, 0, 0, null);

         // The lock is already held here, and Java monitors are reentrant, so this does not block.
         synchronized (lock)
         {
            // Rect is the scaled down dirty rect of the changed image or the 
            // scaled version of the dirty area.
            // FullImage is only true if the imageBuffer was allocated, which occurs only if
            // the buffered image wasn't set or the imageBuffer was set but to the wrong size.
            manageCurrentImage(updateImage, rect, frameTime, fullImage);
         }

         // Cleared while the lock is still held, so a setDirtyUnion call waiting on it starts a
         // new union rather than being lost.
         dirtyArea = null;
         dirtyLevel = Integer.MIN_VALUE;

      }

   }

   /**
    * @param updateImage the intermediate image where tiles will be
    * generated.
    * @param rect area of the update image that changed
    * @param frameTime time used to record tile creation time
    * @param fullRegenerate true to regenerate image from scratch
    */
   private void manageCurrentImage(BufferedImage updateImage, Rectangle rect, long frameTime, boolean fullRegenerate)
   {
      Dimension outputSize = getOutputSize();

      // notifies the feed of a size change if required; may not be same as the
      // capture size
      setNewSize(false);

      // A smaller output keeps the old capture image; only a larger one, a missing one or a full
      // regenerate replaces it.
      if (captureImage == null || fullRegenerate || captureImage.getWidth() < outputSize.width || captureImage.getHeight() < outputSize.height)
      {
         { // Initialize the capture image.
            // Dropped so the tile step rereads pixels from the new capture image.
            capturePixels = null;
            // Clip to the size of the actual component.
            Graphics paneGraphics;
            if (captureImage == null)
            {
               captureImage = new BufferedImage(outputSize.width, outputSize.height, BufferedImage.TYPE_INT_RGB);
               paneGraphics = captureImage.createGraphics();
               paneGraphics.setColor(CLEAR);
               paneGraphics.fillRect(0, 0, outputSize.width, outputSize.height);
               paneGraphics.setClip(0, 0, outputSize.width, outputSize.height);
               // Draw the image on the captureImage with no transformations.
               paneGraphics.drawImage(updateImage, 0, 0, null);
            } 
            else
            { // re-initializing the capture image
               BufferedImage newImage = new BufferedImage(outputSize.width, outputSize.height, BufferedImage.TYPE_INT_RGB);
               paneGraphics = newImage.createGraphics();
               paneGraphics.setColor(CLEAR);
               paneGraphics.fillRect(0, 0, outputSize.width, outputSize.height);
               paneGraphics.setClip(0, 0, outputSize.width, outputSize.height);
               // Draw the image on the captureImage with no transformations.

               paneGraphics.drawImage(updateImage, 0, 0, null);

               captureImage = newImage;
            }

            paneGraphics.dispose();

            // regenerate
            switch (encoding)
            {
               case 1:
                  regenerateAllTilesLossless(captureImage, frameTime);

                  break;
            }
         }

      } 
      else
      { // Just use the dirty region algorithm instead of reprocessing every pixel.
         switch (encoding)
         {
            case 1:
               generateChangedTilesLossless(captureImage, updateImage, rect, frameTime);

               break;
         }

      }

   }

   /**
    * Generate the compressed tiles using a lossless format.
    *
    * @param current image used to stored cached current image
    * @param update image used to prepare update tiles
    * @param rect area being updated
    * @param frameTime time to record with tiles
    */
   private void generateChangedTilesLossless(BufferedImage current, BufferedImage update, Rectangle rect, long frameTime)
   {
      // Keep track of which tiles have already been processed.
      HashSet tileNumberMap = new HashSet();
      LinkedList changedTiles = new LinkedList();

      // capturePixels mirrors the capture image. It is loaded once and then kept current by the
      // loop below rather than reread.
      if (capturePixels == null)
      {
         capturePixels = new int[current.getWidth() * current.getHeight()];
         current.getRGB(0, 0, current.getWidth(), current.getHeight(), capturePixels, 0, current.getWidth());
         // Null the update pixels so they will be regenerated.
         updatePixels = null;
      }

      if (updatePixels == null)
      {
         updatePixels = new int[update.getWidth() * update.getHeight()];
      }


      // Keeps the area inside the update image before any pixels are read.
      rect = rect.intersection(new Rectangle(0, 0, update.getWidth(), update.getHeight()));

      // The area is read with the full update width as scan size, so pixel (x, y) of the area
      // lands at x + y * width, matching updateIndex.
      update.getRGB(rect.x, rect.y, rect.width, rect.height, updatePixels, 0, update.getWidth());

      Tile[] tileArray;
      synchronized (lock)
      {
         for (int x = 0; x < rect.width && x < current.getWidth(); x++)
         {
            for (int y = 0; y < rect.height && y < current.getHeight(); y++)
            {

               int currentIndex = (rect.x + x) + (rect.y + y) * current.getWidth();
               int updateIndex = x + y * update.getWidth();

               if (currentIndex >= capturePixels.length || updateIndex >= updatePixels.length)
               {
                  System.err.println("index range: cur: " + currentIndex + ", len: " + capturePixels.length + ", update: " + updateIndex + ", len: " + updatePixels.length);
               }

               if (y < rect.height && x < rect.width && capturePixels[currentIndex] != updatePixels[updateIndex])
               {
                  // Copying the new pixel in place makes the next pass compare against what was
                  // last sent.
                  capturePixels[currentIndex] = updatePixels[updateIndex];

                  Integer tileNumber = new Integer(ImageUtilities.getTileNumberFromPixel(x + rect.x, y + rect.y));
                  // A tile is created once, at the first changed pixel found inside it. Further
                  // changes in the same tile are picked up when its data is filled.
                  if (!tileNumberMap.contains(tileNumber))
                  {
                     tileNumberMap.add(tileNumber);
                     Tile newTile = new Tile(x + rect.x, y + rect.y, frameTime);
                     changedTiles.add(newTile);
                  }

               }

            }

         }

         // Copy the changed tiles into an array.
         tileArray = new Tile[changedTiles.size()];
         tileArray = (Tile[]) changedTiles.toArray(tileArray);
      }

      // Called even when nothing changed, in which case an empty array reaches the feed.
      fillTilePixels(tileArray, capturePixels, current.getWidth(), current.getHeight());
   }

   /**
    * Regenerate the image from scratch.
    *
    * @param current the source and destination for the current image
    * @param time time used to record tile creation
    */
   private void regenerateAllTilesLossless(BufferedImage current, long time)
   {
      // Cleared first so tiles from an earlier size are not replayed to new subscribers.
      synchronized (tileCache)
      {
         tileCache.clear();
      }
      int width = current.getWidth();
      int height = current.getHeight();

      if (capturePixels == null)
      {
         capturePixels = new int[width * height];
         current.getRGB(0, 0, width, height, capturePixels, 0, width);
         // Null the update pixels so they will be regenerated.     
         updatePixels = null;
      }

      // One tile per 16x16 block, rounding up.
      Tile[] tileArray = new Tile[(width + 15) / 16 * ((height + 15) / 16)];
      // A 100x50 image gives 7 columns of 4 tiles, 28 in all, created column by column.
      int tileIndex = 0;
      synchronized (lock)
      {
         //Create all of the tiles
         for (int x = 0; x < width; x += 16)
         {

            for (int y = 0; y < height; y += 16)
            {
               tileArray[tileIndex++] = new Tile(x, y, time);
            }

         }

         // Now fill with actual data.
         fillTilePixels(tileArray, capturePixels, width, height);
      }

   }

   /**
    * Sets the pixels of the Tile using the image pixels.  Outputs the
    * Tile.
    *
    * @param changedTiles tiles to fill, cache and send
    * @param pixels the current output of the logical container
    * @param width width of output
    * @param height height of output
    */
   private void fillTilePixels(Tile[] changedTiles, int[] pixels, int width, int height)
   {
      try
      {
         // The lock is taken before tileCache, the same order used everywhere in this class.
         synchronized (lock)
         {
            for (int i = 0; i < changedTiles.length; i++)
            {
               changedTiles[i].setTileData(pixels, width, height);
               // Cache the tile for future subscribers.
               synchronized (tileCache)
               {
                  tileCache.addTile(changedTiles[i]);
               }

            }

         }

         feed.sendImageTiles(changedTiles);
      } catch (IOException ioe)
      {
         // A send failure is only printed. The tiles stay cached, so a later replay still delivers
         // them.
         ioe.printStackTrace();
      }

   }

   /**
    * Sends the current size and all cached tiles to this
    * FeedSubscription.
    *
    * @param subscription subscription that receives the cached tiles
    */
   public void replayTiles(FeedSubscription subscription)
   {
      synchronized (lock)
      {
         Dimension outputSize = getOutputSize();
         // Reset the size.
         subscription.setSizeChanged(outputSize);

         boolean emitted;
         // Walks 16-pixel columns top to bottom. A column stops at its first uncached tile, and
         // the walk stops at a column whose first tile is missing, so only a cache filled from the
         // top-left replays fully. The <= bound probes one step past each edge.
         for (int x = 0; x <= outputSize.width; x += 16)
         {
            emitted = false;
            for (int y = 0; y <= outputSize.height; y += 16)
            {
               Integer tileNumber = new Integer(ImageUtilities.getTileNumberFromPixel(x, y));
               synchronized (tileCache)
               {
                  if (tileCache.contains(tileNumber))
                  {
                     subscription.setTile(tileCache.getTile(tileNumber));
                     emitted = true;
                  } 
                  else
                  {
                     // If there are no more tiles down the column, then no need to iterate
                     // further.
                     break;
                  }

               }

            }

            // If emitted is false, then no need to increase X. 
            if (!emitted)
            {
               break;
            }

         }

      }

      // Now request the full repaint.
      subscription.requestRepaint(true);
      // Output starts only after the size and the cached tiles have been handed to the
      // subscription.
      subscription.startOutput();
   }

   /**
    * Returns the encoding used with this RepaintManager.
    *
    * @return byte signifying the type of encoding
    */
   public byte getEncoding()
   {
      return encoding;
   }

   /**
    * Returns the specified tile from the TileCache.
    *
    * @return tile that was requested
    */
   public Tile getTile(Integer tileNumber)
   {
      // Only tileCache is locked, so lookups do not wait on the paint lock.
      synchronized (tileCache)
      {
         return tileCache.getTile(tileNumber);
      }

   }

   /**
    * Returns the specified tile cluster from the TileCache.
    *
    * @return tile set that was requested
    */
   public Set getTileSet(Integer crc)
   {
      synchronized (tileCache)
      {
         return tileCache.getTileSet(crc);
      }

   }

   /**
    * Returns the size of the image for this RepaintManager.
    *
    * @return outputSize of the logical root container
    */
   public Dimension getSize()
   {
      Dimension outputSize = getOutputSize();

      if (outputSize.width > 0 && outputSize.height > 0)
      {
         return new Dimension(outputSize);
      } 
      else
      { // Provide a placeholdere for the image size. 
         // Also used before the first paint. The shared constant is returned, so callers must not
         // modify the result.
         return MIN_DIMENSION;
      }

   }

   /**
    * Sets the upper limit for the output size of this RepaintManager.
    *
    * @param outputSize ideal output size, or null for no limit
    */
   public void setOutputSize(Dimension outputSize)
   {

      if (outputSize == null)
      {
         this.outputSize = null;
      } 
      else
      {
         // Copied so later changes to the caller's Dimension have no effect here.
         this.outputSize = new Dimension(outputSize);
      }


   }

   /**
    * Sets the encoding used with this repaint manager.  The encoding can
    * only be set before the first image has been painted.
    *
    * @param encoding encoding style
    */
   public void setEncoding(byte encoding)
   {
      // imageBuffer is allocated by the first paint that gets past the empty-size checks, so the
      // encoding is fixed from then on.
      if (imageBuffer == null)
      {
         this.encoding = encoding;
      } 
      else
      {
         throw new RuntimeException("Cannot set image encoding after LogicalImageRoot has started.");
      }

   }

   /**
    * Checks to see whether the size of the logical root component is the
    * same as the output size.  If not, the feed is told about the new size.
    */
   private void setNewSize(boolean force)
   {
      Dimension outputSize = getOutputSize();

      // Compare the image sizes
      if (force || captureImage == null || logicalRoot.getWidth() != outputSize.width || logicalRoot.getHeight() != outputSize.height)
      {
         int width = logicalRoot.getWidth();
         int height = logicalRoot.getHeight();

         if (width <= outputSize.width && height <= outputSize.height)
         {
            // The size has changed.
            feed.setSizeChanged(new Dimension(width, height));
         } 
         else
         { // the component is larger than the output size
            feed.setSizeChanged(outputSize);
         }

      }

   }

   /**
    * Recursively finds the first Frame ancestor of the specified
    * container.
    *
    * @return the first container of a Frame type
    */
   private static Frame getFrame(Container container)
   {

      if (container instanceof Frame)
      {
         return (Frame) container;
      }
      if (container != null)
      {
         return getFrame(container.getParent());
      }

      // Null when no ancestor is a Frame, which leaves the debug dialog without an owner frame.
      return null;
   }

}
