package com.dormelio.gui.imageLoading;

import com.dormelio.platform.Platform;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

/**
 * This class provides a component that shows a snapshot of the local screen
 * in its background and is repainted when the window that contains the
 * component moves or is resized.
 */

public class SeeThruPane extends JPanel
{
   /** Ref to screen snapshot for display - null if not available */
   private ScreenSnapshot snapshot = null;

   /** Ref to listener used to update window when it moves */
   private ComponentListener clisten = null;

   /** Ref to top-level component that is registered for updates */
   private Component topWin = null;

   /**
    * Only created on the platform and JRE checked in the constructor. Without it, moves repaint at
    * once.
    */
   private LightweightTimer repaintTimer = null;

   /**
    * Tells whether the see thru components are available on this system.
    *
    * @return true if available
    */
   public static boolean isAvailable()
   {
      return ScreenSnapshot.isAvailable();
   }

   /**
    * Create an instance of the component, setting up the initial snapshot
    * for the display.
    */
   public SeeThruPane()
   {
      initComponents();

      if(ScreenSnapshot.isAvailable())
         snapshot = new ScreenSnapshot();

      // Every move or resize event restarts the 100 ms timer in frameMoved. A burst of events thus
      // yields one repaint after the window has been still for 100 ms.
      if (Platform.getOS() == 202 && Platform.checkJREVersion("1.4*"))
      {
         repaintTimer = new LightweightTimer((byte) 2,
               new Runnable()
               {
                  public void run()
                  {
                     repaint();
                  }
               });
      }
   }

   /**
    * Register a listener on the root window so that when it moves or
    * resizes we repaint the component. This should only be called if the
    * component is added to a top level component and cannot change top
    * level components until {@link #deregister()} is called.
    *
    * @throws IllegalStateException if component is already registered
    */
   public void register()
   {
      if(topWin != null)
         throw new IllegalStateException(
               "Component Listener already registered on top-level component: " +
               topWin);

      // Listens on the outermost ancestor: the first Window found, otherwise the top of the parent
      // chain.
      topWin = findTop();

      if(topWin == null)
         throw new IllegalStateException("Component not in a container.");

      clisten = new ComponentAdapter()
      {
         /**
          * Handle a move event for the top window.
          *
          * @param e event information
          */
         public void componentMoved(ComponentEvent e)
         {
            frameMoved(e);
         }

         /**
          * Handle a resize event for the top window.
          *
          * @param e event information
          */
         public void componentResized(ComponentEvent e)
         {
            frameMoved(e);
         }
      };

      topWin.addComponentListener(clisten);
   }

   /**
    * Deregister from the top-level component. If we are not registered,
    * this call is simply ignored. This leaves the registration in a state
    * where another component may be registered.
    * <p>
    * This method is called automatically in #removeNotify() so re-registration
    * is possible by calling {@link #register()} at any time.
    */
   public void deregister()
   {
      if(topWin == null || clisten == null)
         return;

      try
      {
         // The finally block resets both fields even if removal throws, so register() can always
         // be called again.
         topWin.removeComponentListener(clisten);
      }
      finally
      {
         topWin = null;
         clisten = null;
      }
   }

   /**
    * Tells whether this component is registered on the top-level component.
    *
    * @return true if registered
    */
   public boolean isRegistered()
   {
      return (topWin != null && clisten != null);
   }

   /**
    * Refresh the backing image of the components view.  This can be called
    * to force an synchronous update of the background image for the
    * component so that following calls to {@link #getSnapshot()} will have
    * a fresh snapshot of the screen. Returns the result of the
    * {@link ScreenSnapshot#takeSnapshot()} call.
    * <p/>
    * This function should be used with caution.  It would be rare that an
    * application would have a need to call it directly.
    *
    * @return boolean true if successful
    */
   public boolean refresh()
   {
      // With no snapshot support there is nothing to refresh, which counts as success.
      if(snapshot != null)
         return snapshot.takeSnapshot();

      return true;
   }

   /**
    * Clear freeze image of the component. This will cause the component to
    * revert to its default paint. This does not modify the component
    * registration.
    */
   public void clearSnapshot()
   {
      if(snapshot != null)
         snapshot.clear();
   }

   /**
    * Get the snapshot being used by the pane. This gets the background
    * snapshot being used for the pane. If no snapshots are available, this
    * will be null.
    *
    * @return snapshot or null
    */
   public ScreenSnapshot getSnapshot()
   {
      return snapshot;
   }

   /**
    * Get content for the screen. This returns the current image stored for
    * the pane if it has a snapshot.
    *
    * @return snapshot image that is underneath the pane or null if no
    * snapshot exists.
    */
   public Image getImage()
   {
      if(snapshot == null || !snapshot.hasSnapshot())
         return null;

      return snapshot.getImage();
   }

   /**
    * Get content for the screen. This returns the current image stored for
    * the pane within the given area if it has a snapshot.
    *
    * @param area area to retrieve
    * @return snapshot image that is underneath the pane or null if no
    * snapshot exists.
    */
   public Image getImage(Rectangle area)
   {
      if(snapshot == null || !snapshot.hasSnapshot())
         return null;

      return snapshot.getImage(area);
   }

   /**
    * Initialize the components used in the display.
    */
   private void initComponents()
   {
      setDoubleBuffered(false);
   }

