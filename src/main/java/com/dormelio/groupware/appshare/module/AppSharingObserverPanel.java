package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CMouseWheelEvent;
import com.dormelio.compatibility.CMouseWheelListener;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.groupware.appshare.AppShareTileDecoder;
import com.dormelio.groupware.appshare.AppShareTileDefn;
import com.dormelio.groupware.appshare.AppShareTileDesc;
import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A panel that displays an application-sharing stream.
 */
public final class AppSharingObserverPanel extends JPanel
      implements CanvasDefinitionListener,
                 CursorChangeListener,
                 CursorDefinitionListener,
                 CursorMoveListener,
                 TilesEncodingListener,
                 KeyListener,
                 MouseListener,
                 MouseMotionListener,
                 CMouseWheelListener,
                 Scrollable,
                 Runnable
{
   private static Class  mouseWheelListenerClass  = null;
   private static Method addMouseWheelListenerMethod  = null;
   private static Method removeMouseWheelListenerMethod = null;

   /**
    * Character that means there is no corresponding Unicode character for the
    * key event.  This is needed because an Unicode value of 'U+0000' is a legal
    * Unicode value and we need a distinct way to specify that the Unicode is
    * undefined.
    */
   public static final char UNDEFINED_CHAR = (char) 0xffff;

   /**
    * Delay given to the mouse timer for buffered moves when no button is held.
    */
   public static final int MOUSE_INTERVAL = 50;

   /**
    * Interval for sending buffered mouse moves while a mouse button is held.
    */
   private static final int DRAG_MOUSE_INTERVAL = 10;

   /**
    * Some implementations had a bug when identifying the type of mouse-button
    * event for combinations of BUTTON1 and modifier keys (Shift, Control,
    * etc.). We need to check and trap around it.
    */
   private static final boolean BAD_MOUSE_BTNS =
         (Platform.getPlatform() == 2) &&
               !Platform.checkJavaVersion("1.4+");

   private I18n i18n = new I18n(this);

   // region and decoder state
   //
   private AppShareTile decoderTile = null;
   /**
    * img is sized to region, and imgRect equals region while an image exists. Both are null
    * together.
    */
   private BufferedImage img = null;
   private Rectangle imgRect = null;

   private AppShareTileDecoder decoder = null;
   private Rectangle region = null;

   private CMouseWheelEvent.ProxyFactory wheelListenerFactory = new CMouseWheelEvent.ProxyFactory();
   private ButtonInputListener buttonLst = null;
   private KeyInputListener keyLst = null;
   private MouseMoveListener mouseLst = null;
   private ScrollWheelListener scrollLst = null;
   private InputEnabledListener inputEnabledLst = null;
   private boolean inputEnabled = false;

   protected Image dftCursorImg = i18n.getIcon(
         "AppSharingObserverPanel.defaultCursor").getImage();
   /**
    * One slot per cursor index 0 to 255; an empty slot means the default image is used.
    */
   protected CursorDefn[] cursorDefnVec = new CursorDefn[256];

   protected Image hostCursorImg = null;

   protected Point hostCursorPos = new Point(0, 0);

   protected Rectangle hostCursorRect = new Rectangle(0, 0, 0, 0);
   protected Cursor controllerCursor = null;

   private LightweightTimer mouseTimer = new LightweightTimer(this);
   private int lastX = -1;
   private int lastY = -1;

   //
   // Mouse button state: one bit per held button, bit 0 for button 1.
   //
   private int mouseBtnMask = 0;

   private boolean shift = false;
   private boolean control = false;
   private boolean alt = false;
   private boolean meta = false;
   /**
    * Indexed by button number minus 1.
    */
   private boolean button[] = new boolean[]{false, false, false};

   private boolean simulatingKey = false;
   private boolean allowRepaints = true;
   /**
    * Volatile because the scale is read outside the display lock by painting, tile repaints and
    * mouse scaling.
    */
   private volatile boolean scaleToFit = false;
   private volatile double scale = 1.0;
   private int scaleWidth = -1;
   private int scaleHeight = -1;

   // debugging counters
   //
   private long totalTileBytes = 0;
   private long numTileMsgs = 0;

   private IntKeyedCollection triggerKeys = new IntKeyedCollection();

   // For testing:
   //
   private static final DebugFlag DRAG_ALL_PTS =
         Debug.getDebugFlag("appShare.dragAllPoints");
   private static boolean hasExtendedModifiers = true;
   static private Method getButton = null;
   static private Method getModifiersEx = null;
   static final private Object[] EMPTY_ARG_LIST = new Object[0];
   static private final int BTN_1_ID;
   static private final int BTN_2_ID;
   static private final int BTN_3_ID;
   static private final int SHIFT_EXT_MASK;
   static private final int CTRL_EXT_MASK;
   static private final int META_EXT_MASK;
   static private final int ALT_EXT_MASK;

   /**
    * Looks up the mouse-wheel, getButton, getModifiersEx and extended-mask members by reflection,
    * so that runtimes without them still load the class with those features turned off.
    */
   static
   {
      try
      {
         Class[] args = null;

         args = new Class[]{Class.forName("java.awt.event.MouseWheelListener")};
         mouseWheelListenerClass = args[0];
         addMouseWheelListenerMethod =
               AppSharingObserverPanel.class.getMethod(
                     "addMouseWheelListener",
                     args);
         removeMouseWheelListenerMethod =
               AppSharingObserverPanel.class.getMethod(
                     "removeMouseWheelListener",
                     args);
      }
      catch(Throwable t)
      {
         mouseWheelListenerClass = null;
         addMouseWheelListenerMethod = null;
         removeMouseWheelListenerMethod = null;
      }
      try
      {
         // MouseEvent.getButton();
         Class[] args = new Class[0];
         Class cls = Class.forName("java.awt.event.MouseEvent");
         getButton = cls.getMethod("getButton", args);

         // InputEvent.getModifiersEx();
         cls = Class.forName("java.awt.event.InputEvent");
         getModifiersEx = cls.getMethod("getModifiersEx", args);
      }
      catch(Throwable t)
      {
         // If either method lookup fails, getButton is disabled. getModifiersEx may then stay
         // null, which the modifier test handles by catching the failed invoke.
         getButton = null;
      }

      int btn1 = 0, btn2 = 0, btn3 = 0;

      try
      { // Get MouseEvent.BUTTON* ids
         Class cls = Class.forName("java.awt.event.MouseEvent");
         Field fld = cls.getField("BUTTON1");
         btn1 = fld.getInt(null);
         fld = cls.getField("BUTTON2");
         btn2 = fld.getInt(null);
         fld = cls.getField("BUTTON3");
         btn3 = fld.getInt(null);
      }
      catch(Throwable t)
      {
         btn1 = btn2 = btn3 = 0;
      }
      BTN_1_ID = btn1;
      BTN_2_ID = btn2;
      BTN_3_ID = btn3;

      int shiftExtMask = 0;
      int ctrlExtMask = 0;
      int metaExtMask = 0;
      int altExtMask = 0;

      try
      { // Get InputEvent extended modifier masks
         Class cls = Class.forName("java.awt.event.InputEvent");
         Field fld = cls.getField("SHIFT_DOWN_MASK");
         shiftExtMask = fld.getInt(null);
         fld = cls.getField("CTRL_DOWN_MASK");
         ctrlExtMask = fld.getInt(null);
         fld = cls.getField("META_DOWN_MASK");
         metaExtMask = fld.getInt(null);
         fld = cls.getField("ALT_DOWN_MASK");
         altExtMask = fld.getInt(null);
      }
      catch(Throwable t)
      {
         // Without the extended masks, modifier tests use only the old masks from then on.
         hasExtendedModifiers = false;
         shiftExtMask = ctrlExtMask = metaExtMask = altExtMask = 0;
      }
      SHIFT_EXT_MASK = shiftExtMask;
      CTRL_EXT_MASK = ctrlExtMask;
      META_EXT_MASK = metaExtMask;
      ALT_EXT_MASK = altExtMask;
   }


   /**
    * The <code>AppSharingObserverPanel</code> constructor. Sets up the panel,
    * creates the cursor shown while controlling and sets the default cursor.
    */
   public AppSharingObserverPanel()
   {
      // No layout manager is used; the panel paints everything itself.
      super(null);
      {
         int desiredWidth = 5;
         int desiredHeight = 5;
         Dimension cursorSize = Compatibility.getBestCursorSize(desiredWidth,
                                                               desiredHeight);

         // A zero best size means custom cursors are unavailable, and a crosshair is used instead.
         if(!(cursorSize.width > 0 && cursorSize.height > 0))
         { // no custom cursors
            controllerCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
         }
         else
         {
            // Create the common colors.
            final int B = 0xFF000000;
            final int W = 0xFFFFFFFF;
            Point desiredCursorHotspot = new Point(2, 2);
            int[] desiredCursorPix =
                  new int[]{
                        0, 0, B, 0, 0,
                        0, B, W, B, 0,
                        B, W, W, W, B,
                        0, B, W, B, 0,
                        0, 0, B, 0, 0};

            int[] cursorPix;

            // The 5x5 diamond, with its hotspot at (2,2), is padded with transparent pixels to the
            // right and below when the best size is larger, and cropped when it is smaller.
            if(desiredWidth != cursorSize.width ||
               desiredHeight != cursorSize.height)
            {
               cursorPix = new int[cursorSize.width * cursorSize.height];

               for(int row = 0; row < cursorSize.height; row++)
               {
                  for(int col = 0; col < cursorSize.width; col++)
                  {
                     cursorPix[row * cursorSize.width + col] = (col < desiredWidth &&
                                                                row < desiredHeight) ?
                           desiredCursorPix[row * desiredWidth + col] :
                           0x00000000;
                  }
               }
            }
            else
               cursorPix = desiredCursorPix;

            MemoryImageSource memImgSrc =
                  new MemoryImageSource(cursorSize.width, cursorSize.height,
                                        cursorPix, 0, cursorSize.width);
            Image cursorImg = createImage(memImgSrc);

            controllerCursor = Compatibility.createCustomCursor(cursorImg,
                                                               desiredCursorHotspot,
                                                               "ControllerCursor");
         }
      }

      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }

   /**
    * Establish a desired size-to-fit maximum surface size.
    *
    * @param w the maximum width desired.
    * @param h the maximum height desired.
    */
   public void setScaleSize(int w, int h)
   {
      scaleWidth = w;
      scaleHeight = h;
      computeScaling();
      if(Debug.getDebugFlag("vclass.repaintThread").show() &&
         !SwingUtilities.isEventDispatchThread())
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint();
            }
         });
      else
         repaint();
   }

   /**
    * Determine whether we're scaling to fit in our enclosing window.
    *
    * @return true when we are scaling.
    */
   public boolean isScaling()
   {
      return scaleToFit;
   }

   /**
    * Set scaling mode. When scaling is on, the image will be scaled down so
    * that it fits within the bounds of the display window (it will never be
    * scaled up).
    *
    * @param scalingValue true to enable scaling, false to disable.
    */
   public void setScaling(boolean scalingValue)
   {
      boolean wasScaling = scaleToFit;

      scaleToFit = scalingValue;
      computeScaling();
      if(Debug.getDebugFlag("vclass.repaintThread").show() &&
         !SwingUtilities.isEventDispatchThread())
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint();
            }
         });
      else
         repaint();
      if(!scaleToFit && wasScaling)
         if(AppShareDebug.SCALE.show())
            Debug.message(this, "setScaling", "Scaling off");
   }

   /**
    * Get the amount of scaling currently in effect.
    *
    * @return percent scaling factor in effect. 100 means no scaling is in
    *         effect.
    */
   public int getScalePercent()
   {
      if(!scaleToFit)
         return 100;
      // Rounded to the nearest percent; 0.666 gives 67.
      return (int) (scale * 100.0 + 0.5);
   }

   /**
    * Compute the current scaled boundaries of the panel. When no scaling is in
    * effect, the returned rectangle is the panel's own bounds.
    *
    * @return the rectangle containing the scaled boundaries of the panel.
    */
   public Rectangle getScaledBounds()
   {
      Rectangle result = new Rectangle();
      double scale = 1.0;

      if(scaleToFit)
         scale = this.scale;
      // The origin rounds half to even, while the size rounds half up by truncating after adding
      // 0.5.
      result.x = (int) Math.rint(getX() * scale);
      result.y = (int) Math.rint(getY() * scale);
      result.width = (int) (getWidth() * scale + 0.5);
      result.height = (int) (getHeight() * scale + 0.5);
      return result;
   }

   /**
    * Re-compute the scaling for the current scale size. This implementation
    * looks at the scaling flag and current area, applying the largest scaling
    * (down only) possible to fit within the scale size.
    */
   protected void computeScaling()
   {
      try
      {
         Debug.lockEnter(this, "computeScaling", "AppShare display lock", this);
         synchronized(this)
         {
            computeScalingLocked();
         }
      }
      finally
      {
         Debug.lockLeave(this, "computeScaling", "AppShare display lock", this);
      }
   }

   /**
    * AppShare display lock held version of {@link #computeScaling()}.
    */
   private void computeScalingLocked()
   {
      double scaleFactor = 1.0;

      // Only ever scales down: the factor is min(1, scaleWidth/width, scaleHeight/height). For
      // example, region 1600x1200 into 800x900 gives 0.5. Without scaling, a size, or a non-empty
      // region, the factor resets to 1.0.
      if(scaleToFit && scaleWidth > 0 && scaleHeight > 0 &&
         region != null && !region.isEmpty())
      {
         double scaleX = (double) scaleWidth / (double) region.width;
         double scaleY = (double) scaleHeight / (double) region.height;

         if(scaleX < scaleFactor)
            scaleFactor = scaleX;
         if(scaleY < scaleFactor)
            scaleFactor = scaleY;

         if(scaleFactor != scale && AppShareDebug.SCALE.show())
            Debug.message(this, "computeScaling",
                          "Scaling " +
                          region.width + "x" + region.height + " => " +
                          scaleWidth + "x" + scaleHeight + " @ " +
                          ((int) (scaleFactor * 10000. + 0.5)) / 100. + "%");
      }
      scale = scaleFactor;
   }

   /**
    * Enable or disable repaints on the panel.
    *
    * @param b true to enable painting, false to suppress painting updates.
    */
   public void setAllowRepaint(boolean b)
   {
      allowRepaints = b;
      if(b)
         repaint();
   }

   /**
    * Only one listener of each kind is allowed; a second add throws. Remove takes effect only for
    * the instance that is registered.
    */
   public void addInputEnabledListener(InputEnabledListener listener)
   {
      if(inputEnabledLst != null)
         throw new RuntimeException("Too many Input Enabled Listeners.");
      inputEnabledLst = listener;
   }

   public void removeInputEnabledListener(InputEnabledListener listener)
   {
      if(inputEnabledLst == listener)
         inputEnabledLst = null;
   }

   /**
    * Listener exceptions are logged and never passed back to the caller.
    */
   protected void fireInputEnabled(boolean enabled)
   {
      InputEnabledListener lst = inputEnabledLst;

      if(lst == null)
         return;
      try
      {
         lst.inputEnableChanged(enabled);
      }
      catch(Throwable t)
      {
         Debug.exception(this, "fireInputEnabled", t, true);
      }
   }

   public void addButtonInputListener(ButtonInputListener listener)
   {
      if(buttonLst != null)
         throw new RuntimeException("Too many Button Input Listeners.");
      buttonLst = listener;
   }

   public void removeButtonInputListener(ButtonInputListener listener)
   {
      if(buttonLst == listener)
         buttonLst = null;
   }

   /**
    * Fire button input to the listeners.
    *
    * @param buttonDown true if the button press event was the down motion
    * @param e          the mouse-button input event
    */
   protected void fireButtonInput(boolean buttonDown, MouseEvent e)
   {
      if(buttonLst == null)
         return;

      // Takes focus so that keys typed after a click reach this panel.
      requestFocus();

      int btn = 0;

      // On the affected platforms every button is reported as button 1.
      if(BAD_MOUSE_BTNS)
      {
         btn = MouseEvent.BUTTON1;
      }
      else
         btn = getWhichButton(e);

      // getWhichButton returns 1 to 3, which match BUTTON1 to BUTTON3, so button[] is indexed by
      // button number minus 1.
      if(btn >= MouseEvent.BUTTON1 && btn <= MouseEvent.BUTTON3)
         button[btn - MouseEvent.BUTTON1] = buttonDown;

      // A pending move is sent before the button event, so the remote press happens at the latest
      // position.
      flushMouseMoved();

      try
      {
         buttonLst.buttonInput(new ButtonInputEvent(this, btn, buttonDown));
      }
      catch(Throwable xx)
      {
         Debug.exception(this, "fireButtonInput", xx, true);
      }
   }

   public void addKeyInputListener(KeyInputListener listener)
   {
      if(keyLst != null)
         throw new RuntimeException("Too many Key Input Listeners.");
      keyLst = listener;
   }

   public void removeKeyInputListener(KeyInputListener listener)
   {
      if(keyLst == listener)
         keyLst = null;
   }

   /**
    * Repackage the given key event as a key-input event for the listeners of
    * this panel. We are treating the Java key event specially according to the
    * toolkit behaviors.
    *
    * @param keyDown true for the key pressed event, false for released event.
    * @param e       the Java key event.
    */
   protected void fireKeyInput(boolean keyDown, KeyEvent e)
   {
      if(keyLst == null)
         return;

      int javaKeyCode = e.getKeyCode();
      char unicode = e.getKeyChar();

      // CHAR_UNDEFINED becomes UNDEFINED_CHAR. With Control held, @ [ \ ] ^ _ become the ASCII
      // control codes 0x00 and 0x1B-0x1F. Ctrl+@ is sent as U+0000 with key code 0, which still
      // passes the filter in the other overload because its character is not UNDEFINED_CHAR.
      if(unicode == KeyEvent.CHAR_UNDEFINED)
         unicode = UNDEFINED_CHAR;
      else if(e.isControlDown())
      {
         if(unicode == '@')
         {
            unicode = 0x0000;
            javaKeyCode = 0x0000;
         }
         else if(unicode == '[')
         {
            unicode = 0x001b;
            javaKeyCode = (int) '[';
         }
         else if(unicode == '\\')
         {
            unicode = 0x001c;
            javaKeyCode = (int) '\\';
         }
         else if(unicode == ']')
         {
            unicode = 0x001d;
            javaKeyCode = (int) ']';
         }
         else if(unicode == '^')
         {
            unicode = 0x001e;
            javaKeyCode = 0x0000;
         }
         else if(unicode == '_')
         {
            unicode = 0x001f;
            javaKeyCode = 0x0000;
         }
      }
      else if(unicode == '\0')
         unicode = UNDEFINED_CHAR;

// On this platform, send a press of the print-screen key ahead of its release.

      if(Platform.getPlatform() == 1)
      {
         // A print-screen release on this platform is preceded by a synthesized press, so the
         // remote side always receives both.
         if(!keyDown && javaKeyCode == KeyEvent.VK_PRINTSCREEN)
            fireKeyInput(true, javaKeyCode, unicode);
      }

      fireKeyInput(keyDown, javaKeyCode, unicode);
   }

   /**
    * Fire a key input event to the listeners.
    *
    * @param keyDown     true for a key press, false for a release.
    * @param javaKeyCode the Java key code for the event.
    * @param unicode     the Unicode value for the event, should be a Unicode
    *                    character if defined, or the undefined-character value
    *                    defined in this class.
    */
   protected void fireKeyInput(boolean keyDown, int javaKeyCode, char unicode)
   {
      if(keyLst == null)
         return;

      if(javaKeyCode == 0x00)
         javaKeyCode = 0x00;

      // Events with neither a key code nor a character carry nothing to send and are dropped.
      if(javaKeyCode == 0x00 && unicode == UNDEFINED_CHAR)
         return;

      // Numeric keypad keys lose their character and go out by key code only.
      switch(javaKeyCode)
      {

// Numeric keypad keys are sent by key code only, without a Unicode value.

         case KeyEvent.VK_NUMPAD0:
         case KeyEvent.VK_NUMPAD1:
         case KeyEvent.VK_NUMPAD2:
         case KeyEvent.VK_NUMPAD3:
         case KeyEvent.VK_NUMPAD4:
         case KeyEvent.VK_NUMPAD5:
         case KeyEvent.VK_NUMPAD6:
         case KeyEvent.VK_NUMPAD7:
         case KeyEvent.VK_NUMPAD8:
         case KeyEvent.VK_NUMPAD9:
         case KeyEvent.VK_MULTIPLY:
         case KeyEvent.VK_ADD:
         case KeyEvent.VK_SUBTRACT:
         case KeyEvent.VK_DECIMAL:
         case KeyEvent.VK_DIVIDE:
            unicode = UNDEFINED_CHAR;
            break;

         default:
            break;
      } // end switch()

      try
      {
         keyLst.keyInput(new KeyInputEvent(this, unicode, javaKeyCode,
                                           keyDown));
      }
      catch(Throwable xx)
      {
         Debug.exception(this, "fireKeyInput", xx, true);
      }
   }

   public void addMouseMoveListener(MouseMoveListener listener)
   {
      if(mouseLst != null)
         throw new RuntimeException("Too many Mouse Move Listeners.");
      mouseLst = listener;
   }

   public void removeMouseMoveListener(MouseMoveListener listener)
   {
      if(mouseLst == listener)
         mouseLst = null;
   }

   /**
    * Register a mouse movement event for later propagation to the registered
    * listeners. We buffer these events as much as possible to save network
    * bandwidth.
    *
    * @param e the mouse event to buffer
    */
   protected void fireMouseMoved(MouseEvent e)
   {
      if(mouseLst == null)
      {
         return;
      }

      // Convert to global coordinates
      //
      int x = e.getX() + region.x;
      int y = e.getY() + region.y;

      if(!region.contains(x, y))
         return;

      lastX = x;
      lastY = y;

      // Moves are coalesced: only the latest point is kept, and the timer is scheduled only when
      // it is not already pending. With the debug flag set and a button held, every drag point is
      // sent at once.
      if(DRAG_ALL_PTS.show() && mouseBtnMask != 0)
      { // Generate AppShare events immediately
         mouseTimer.cancel();
         run();
      }
      else if(!mouseTimer.isScheduled())
      {
         long dt = MOUSE_INTERVAL;

         if(mouseBtnMask != 0)
            dt = DRAG_MOUSE_INTERVAL;
         mouseTimer.scheduleIn(dt);
      }
   }

   /**
    * Flush any pending mouse movement to the peer.
    *
    * @see #fireMouseMoved
    */
   protected void flushMouseMoved()
   {
      if(mouseTimer.isScheduled())
      {
         mouseTimer.cancel();
         run();
      }
   }

   public void addScrollWheelListener(ScrollWheelListener listener)
   {
      if(scrollLst != null)
         throw new RuntimeException("Too many Scroll Wheel Listeners.");
      scrollLst = listener;
   }

   public void removeScrollWheelListener(ScrollWheelListener listener)
   {
      if(scrollLst == listener)
         scrollLst = null;
   }

   public void fireScrollWheel(CMouseWheelEvent ev)
   {
      if(scrollLst == null)
         return;

      int rot = ev.getWheelRotation();

      if(rot == 0)
         return;

      try
      {
         scrollLst.scrollWheelMoved(new ScrollWheelEvent(this, rot));
      }
      catch(Throwable xx)
      {
         Debug.exception(this, "fireScrollWheel", xx, true);
      }
   }

   /**
    * Clear the panel and reset the decoder cache. The surface itself will be
    * filled with a solid background color.
    *
    * @see AppShareTileDecoder#purgeHistory
    */
   public void purgeHistory()
   {
      Debug.lockEnter(this, "purgeHistory", "AppShare display lock", this);
      try
      {
         synchronized(this)
         {
            // purge cache
            //
            if(decoder != null)
            {
               decoder.purgeHistory();
            }
            // Fills the image with the current background, which canvasDefined derived from the
            // canvas colour.
            if(img != null)
            {
               Graphics2D g = null;

               try
               {
                  g = img.createGraphics();
                  g.setColor(getBackground());
                  g.fillRect(0, 0, img.getWidth(), img.getHeight());
               }
               finally
               {
                  if(g != null)
                     g.dispose();
               }
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "purgeHistory", "AppShare display lock", this);
      }

      if(!allowRepaints)
         return;
      if(Debug.getDebugFlag("vclass.repaintThread").show() &&
         !SwingUtilities.isEventDispatchThread())
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint();
            }
         });
      else
         repaint();
   }

   /**
    * Set the size of the tile cache used to decode tiles.
    *
    * @param newSize The new size of the cache in number of tiles.
    */
   public void setCacheSize(int newSize)
   {
      // Ignored while no decoder exists, and not kept for the decoder that canvasDefined creates
      // later.
      if(decoder != null)
         decoder.setCacheSize(newSize);
   }

   /**
    * Get the current size of the tile cache.
    *
    * @return The current size of the cache in number of tiles.
    */
   public int getCacheSize()
   {
      if(decoder != null)
         return decoder.getCacheSize();
      return 0;
   }


   /**
    * Send the last buffered mouse position to the mouse move listener.
    */
   public void run()
   {
      try
      {
         mouseLst.mouseMoved(new MouseMoveEvent(this, lastX, lastY));
      }
      catch(Exception xx)
      {
         Debug.exception(this, "sendMouseMotionInfo", xx, true);
      }
   }


   /**
    * Invoke the JRE 1.4 mouse-wheel listener API if present.
    *
    * @param l the object to interpret and deliver {@link CMouseWheelEvent}s.
    */
   private void installMouseWheelListener(CMouseWheelListener l)
   {
      if(addMouseWheelListenerMethod != null)
      {
         Object proxy = wheelListenerFactory.createListenerProxy(l);

         if(proxy == null)
            return;

         Object[] args = new Object[]{proxy};

         try
         {
            addMouseWheelListenerMethod.invoke(this, args);
         }
         catch(Throwable t)
         {
            Debug.message(this, "installMouseWheelListener", Debug.getStackTrace(t));
         }
      }
   }

   /**
    * Uninstall the mouse wheel listener. Does nothing when the mouse-wheel API
    * is not available.
    */
   private void uninstallMouseWheelListener(CMouseWheelListener l)
   {
      if(removeMouseWheelListenerMethod != null)
      {
         Object proxy = wheelListenerFactory.removeListenerProxy(l);

         if(proxy == null)
            return;

         Object[] args = new Object[]{proxy};

         try
         {
            removeMouseWheelListenerMethod.invoke(this, args);
         }
         catch(Throwable t)
         {
            Debug.message(this, "installMouseWheelListener", Debug.getStackTrace(t));
         }
      }
   }

   /**
    * Set whether this panel is enabled or not. This simply acts as a flag to
    * determine whether remote-user input is allowed. It does not modify the
    * panel's enablement state itself.
    */
   public void enableInput(boolean enable)
   {
      // Acts only on a real change, so listeners are never registered twice.
      if(inputEnabled != enable)
      {
         inputEnabled = enable;
         if(inputEnabled)
         {
            // reset button mask to avoid bogus drag events
            //
            mouseBtnMask = 0;
            addKeyListener(this);
            addMouseListener(this);
            addMouseMotionListener(this);
            installMouseWheelListener(this);
            setCursor(controllerCursor);
            requestFocus();
         }
         else
         {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            removeKeyListener(this);
            removeMouseListener(this);
            removeMouseMotionListener(this);
            uninstallMouseWheelListener(this);
            // reset button mask to avoid bogus drag events
            mouseBtnMask = 0;
         }
         shift = control = alt = meta = false;
         button[0] = button[1] = button[2] = false;
         // Trigger keys are cleared on every enable or disable change, so defineTriggerKeys must
         // be called again after enableInput. Modifier and button flags are reset here without
         // sending any release to the remote side.
         triggerKeys.clear();
         fireInputEnabled(enable);
      }
   }

   public void defineTriggerKeys(Collection keys)
   {
      triggerKeys.clear();
      Iterator it = keys.iterator();

      while(it.hasNext())
      {
         // Every element must be a SimulatedKeyStroke, or the cast throws. Strokes without a
         // trigger key are skipped.
         SimulatedKeyStroke stroke = (SimulatedKeyStroke) it.next();

         if(stroke.isTriggerKeyDefined())
         {
            triggerKeys.add(new TriggerKey(stroke));
         }
      }
   }

   /**
    * Implement the canvas definition interface method. We configure ourself
    * relative to the sender's (remote) canvas definition.
    */
   public void canvasDefined(final CanvasDefinitionEvent e)
   {
// define region, decoder and image on the event dispatch thread
//
      try
      {
         Debug.swingInvokeAndWait(new Runnable()
         {
            public void run()
            {
               BufferedImage oldImg = null;

               try
               {
                  Debug.lockEnter(AppSharingObserverPanel.this, "canvasDefined", "AppShare display lock",
                                  AppSharingObserverPanel.this);
                  synchronized(AppSharingObserverPanel.this)
                  {
                     // The old image is captured under the lock and flushed only after the lock is
                     // released.
                     oldImg = img;

                     short rgb15 = e.getColor();

                     region = new Rectangle(e.getX(), e.getY(), e.getWidth(),
                                            e.getHeight());
                     // Each canvas definition replaces the decoder, which drops its history and
                     // any cache size set earlier through setCacheSize.
                     decoder = new AppShareTileDecoder(-1, e.getHistoryCount(), rgb15);
                     decoderTile = new AppShareTile(0, 0, new int[16 * 16]);

                     // Statistics restart with each canvas definition.
                     totalTileBytes = numTileMsgs = 0;
                     int argb = 0xFF000000;

                     // expand the 15-bit background color to 24 bits
                     for(int i = 0; i < 3; i++)
                     {
                        // Expands one 5-bit channel to 8 bits by repeating its top 3 bits in the
                        // low bits, so 0x1F gives 0xFF and 0x10 gives 0x84. Channel 0 (the low 5
                        // bits) lands in bits 0-7, which Color reads as blue, and channel 2 lands
                        // in bits 16-23, read as red.
                        int chnl = (rgb15 >> (5 * i)) & 0x1F;

                        chnl = (chnl << 3) | (chnl >> 2);
                        argb |= chnl << (i * 8);
                     }
                     Color bg = new Color(argb);

                     setBackground(bg);

                     // An empty region leaves img and imgRect null, and paintComponent then just
                     // clears the panel.
                     if(region.isEmpty())
                     {
                        img = null;
                        imgRect = null;
                     }
                     else
                     {
                        img = new BufferedImage(region.width, region.height,
                                                BufferedImage.TYPE_INT_RGB);
                        imgRect = region;
                     }
                     if(scaleToFit)
                        computeScalingLocked();
                  }
               }
               finally
               {
                  Debug.lockLeave(AppSharingObserverPanel.this, "canvasDefined", "AppShare display lock",
                                  AppSharingObserverPanel.this);
               }
               if(oldImg != null)
                  oldImg.flush();
            }
         });
      }
      catch(InterruptedException intx)
      {
         // Restores the interrupt flag so that callers still see the interruption.
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Change the viewed area, keeping the image contents that overlap the
    * previous area.
    *
    * @param area the new viewing area.
    * @return false if the image for the new area could not be created.
    */
   public boolean areaChanged(Rectangle area)
   {

// Do not flush decoder state or tile-history contents

      if(region.equals(area))
         return true;

      boolean imageOK = true;
      BufferedImage oldImg = img;
      Rectangle oldRegion = region;

      region = new Rectangle(area);

// If the area is now empty, we have nothing to do but define an empty image
// and exit.

      if(area.isEmpty())
      {
         try
         {
            Debug.lockEnter(this, "areaChanged", "AppShare display lock", this);
            synchronized(this)
            {
               img = null;
               imgRect = null;

// Make sure cursor is regarded as being in the upper left corner.

               region.y = region.x = 0;
               int deltaX = region.x - oldRegion.x;
               int deltaY = region.y - oldRegion.y;

               hostCursorPos.translate(deltaX, deltaY);
               hostCursorRect.translate(deltaX, deltaY);
               if(scaleToFit)
                  computeScalingLocked();
            }
         }
         finally
         {
            Debug.lockLeave(this, "areaChanged", "AppShare display lock", this);
         }
         if(oldImg != null)
            oldImg.flush();
         return true;
      }
      if(AppShareDebug.AOI.show())
         Debug.message(this, "areaChanged", "New area = " + region);

// Here we have a different area that is non-empty. So create a new image
// buffer.

      BufferedImage neoImg = null;

      try
      {
         try
         {
            neoImg = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
         }
         catch(Throwable t)
         {
            Debug.exception(this, "areaChanged", t, true,
                            "Creating new image for new area");
            // A failed allocation returns false, with the prior region and image kept.
            region = oldRegion;
            oldImg = null;
            return false;
         }

         if(Thread.interrupted())
         {
            region = oldRegion;
            oldImg = null;
            return false;
         }

// Compute the overlap with the prior area and if non-empty, copy the corresponding
// contents across from the prior area.

         Rectangle retain = oldRegion.intersection(area);

         try
         {
            Debug.lockEnter(this, "areaChanged", "AppShare display lock", this);
            synchronized(this)
            {
               if(oldImg != null)
               {
                  if(!retain.isEmpty())
                  {
                     // getSubimage takes coordinates relative to the old image and drawImage
                     // places the result relative to the new area. For example, moving from
                     // (0,0,800,600) to (100,50,800,600) keeps (100,50,700,550), copied from old
                     // (100,50) to new (0,0).
                     Image toKeep = oldImg.getSubimage(retain.x - oldRegion.x,
                                                       retain.y - oldRegion.y,
                                                       retain.width, retain.height);
                     Graphics2D g = null;

                     try
                     {
                        g = neoImg.createGraphics();
                        g.drawImage(toKeep, retain.x - area.x, retain.y - area.y, null);
                     }
                     finally
                     {
                        if(g != null)
                           g.dispose();
                     }
                  }
               }

               // Shift the cursor by the movement of the area.

               hostCursorPos.translate(region.x - oldRegion.x,
                                       region.y - oldRegion.y);
               hostCursorRect.translate(region.x - oldRegion.x,
                                        region.y - oldRegion.y);
               img = neoImg;
               imgRect = region;
               // Cleared so that the finally block does not flush the image just installed.
               neoImg = null;
               if(scaleToFit)
                  computeScalingLocked();
            }
         }
         finally
         {
            Debug.lockLeave(this, "areaChanged", "AppShare display lock", this);
         }
      }
      finally
      {
         if(oldImg != null)
            oldImg.flush();
         if(neoImg != null)
            neoImg.flush();
      }
      return imageOK;
   }

   /**
    * Get the current sharing canvas boundaries. This is the region that this
    * panel can view.
    *
    * @return the rectangle representing the bounds of the sharing canvas.
    */
   public Rectangle getArea()
   {
      return new Rectangle(region);
   }

   /**
    * Shutdown the panel. This nukes the decoder history and image and cursor
    * surfaces, resetting our initial state.
    */
   public void shutdown()
   {
      BufferedImage oldImg = null;
      java.awt.Image oldCursorImg = null;
      AppShareTileDecoder oldDecoder = null;
      StringBuffer statusMsg = null;

      Debug.lockEnter(this, "shutdown", "AppShare display lock", this);
      try
      {
         synchronized(this)
         {
            if(AppShareDebug.STATS.show())
            {
               statusMsg = new StringBuffer(512);
               if(decoder != null)
               {
                  decoder.showHistogramData();
                  statusMsg.append(decoder.getStats());
               }
               if(numTileMsgs > 0)
               {
                  if(statusMsg.length() > 0)
                     statusMsg.append("\n");
                  // Average bytes per message to one decimal, rounded half up; 1005 bytes in 4
                  // messages gives (10050 + 2) / 4 = 2513, shown as 251.3.
                  statusMsg.append("Avg tile bytes/msg: " +
                                   ((totalTileBytes * 10 + numTileMsgs / 2) / numTileMsgs) / 10.);
               }
            }

            // Resources are captured under the lock and released after it, so slow flushes never
            // hold the display lock.
            oldImg = img;
            oldCursorImg = hostCursorImg;
            oldDecoder = decoder;

            // The region stays null until the next canvasDefined.
            region = null;
            img = null;
            imgRect = null;
            hostCursorImg = null;
            decoder = null;
            totalTileBytes = 0;
            numTileMsgs = 0;
            decoderTile = null;
         }
      }
      finally
      {
         Debug.lockLeave(this, "shutdown", "AppShare display lock", this);
      }
      if(oldImg != null)
         oldImg.flush();
      if(oldCursorImg != null)
         oldCursorImg.flush();
      if(oldDecoder != null)
         oldDecoder.purgeHistory();
      if(statusMsg != null && statusMsg.length() > 0)
         Debug.message(this, "shutdown", statusMsg.toString());

      if(Debug.getDebugFlag("vclass.repaintThread").show() &&
         !SwingUtilities.isEventDispatchThread())
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint();
            }
         });
      else
         repaint();
   }

   /**
    * Implement the cursor change interface method. Uses the default cursor
    * image when the index has no cursor definition.
    *
    * @param e cursor change event.
    */
   public void cursorChanged(CursorChangeEvent e)
   {
      int cursorDefnIdx = e.getIndex();

      // Indexes outside the table, or empty slots, fall back to the default image, placed with its
      // corner at the position (no hotspot offset).
      if(cursorDefnIdx >= 0 && cursorDefnIdx < cursorDefnVec.length &&
         cursorDefnVec[cursorDefnIdx] != null)
      { // use defined cursor
         Debug.lockEnter(this, "cursorChanged", "AppShare display lock", this);
         synchronized(this)
         {
            Rectangle prevCursorRect = scaledCursorRect(hostCursorRect,
                                                        hostCursorPos);
            CursorDefn cursorDefn = cursorDefnVec[cursorDefnIdx];

            hostCursorRect.setBounds(
                  hostCursorPos.x - cursorDefn.hotspotX,
                  hostCursorPos.y - cursorDefn.hotspotY,
                  cursorDefn.width, cursorDefn.height);
            hostCursorImg = cursorDefn.image;

            repaintArea(prevCursorRect);
            repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
         }
         Debug.lockLeave(this, "cursorChanged", "AppShare display lock", this);
      }
      else
      { // use default cursor def'n
         Debug.lockEnter(this, "cursorChanged", "AppShare display lock", this);
         synchronized(this)
         {
            Rectangle prevCursorRect = scaledCursorRect(hostCursorRect,
                                                        hostCursorPos);

            hostCursorRect.setBounds(hostCursorPos.x, hostCursorPos.y,
                                     dftCursorImg.getWidth(null),
                                     dftCursorImg.getHeight(null));
            hostCursorImg = dftCursorImg;

            repaintArea(prevCursorRect);
            repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
         }
         Debug.lockLeave(this, "cursorChanged", "AppShare display lock", this);
      }
   }

   /**
    * Implement the cursor definition interface method.
    *
    * @param e the cursor definition event, identifies the cursor image and its
    *          meaning.
    */
   public void cursorDefined(CursorDefinitionEvent e)
   {
      int cursorDefnIdx = e.getIndex();
      int cursorWidth = e.getWidth();
      int cursorHeight = e.getHeight();
      int hotspotX = e.getHotspotX();
      int hotspotY = e.getHotspotY();

      // Rejects slot indexes outside 0..255, negative sizes, and sizes whose pixel count overflows
      // an int. It also rejects pixel arrays shorter than width times height, before anything is
      // allocated.
      if(cursorDefnIdx < 0 || cursorDefnIdx >= cursorDefnVec.length ||
         cursorWidth < 0 || cursorHeight < 0)
         return;

      long pixelTotal = (long) cursorWidth * (long) cursorHeight;

      if(pixelTotal > Integer.MAX_VALUE)
         return;

      int pixelCnt = (int) pixelTotal;

      if(e.has16BitPixels())
      {
         short[] pixels = e.getPixels16();

         if(pixels == null || pixels.length < pixelCnt)
            return;
      }
      else if(e.has32BitPixels())
      {
         int[] pixels = e.getPixels32();

         if(pixels == null || pixels.length < pixelCnt)
            return;
      }

      // If the event carries neither 16-bit nor 32-bit pixels, the array stays all zero, which is
      // fully transparent in the default ARGB model of MemoryImageSource.
      int[] cursorPix = new int[pixelCnt];
      int cursorPixIdx = 0;

      if(e.has16BitPixels())
      {
         short[] pixels = e.getPixels16();

         for(int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
         {
            short pixel15 = pixels[pixelIdx];

            // A 16-bit pixel with its top bit set (negative as a short) becomes transparent. All
            // others are expanded by the decoder's colour rule.
            cursorPix[cursorPixIdx++] = (pixel15 < 0) ? 0 : AppShareTileDecoder.expandColor(pixel15);
         }
      }
      else if(e.has32BitPixels())
      {
         int[] pixels = e.getPixels32();

         System.arraycopy(pixels, 0, cursorPix, 0, pixelCnt);
      }

      // Allow interruption because the below may take significant time.
      //
      if(Thread.interrupted())
      {
         return;
      }

      MemoryImageSource memImgSrc = new MemoryImageSource(cursorWidth,
                                                          cursorHeight,
                                                          cursorPix, 0,
                                                          cursorWidth);
      Image cursorImg = createImage(memImgSrc);

      Debug.lockEnter(this, "cursorDefined", "AppShare display lock", this);
      synchronized(this)
      {
         CursorDefn cursorDefn = cursorDefnVec[cursorDefnIdx];

         if(cursorDefn == null)
         {
            cursorDefn = new CursorDefn();
            cursorDefnVec[cursorDefnIdx] = cursorDefn;
         }
         else
            cursorDefn.image.flush(); // nuke previous

         cursorDefn.height = cursorHeight;
         cursorDefn.image = cursorImg;
         cursorDefn.hotspotX = hotspotX;
         cursorDefn.hotspotY = hotspotY;
         cursorDefn.width = cursorWidth;

         Rectangle prevCursorRect = scaledCursorRect(hostCursorRect,
                                                     hostCursorPos);
         hostCursorRect.setBounds(hostCursorPos.x - hotspotX,
                                  hostCursorPos.y - hotspotY,
                                  cursorWidth, cursorHeight);
         hostCursorImg = cursorImg;

         repaintArea(prevCursorRect);
         repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
      }
      Debug.lockLeave(this, "cursorDefined", "AppShare display lock", this);
   }

   /**
    * Move the host cursor image to the designated location. If no cursor image
    * is set yet, the default cursor image is used.
    *
    * @param e the cursor move event, identifies the global coordinates moved
    *          to.
    */
   public void cursorMoved(CursorMoveEvent e)
   {
      int x = e.getX();
      int y = e.getY();

      if(AppShareDebug.CURSOR.show())
         Debug.message(this, "cursorMoved", " => " + x + "," + y + " " + region);

      // The move is in global coordinates, and moves outside the region are ignored. hostCursorPos
      // holds the hotspot relative to the region, and hostCursorRect holds the image bounds, which
      // is the position minus the hotspot.
      if(!region.contains(x, y))
         return;

      x -= region.x;
      y -= region.y;

      Rectangle prevCursorRect = null, newCursorRect = null;

      try
      {
         Debug.lockEnter(this, "cursorMoved", "AppShare display lock", this);
         synchronized(this)
         {
            prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);

            // The default image is installed on the first move if no cursor has been defined yet.
            if(hostCursorImg == null)
            {
               hostCursorRect.setBounds(hostCursorPos.x, hostCursorPos.y,
                                        dftCursorImg.getWidth(null),
                                        dftCursorImg.getHeight(null));
               hostCursorImg = dftCursorImg;
            }

            int deltaX = x - hostCursorPos.x;
            int deltaY = y - hostCursorPos.y;

            hostCursorPos.translate(deltaX, deltaY);
            hostCursorRect.translate(deltaX, deltaY);

            newCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);

            repaintArea(prevCursorRect);
            repaintArea(newCursorRect);
         }
      }
      finally
      {
         Debug.lockLeave(this, "cursorMoved", "AppShare display lock", this);
      }
   }

   /**
    * Repaint the designated AOI.
    *
    * @param area the area needing (re)painting.
    */
   private void repaintArea(Rectangle area)
   {
      repaintArea(area.x, area.y, area.width, area.height);
   }

   /**
    * Repaint the designated AOI.
    *
    * @param x the x-coordinate of the upper-left corner of the area to be
    *          repainted.
    * @param y the y-coordinate of the upper-left corner of the area to be
    *          repainted.
    * @param w the width of the area to be repainted.
    * @param h the height of the area to be repainted.
    */
   private void repaintArea(final int x, final int y, final int w, final int h)
   {
      if(!allowRepaints)
         return;
      if(GUIDebug.REPAINT_THREAD.show() && !SwingUtilities.isEventDispatchThread())
         Debug.swingInvokeLater(new Runnable()
               {
                  public void run()
                  {
                     repaint(x, y, w, h);
                  }
               });
      else
         repaint(x, y, w, h);
   }

   /**
    * Decode the tiles in the received encoding into the image, then repaint
    * the area that changed.
    *
    * @param e the tile-encoding event from the transport
    */
   public void tilesEncoded(final TilesEncodingEvent e)
   {
      byte[] buffer = e.getEncoding();
      int bufLen = buffer.length;
      int start = 0, nBytes = 0;

      // The damage bounds start inverted, so the first decoded tile replaces them.
      int minX = (region == null) ? 0xFFFF : region.x + region.width;
      int minY = (region == null) ? 0xFFFF : region.y + region.height;
      int maxX = ((region == null) ? -1 : region.x) - 1;
      int maxY = ((region == null) ? -1 : region.y) - 1;

      getBackground().getRGB();

// Reduce garbage collection by always using the same tile object for receiving decoded data.

      AppShareTile tile = (decoderTile != null) ? decoderTile : new AppShareTile(0, 0, new int[16 * 16]);

      AppShareTileDesc desc = null;

      if(AppShareDebug.TILE_INFO.show())
      {
         desc = new AppShareTileDesc();
         Debug.message(this, "tilesEncoded",
                       "Decoding " + bufLen + " bytes int AOI " + region);
      }

      if(AppShareDebug.STATS.show())
      {
         totalTileBytes += bufLen;
         numTileMsgs++;
      }

      for(;;)
      {
         int orig = -999999, tileOff = start;
         AppShareTileDecoder localDecoder = null;
         BufferedImage localImg = null;

         if(Thread.interrupted())
         {
            return;
         }

         try
         {
            Debug.lockEnter(this, "tilesEncoded", "AppShare display lock", this);

// Take the decoder and image under the lock; if the panel was shut down
// underneath us, give up on this data.

            synchronized(this)
            {
               // A null decoder means shutdown ran while this buffer was in flight. The rest of
               // the buffer is dropped and nothing is repainted.
               if(decoder == null)
               {
                  if(AppShareDebug.TILE_INFO.show())
                  {
                     Debug.message(this, "tilesEncoded", "Asynchronous termination: discarding " +
                                                         (buffer.length - start) + "/" + buffer.length + " bytes");
                  }
                  return;
               }
               // The decoder and image are copied out under the lock and then used outside it, so
               // a concurrent shutdown cannot null them halfway through decoding one tile.
               localDecoder = decoder;
               localImg = img;
            }
         }
         finally
         {
            Debug.lockLeave(this, "tilesEncoded", "AppShare display lock", this);
         }

         nBytes = localDecoder.decodeTileDefn(buffer, start, bufLen, desc, tile);

         // A non-positive count ends the loop. Any bytes left after that point raise the exception
         // at the end, but only after the tiles already decoded have been repainted.
         if(nBytes <= 0)
            break; // ...none

         start += nBytes;

         // Tile row and column are in 16-pixel units in global coordinates; column 3, row 2 starts
         // at (48,32).
         int x = tile.col * 16;
         int y = tile.row * 16;
         int w = 16; // ...defined region tile unit size
         int h = 16; // ...defined region tile unit size

         if(AppShareDebug.TILE_INFO.show())
         {
            orig = localDecoder.getHistory().lookupDuplicate(desc.defn);

            Debug.message(
                  "Decoded @ " + tileOff +
                  " " + nBytes + " byte type " + AppShareTileDefn.typeName(desc.defn.type) +
                  " tile at " + tile.row + "," + tile.col +
                  " global=[" + x + "," + y + "]" +
                  " window=[" + (x - region.x) + "," + (y - region.y) + "]" +
                  " cache=" + orig);
         }

// Copy the tile pixels into the image, clipped to the region.

         if(localImg != null)
         {
            int x0 = x - region.x;
            int y0 = y - region.y;
            int w0 = w;
            int h0 = h;
            int offset = 0;

            synchronized(this)
            { // update image locally
               // Clips the 16x16 tile to the image. The offset indexes the tile's row-major pixels
               // with a scan of 16. For example, x0 = -3 skips 3 columns (offset 3, width 13), and
               // y0 = -2 then adds 32 (two whole rows).
               if(x0 < 0)
               {
                  int dx = -x0;

                  x0 = 0;
                  w0 -= dx;
                  offset += dx;
               }
               if(y0 < 0)
               {
                  int dy = -y0;

                  y0 = 0;
                  h0 -= dy;
                  offset += (dy * 16);
               }
               if(x0 + w0 > region.width)
               {
                  w0 = region.width - x0;
               }
               if(y0 + h0 > region.height)
               {
                  h0 = region.height - y0;
               }
               localImg.setRGB(x0, y0, w0, h0, tile.pixels, offset, 16);
            }
         }

// Expand the damage rectangle, ready for the next loop entry.

         if(y < minY)
            minY = y;
         if(x < minX)
            minX = x;
         if(y + h > maxY)
            maxY = y + h;
         if(x + w > maxX)
            maxX = x + w;
      }
// Convert the damaged area to window coordinates and clip it to the region.

      minX -= region.x;
      minY -= region.y;
      maxX -= region.x;
      maxY -= region.y;

      if(maxX > region.width)
         maxX = region.width;
      if(maxY > region.height)
         maxY = region.height;
      if(minX < 0)
         minX = 0;
      if(minY < 0)
         minY = 0;

      // Scale the update bounding-box if we're scaling to fit
      //
      if(scaleToFit)
      {
         int x1 = minX, y1 = minY, x2 = maxX, y2 = maxY;

         // Floor on the low edge and ceil on the high edge keep partly covered pixels inside the
         // scaled box. For example, at scale 0.5 the range 33..65 becomes 16..33.
         minX = (int) Math.floor(minX * scale);
         minY = (int) Math.floor(minY * scale);
         maxX = (int) Math.ceil(maxX * scale);
         maxY = (int) Math.ceil(maxY * scale);
         if(AppShareDebug.SCALE.show())
         {
            int x3 = minX, y3 = minY, x4 = maxX, y4 = maxY;

            Debug.message("Scaled repaint bounds: [" + x1 + "," + y1 + "] .. [" + x2 + "," + y2 + "]"
                          + " by " + scale + " => [" + x3 + "," + y3 + "] .. [" + x4 + "," + y4 + "]");
         }
      }

      // re-paint surface
      repaintArea(minX, minY, maxX - minX, maxY - minY);

      // Reached only when the decoder stopped before the end of the buffer.
      if(start < bufLen)
         throw new RuntimeException("Unprocessed tile encoding data left over: " +
                                    (bufLen - start) + " bytes");
   }

   /**
    * Flush any previously buffered data. Since we don't buffer any tile data
    * this is a no-op.
    *
    * @param event the tile-encoding event to be flushed to the panel
    */
   public void flushBufferedTiles(TilesEncodingEvent event)
   {
   }

   /**
    * This method fills the image with the specified opaque color and repaints
    * it.
    *
    * @param colour -- the color to fill on. The high 8 bits are ignored.
    */
   void paintOver(int colour)
   {
      Rectangle r = null;
      Graphics2D g = null;
      // The top byte is masked off, so the fill is always opaque.
      Color col = new Color(colour & 0x00FFFFFF);

      try
      {
         Debug.lockEnter(this, "paintOver", "AppShare display lock", this);
         synchronized(this)
         {
            if((img == null) || (region == null) || region.isEmpty())
            {
               return;
            }
            r = region;
            g = img.createGraphics();
            g.setColor(col);
            g.fillRect(0, 0, region.width, region.height);
         }
      }
      finally
      {
         // Disposed in finally, which also covers the early return, where g is still null.
         if(g != null)
            g.dispose();
         Debug.lockLeave(this, "paintOver", "AppShare display lock", this);
      }
      if(r != null)
         repaintArea(r);
   }

   /**
    * Return true so that focus traversal keys are delivered to this panel.
    */
   public boolean isManagingFocus()
   {
      return true;
   }

   /**
    * Public method that we designate to be the key input receiver.
    */
   public void keyPressed(KeyEvent e)
   {
      if(AppShareDebug.KEYS.show())
      {
         Debug.message(this, "keyPressed",
                       "code=" + e.getKeyCode() + " " +
                       KeyEvent.getKeyText(e.getKeyCode()) + " glyph=0x" + Integer.toHexString(e.getKeyChar() & 0xffff) +
                       (Character.isISOControl(e.getKeyChar()) ? " " : (" '" + e.getKeyChar() + "'")) +
                       " modifiers=" + KeyEvent.getKeyModifiersText(e.getModifiers()));
      }
      // Consumed even while input is disabled, so the keys never reach other handlers of this
      // panel.
      e.consume();
      if(!inputEnabled)
         return;

      // The trigger lookup key has the modifiers in the high 16 bits and the key code in the low
      // 16. This must match TriggerKey.getKey. For example, Ctrl (CTRL_MASK 2) with VK_A (65)
      // gives 0x20041.
      int key = (e.getModifiers() << 16) | e.getKeyCode();
      TriggerKey trigger = (TriggerKey) triggerKeys.get(key);

      // The simulatingKey test stops recursion, because simulateKey feeds its synthetic events
      // back into keyPressed and keyReleased.
      if(trigger != null && !simulatingKey)
      {
         simulateKey(this, trigger.send.getKeyCode(), trigger.send.getKeyModifiers());
      }
      else if(updateModifiers(true, e))
         fireKeyInput(true, e);
   }

   public void keyReleased(KeyEvent e)
   {
      if(AppShareDebug.KEYS.show())
      {
         Debug.message(this, "keyReleased",
                       "code=" + e.getKeyCode() + " " +
                       KeyEvent.getKeyText(e.getKeyCode()) + " glyph=0x" + Integer.toHexString(e.getKeyChar() & 0xffff) +
                       (Character.isISOControl(e.getKeyChar()) ? " " : (" '" + e.getKeyChar() + "'")) +
                       " modifiers=" + KeyEvent.getKeyModifiersText(e.getModifiers()));
      }
      e.consume();
      if(!inputEnabled)
         return;

      int key = (e.getModifiers() << 16) | e.getKeyCode();
      TriggerKey trigger = (TriggerKey) triggerKeys.get(key);

      // Releases of trigger keys are swallowed, because simulateKey already sent both the press
      // and the release.
      if(trigger == null)
      {
         if(updateModifiers(false, e))
            fireKeyInput(false, e);
         // A release reporting no modifiers while some are still tracked as down releases them
         // remotely. This is skipped during simulation, whose own release event carries the
         // simulated modifiers.
         if((e.getModifiers() == 0) && (getModState() != 0) && !simulatingKey)
            // release modifiers still held when the event reports none
            setModState(0);
      }
   }

   public void simulateKey(Component cmp, int code, int mods)
   {
      if(!inputEnabled)
         return;

      try
      {
         simulatingKey = true;

         if(cmp == null)
            cmp = this;

         long t0 = System.currentTimeMillis();
         int oldMods = getModState();
         // Works out which held modifiers are not wanted by the simulated stroke. For example,
         // Shift|Ctrl held with mods = Ctrl releases only Shift first. Modifiers wanted in mods
         // are pressed later through updateModifiers while the synthetic press is handled.
         int toRelease = oldMods & ~mods;

         if(toRelease != 0)
            setModState(oldMods & ~toRelease); // sim mod released

         // The simulated key is sent as a press and release without a
         // Unicode character.

         keyPressed(new KeyEvent(cmp, KeyEvent.KEY_PRESSED, t0, mods, code,
                                 KeyEvent.CHAR_UNDEFINED));
         keyReleased(new KeyEvent(cmp, KeyEvent.KEY_RELEASED, t0, mods, code,
                                  KeyEvent.CHAR_UNDEFINED));
      }
      finally
      {
         // Cleared in finally so that a throwing listener cannot leave trigger keys disabled.
         simulatingKey = false;
      }
   }

   //
   // Update the key modifier state based on the key event. Returns false for
   // lock keys and for modifier keys whose state did not change.
   private boolean updateModifiers(boolean press, KeyEvent e)
   {
      int code = e.getKeyCode();
      char ch = e.getKeyChar();

      if(code == KeyEvent.VK_CAPS_LOCK ||
         code == KeyEvent.VK_NUM_LOCK)
      {
         return false;
      }

      if(code == KeyEvent.VK_SHIFT)
      {
         if(press != shift)
         {
            shift = press;
            return true;
         }
         return false;
      }

      if(code == KeyEvent.VK_CONTROL)
      {
         if(press != control)
         {
            control = press;
            return true;
         }
         return false;
      }

      if(code == KeyEvent.VK_ALT)
      {
         if(press != alt)
         {
            alt = press;
            return true;
         }
         return false;
      }

      if(code == KeyEvent.VK_META)
      {
         if(press != meta)
         {
            meta = press;
            return true;
         }
         return false;
      }

      // An uppercase character forces the remote Shift down and a lowercase one forces it up,
      // whatever the local Shift state, so the remote side sees the same letter case that was
      // typed here. The other modifiers are then synced from the event.
      if(Character.isUpperCase(ch))
      {
         // "A" -- fire Shift press so the event recognizes "A"
         if(!shift)
         {
            fireKeyInput(true, KeyEvent.VK_SHIFT, AppSharingObserverPanel.UNDEFINED_CHAR);
            shift = true;
         }
         control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
         alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
         meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
      }
      else if(Character.isLowerCase(ch))
      {
         // "a" -- fire Shift release so the event recognizes "a"
         if(shift)
         {
            fireKeyInput(false, KeyEvent.VK_SHIFT, AppSharingObserverPanel.UNDEFINED_CHAR);
            shift = false;
         }
         control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
         alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
         meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
      }
      else
      {
         shift = checkMod(e.isShiftDown(), shift, KeyEvent.VK_SHIFT);
         control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
         alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
         meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
      }

      return true;
   }

   private void setModState(int mods)
   {
      shift = checkMod(checkMask(mods, KeyEvent.SHIFT_MASK), shift, KeyEvent.VK_SHIFT);
      control = checkMod(checkMask(mods, KeyEvent.CTRL_MASK), control, KeyEvent.VK_CONTROL);
      alt = checkMod(checkMask(mods, KeyEvent.ALT_MASK), alt, KeyEvent.VK_ALT);
      meta = checkMod(checkMask(mods, KeyEvent.META_MASK), meta, KeyEvent.VK_META);
   }

   private int getModState()
   {
      return getMaskForFlag(control, KeyEvent.CTRL_MASK) |
             getMaskForFlag(shift, KeyEvent.SHIFT_MASK) |
             getMaskForFlag(meta, KeyEvent.META_MASK) |
             getMaskForFlag(alt, KeyEvent.ALT_MASK);
   }

   private int getMaskForFlag(boolean flag, int mask)
   {
      if(flag)
         return mask;
      return 0;
   }

   private boolean checkMask(int flags, int mask)
   {
      return ((flags & mask) != 0);
   }

   /**
    * Sends a synthetic press or release only when the reported state differs from the tracked
    * state. It returns the new state, so callers must assign the result back to their flag.
    */
   private boolean checkMod(boolean mod, boolean state, int code)
   {
      if(mod == state)
         return state;
      fireKeyInput(mod, code, AppSharingObserverPanel.UNDEFINED_CHAR);
      if(AppShareDebug.KEYS.show())
      {
         Debug.message(this, "checkMod",
                       "Synthesizing modifier key event for " + code + " " +
                       KeyEvent.getKeyText(code) + ": " + (mod ? "pressed" : "released"));
      }
      return mod;
   }

   public void keyTyped(KeyEvent e)
   {
   }

   /**
    * Translate the (X,Y) coordinates of the given mouse event so that they
    * align with the unscaled image instead of the scaled display.
    *
    * @param e the mouse event to check and adjust.
    */
   private void scaleMouseEvent(MouseEvent e)
   {
      // Maps display coordinates back to image coordinates, rounding to nearest. For example, at
      // scale 0.75, x = 100 becomes 133. The event is changed in place, so this must run before
      // the coordinates are forwarded.
      int x = (int) ((e.getX() / scale) + 0.5);
      int y = (int) ((e.getY() / scale) + 0.5);

      e.translatePoint(x - e.getX(), y - e.getY());
   }

   public void mouseClicked(MouseEvent e)
   { // ignore
   }

   public void mouseDragged(MouseEvent e)
   {
      if(inputEnabled)
      {
         if(scaleToFit)
            scaleMouseEvent(e);
         fireMouseMoved(e);
      }
   }

   public void mouseEntered(MouseEvent e)
   { // ignore
   }

   public void mouseExited(MouseEvent e)
   { // ignore
   }

   public void mouseMoved(MouseEvent e)
   {
      if(inputEnabled)
      {
         if(scaleToFit)
            scaleMouseEvent(e);
         fireMouseMoved(e);
      }
   }

   /**
    * Return the mouse button of the event. This function uses JRE 1.4 calls,
    * where available, to get the button identifier in the causing event.
    * Otherwise it uses Swing methods to determine the button.
    */
   static private int getWhichButton(MouseEvent e)
   {
      if(getButton != null)
      {
         try
         {
            int which = ((Integer) getButton.invoke(e, EMPTY_ARG_LIST)).intValue();

            if(which == BTN_1_ID)
               return 1;
            if(which == BTN_2_ID)
               return 2;
            if(which == BTN_3_ID)
               return 3;
         }
         catch(Throwable t)
         {
         }
      }

      if(SwingUtilities.isLeftMouseButton(e))
         return 1;
      if(SwingUtilities.isMiddleMouseButton(e))
         return 2;
      if(SwingUtilities.isRightMouseButton(e))
         return 3;
      // Unrecognized buttons are treated as button 1.
      return 1;
   }

   private boolean isShiftDownEx(MouseEvent ev)
   {
      return isModifierKeyDown(ev, InputEvent.SHIFT_MASK, SHIFT_EXT_MASK, shift);
   }

   private boolean isControlDownEx(MouseEvent ev)
   {
      return isModifierKeyDown(ev, InputEvent.CTRL_MASK, CTRL_EXT_MASK, control);
   }

   private boolean isMetaDownEx(MouseEvent ev)
   {
      return isModifierKeyDown(ev, InputEvent.META_MASK, META_EXT_MASK, meta);
   }

   private boolean isAltDownEx(MouseEvent ev)
   {
      return isModifierKeyDown(ev, InputEvent.ALT_MASK, ALT_EXT_MASK, alt);
   }


   /**
    * With extended modifiers the test uses getModifiersEx. A failed invoke, including a null
    * method left by the static lookup, falls through and turns the extended path off for every
    * later call, because the flag is static.
    */
   private boolean isModifierKeyDown(MouseEvent ev, int mask, int extMask, boolean cur)
   {
      if(hasExtendedModifiers)
      {
         try
         {
            return (((Integer) getModifiersEx.invoke(ev, EMPTY_ARG_LIST)).intValue() & extMask) ==
                   extMask;
         }
         catch(Throwable t)
         {
            hasExtendedModifiers = false;
         }
      }

      // Without extended modifiers, a held button's mask bit shares its value
      // with a modifier mask, so keep the current state for it.
      int curBtn = getWhichButton(ev);

      for(int btn = MouseEvent.BUTTON1; btn <= MouseEvent.BUTTON3; btn++)
      {
         // Counts the button of this very event as down, as well as buttons already recorded as
         // held. In the old AWT masks, BUTTON2_MASK equals ALT_MASK and BUTTON3_MASK equals
         // META_MASK, so while such a button is down that modifier bit cannot be trusted.
         if(button[btn - MouseEvent.BUTTON1] || btn == curBtn)
         { // this button is down
            if(btn == MouseEvent.BUTTON1 && (mask & InputEvent.BUTTON1_MASK) != 0)
            {
               return cur;
            }
            if(btn == MouseEvent.BUTTON2 && (mask & InputEvent.BUTTON2_MASK) != 0)
            {
               return cur;
            }
            if(btn == MouseEvent.BUTTON3 && (mask & InputEvent.BUTTON3_MASK) != 0)
            {
               return cur;
            }
         }
      }
      return (mask & ev.getModifiers()) == mask;
   }

   /**
    * Keep track of which mouse buttons are held down.
    *
    * @param me The MouseEvent to be considered.
    */
   private void updateMouseMask(MouseEvent me)
   {
      int prevMask = mouseBtnMask;
      int btnNo = getWhichButton(me);
      // Button 1 maps to bit 0 and button 3 to bit 2 (mask 4). getWhichButton never returns less
      // than 1, so the shift is never negative.
      int mask = 1 << (btnNo - 1);

      switch(me.getID())
      {
         case MouseEvent.MOUSE_PRESSED:
            mouseBtnMask |= mask;
            break;

         case MouseEvent.MOUSE_RELEASED:
            mouseBtnMask &= ~mask;
            break;
      } // end switch()
   }

   /**
    * Handle mouse-press by updating modifiers, then forwarding the pressed
    * event to the connected observers.
    */
   public void mousePressed(MouseEvent e)
   {
      if(inputEnabled)
      {
         updateMouseMask(e);
         if(scaleToFit)
            scaleMouseEvent(e);

         boolean wasShifted = shift;
         boolean wasCtrled = control;
         boolean wasMetaed = meta;
         boolean wasAlted = alt;

         shift = checkMod(isShiftDownEx(e), shift, KeyEvent.VK_SHIFT);
         control = checkMod(isControlDownEx(e), control, KeyEvent.VK_CONTROL);
         alt = checkMod(isAltDownEx(e), alt, KeyEvent.VK_ALT);
         meta = checkMod(isMetaDownEx(e), meta, KeyEvent.VK_META);

         if(AppShareDebug.CURSOR.show())
         {
            Debug.message(this, "mousePressed",
                          "Mouse button " + getWhichButton(e) +
                          " pressed, mod=" + e.getModifiers());
         }

         fireButtonInput(true, e);
      }
   }

   public void mouseReleased(MouseEvent e)
   {
      if(inputEnabled)
      {
         updateMouseMask(e);
         if(scaleToFit)
            scaleMouseEvent(e);

         if(AppShareDebug.CURSOR.show())
         {
            Debug.message(this, "mousePressed",
                          "Mouse button " + getWhichButton(e) +
                          " released, mod=" + e.getModifiers());
         }

         fireButtonInput(false, e);
      }
   }

   public void mouseWheelMoved(CMouseWheelEvent ev)
   {
      if(inputEnabled)
         fireScrollWheel(ev);
   }

   /**
    * Paint the current content, or clear the panel if there is no image.
    *
    * @param gc the graphics area to paint or update or refresh.
    */
   protected void paintComponent(Graphics gc)
   {
      if(gc == null)
         return;

      try
      {
         Debug.lockEnter(this, "paintComponent", "AppShare display lock", this);
         synchronized(this)
         {
            if((img == null) || (imgRect == null))
            { // clear surface
               gc.clearRect(0, 0, getWidth(), getHeight());
               return;
            }

            // draw image
            //
            int imgWidth = imgRect.width;
            int imgHeight = imgRect.height;
            int cursorX = 0;
            int cursorY = 0;

            if(hostCursorPos != null)
            {
               cursorX = hostCursorPos.x;
               cursorY = hostCursorPos.y;
            }

            if(scaleToFit)
            {
               imgWidth = (int) (imgWidth * scale + 0.5);
               imgHeight = (int) (imgHeight * scale + 0.5);
               cursorX = (int) (cursorX * scale + 0.5);
               cursorY = (int) (cursorY * scale + 0.5);
            }

            // Clears the strips to the right of and below the image so that stale pixels do not
            // remain there.
            if(imgWidth < getWidth())
               gc.clearRect(imgWidth, 0, getWidth() - imgWidth, getHeight());
            if(imgHeight < getHeight())
               gc.clearRect(0, imgHeight, getWidth(), getHeight() - imgHeight);

            Graphics2D g2 = null;

            try
            {
               // If we're scaling, set up the transform we need for the graphics object
               //
               if(scaleToFit && scale < 0.995)
               {
                  g2 = (Graphics2D) gc.create();

                  AffineTransform newTransform = new AffineTransform();

                  newTransform.setToScale(scale, scale);
                  g2.transform(newTransform);
                  g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                      RenderingHints.VALUE_INTERPOLATION_BILINEAR);
               }

               // draw screen capture image
               //
               if(g2 != null)
                  g2.drawImage(img, 0, 0, null);
               else
                  gc.drawImage(img, 0, 0, null);
            }
            finally
            {
               if(g2 != null)
               {
                  g2.dispose();
                  g2 = null;
               }
            }

            // draw mouse cursor position so that it is in the "local" coordinates
            //
            if(hostCursorRect != null && hostCursorImg != null)
            {
               // The cursor image is drawn at the scaled hotspot plus its unscaled offset, using
               // the untransformed graphics.
               int dx = hostCursorRect.x - hostCursorPos.x;
               int dy = hostCursorRect.y - hostCursorPos.y;

               gc.drawImage(hostCursorImg, cursorX + dx, cursorY + dy, null);
            }
         }
      }
      catch(Throwable t)
      {
         Debug.exception(this, "paintComponent", t, true);
         return;
      }
      finally
      {
         Debug.lockLeave(this, "paintComponent", "AppShare display lock", this);
      }
   }

   private Rectangle scaledCursorRect(Rectangle globalRect, Point hotSpot)
   {
      Rectangle result = new Rectangle(globalRect);

      if(scaleToFit)
      {
         // Only the hotspot position is scaled. The image keeps its unscaled offset and size, to
         // match paintComponent, which draws the cursor unscaled. For example, at scale 0.5 with
         // hotspot (200,100) and rect x 195, the result x is 100 + 195 - 200 = 95.
         result.x = (int) (hotSpot.x * scale + 0.5) + globalRect.x - hotSpot.x;
         result.y = (int) (hotSpot.y * scale + 0.5) + globalRect.y - hotSpot.y;
      }
      return result;
   }

   /******************************************************************
    * Implementation of Scrollable interface
    ******************************************************************/

   /**
    * Return the preferred size of the viewport, which is the panel's preferred
    * size.
    */
   public Dimension getPreferredScrollableViewportSize()
   {
      return getPreferredSize();
   }

   /**
    * Return the tile size as the scrolling unit increment.
    */
   public int getScrollableUnitIncrement(Rectangle vis, int orient, int dir)
   {
      return 16;
   }

   /**
    * Return a scrolling block increment rounded down to a multiple of the tile
    * size.
    */
   public int getScrollableBlockIncrement(Rectangle vis, int orient, int dir)
   {
      // Rounded down to whole tiles; a 250-pixel view gives 240, and anything under 16 gives 0.
      if(orient == SwingConstants.VERTICAL)
         return (vis.height / 16) * 16;
      else
         return (vis.width / 16) * 16;
   }

   /**
    * Do not track the viewport width.
    */
   public boolean getScrollableTracksViewportWidth()
   {
      return false;
   }

   /**
    * Do not track the viewport height.
    */
   public boolean getScrollableTracksViewportHeight()
   {
      return false;
   }

   /**
    * This type represents a cursor definition.
    */
   protected final class CursorDefn
   {

      /**
       * Window cursor height
       */
      public int height;

      /**
       * Window cursor hotspot X-coordinate.
       */
      public int hotspotX;

      /**
       * Window cursor hotspot Y-coordinate.
       */
      public int hotspotY;

      /**
       * The window cursor image.
       */
      public Image image;

      /**
       * Window cursor width
       */
      public int width;
   }


   /**
    * Listen for input enabled state to change.
    */
   public interface InputEnabledListener extends EventListener
   {
      public void inputEnableChanged(boolean enabled);
   }

   /**
    * Maps trigger keys to simulated keys.
    */
   private static final class TriggerKey implements IntKeyedCollection.Element
   {
      SimulatedKeyStroke send;

      TriggerKey(SimulatedKeyStroke key)
      {
         send = key;
      }

      public int getKey()
      {
         // Must use the same packing as keyPressed and keyReleased, or trigger lookups never
         // match.
         return (send.getTriggerKeyModifiers() << 16) | send.getTriggerKeyCode();
      }
   }
}