   /**
    * Find the parent frame (top-level container) for this component.  It
    * walks up the tree of parent nodes until it reaches a window or one whose
    * parent is null, returning that component. If the component currently
    * has no parent, it returns null.
    *
    * @return root window class
    */
   private Component findTop()
   {
      Component c = getParent();

      if(c == null)
         return null;

      while(!(c instanceof Window) && c.getParent() != null)
         c = c.getParent();

      return c;
   }

   /**
    * Remove our registration from the component containment hierarchy.
    */
   public void removeNotify()
   {
      try
      {
         // Deregistration and clearing run even if the superclass throws. A removed pane then
         // holds no listener on its old window and no captured image.
         super.removeNotify();
      }
      finally
      {
         deregister();
         clearSnapshot();
      }
   }

   /**
    * Paint the component by updating the background image of it. If a
    * snapshot all or part of a snapshot is available and intersects this
    * component it is drawn at the appropriate restricted image. Otherwise,
    * it is painted as gray.
    * <p/>
    * Does not paint children components - they should be painted directly
    * after this call.
    *
    * @param g graphics context to use for display
    */
   public void paintComponent(Graphics g)
   {
      try
      {
         // Exceptions from the default background paint are swallowed so the snapshot is still
         // drawn.
         super.paintComponent(g);
      }
      catch(Exception ex)
      {
         // Ignore this exception
      }

      // A pane that is not showing has no screen location, so nothing is drawn.
      if(!isShowing())
         return;

      Rectangle bounds = getBounds();

      // Adjust bounds by the internal padding
      Insets ins = getInsets();
      // The rectangle is moved into this component's own coordinates, starting at the inset origin
      // rather than the component's location in its parent.
      bounds.x = ins.left;
      bounds.y = ins.top;
      bounds.width -= (ins.left + ins.right);
      bounds.height -= (ins.top + ins.bottom);

      Rectangle screenBounds = getDisplayBounds();
      Rectangle clip = null;

      if(snapshot == null || !snapshot.hasSnapshot())
      {
         // With no snapshot the clip is the pane's own area, so the gray fill below still happens
         // unless the pane has no size.
         clip = new Rectangle(screenBounds);
      }
      else
      {
         clip = snapshot.getBounds().intersection(screenBounds);
      }

      if(clip.isEmpty())
         return;

      if(snapshot != null && snapshot.hasSnapshot())
      {
         Image img = snapshot.getImage(clip);
         // Position of the snapshot's top-left corner in this component, clamped at the display
         // origin when the snapshot starts left of or above the pane.
         int imgX = bounds.x + Math.max(0, snapshot.getBounds().x - screenBounds.x);
         int imgY = bounds.y + Math.max(0, snapshot.getBounds().y - screenBounds.y);

         // Draw borders outside the screen capture boundary
         if(imgX > bounds.x)
         {
            g.setColor(Color.black);
            g.fillRect(bounds.x, bounds.y, imgX - bounds.x, bounds.height);
         }

         if(imgX + clip.width < bounds.x + bounds.width)
         {
            g.setColor(Color.black);
            g.fillRect(imgX + clip.width, bounds.y,
                  bounds.x + bounds.width - imgX - clip.width,
                  bounds.height);
         }

         if(imgY > bounds.y)
         {
            g.setColor(Color.black);
            g.fillRect(imgX, bounds.y, clip.width, imgY - bounds.y);
         }

         if(imgY + clip.height < bounds.y + bounds.height)
         {
            g.setColor(Color.black);
            g.fillRect(imgX, imgY + clip.height, clip.width,
                  bounds.y + bounds.height - imgY - clip.height);
         }

         // Draw the screen capture image
         g.drawImage(img, imgX, imgY, null);
      }
      else
      {
         g.setColor(Color.gray);
         g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      }
   }

   /**
    * Get the bounds of the component in screen coordinates. This excludes
    * the internal padding pixels the component might have (border).
    *
    * @return display rectangle in screen coordinates
    */
   public Rectangle getDisplayBounds()
   {
      // Example: a 200x100 component with 5-pixel insets on every side yields a 190x90 rectangle
      // starting 5 pixels right of and below its screen location.
      Rectangle bounds = new Rectangle(getBounds());
      Point loc = getScreenLocation();
      bounds.x = loc.x;
      bounds.y = loc.y;

      // Adjust bounds by the internal padding
      Insets ins = getInsets();
      bounds.x += ins.left;
      bounds.y += ins.top;
      bounds.width -= (ins.left + ins.right);
      bounds.height -= (ins.top + ins.bottom);

      return bounds;
   }

   /**
    * Handle a move or resize event for the top window by repainting the
    * component, delayed through the repaint timer when one is in use.
    *
    * @param e event information
    */
   final void frameMoved(ComponentEvent e)
   {
      if(repaintTimer != null)
      {
         // Cancelling first makes each new event push the repaint back, instead of queueing one
         // repaint per event.
         repaintTimer.cancel();
         repaintTimer.scheduleIn(100);
      }
      else
      {
         repaint();
      }
   }

   /**
    * Get the location of the component on the screen.
    *
    * @return screen location, or Integer.MIN_VALUE for both coordinates if
    * it cannot be determined
    */
   public Point getScreenLocation()
   {
      Point loc = new Point();

      try
      {
         // getLocationOnScreen throws when the component is not showing; that case lands in the
         // catch below.
         loc.setLocation(getLocationOnScreen());
      }
      catch(Throwable t)
      {
         // Location unavailable; report an impossible location instead
         loc.setLocation(Integer.MIN_VALUE, Integer.MIN_VALUE);
      }

      return loc;
   }
}
