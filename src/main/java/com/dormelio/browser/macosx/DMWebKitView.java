/*
 * Java side of a native WebKit view embedded as a Cocoa component, commanded by integer message
 * IDs sent through the inherited sendMessage. The static initializer decides once whether the
 * native library loaded, and every constructor throws if it did not. Most commands go out only
 * while peerReady is true, which holds from addNotify until removeNotify. Page loads are sent from
 * short-lived daemon threads, with a sequence counter so that only the newest request reaches the
 * native view. Mouse-over reports are turned into hyperlink ENTERED and EXITED events for
 * listeners on the Swing thread.
 */
package com.dormelio.browser.macosx;

import com.apple.eawt.CocoaComponent;
import com.dormelio.browser.BrowserDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Subclasses add behaviour by overriding the empty notification methods below.
 */
public abstract class DMWebKitView extends CocoaComponent
{
  /**
   * Each value is sent as the message ID to the native peer through sendMessage, so renumbering
   * one changes which native command a call triggers.
   */
  public static final int storeJavaObject = 1;
  public static final int loadURL = 2;
  public static final int resizeFrame = 3;
  public static final int stopLoading = 4;
  public static final int goBack = 5;
  public static final int goForward = 6;
  public static final int updateCursor = 7;
  public static final int runJS = 8;
  public static final int textLarger = 9;
  public static final int textSmaller = 10;
  public static final int search = 11;
  public static final int dispose = 12;
  public static final int ordercallback = 13;
  public static final int loadURLFromString = 14;
  public static final int reload = 15;
  public static final int setDownloadDir = 16;
  public static final int loadURLinFrame = 17;
  public static final int clear = 18;
  public static final int makeFirstResponder = 19;
  public static final int repaintView = 20;
  /**
   * Values accepted by setNewWebViewCreatingPolicy, which stores any value outside 0 to 2 as
   * WEB_VIEW_POLICY_IN_OLD_WINDOW.
   */
  public static final int WEB_VIEW_POLICY_NONE = 0;
  public static final int WEB_VIEW_POLICY_IN_OLD_WINDOW = 1;
  public static final int WEB_VIEW_POLICY_IN_NEW_WINDOW = 2;
  /**
   * Fixed at class load; when false, mouse entry and sendFocus push first-responder focus to the
   * native view, and when true neither sends anything.
   */
  protected static final boolean IS_TIGER = Platform.checkOSVersion(202, "10.4+");
  /**
   * Set by refresh(true) and cleared by the next refresh that reaches the peer; volatile so a
   * value set on one thread is seen by refresh on another.
   */
  protected volatile boolean needResize = false;
  protected int newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_NEW_WINDOW;
  /**
   * Shared by all instances and created lazily by getWebKitElementInfo.
   */
  static WebKitElementInfo webKitElementInfo = null;
  /**
   * Kept in registration order, with no duplicates and no null entries.
   */
  Vector hyperlinkListeners = new Vector();
  /**
   * Link currently under the mouse as tracked by mouseDidMoveOverElement; null while no link is
   * hovered.
   */
  URL lastURL = null;
  protected boolean peerReady = false;
  /**
   * Native view handle; 0 means none has been created or assigned yet, which createNSViewLong,
   * setNativeView and dispose each test.
   */
  protected long nsObject = 0;
  /**
   * Remembered so that addNotify can send it again after the component is re-added to a container.
   */
  private File downloadDir = null;
  private final Object loadLock = new Object();
  /**
   * Numbers load requests so that a loader thread sends its URL only if no later loadPage call has
   * happened; loadLock serializes those checks and sends.
   */
  private final AtomicInteger loadSeq = new AtomicInteger();
  
  /**
   * Returned by getPreferredSize and starting equal to the 96 by 64 minimum size.
   */
  protected int prefWidth = 96;
  protected int prefHeight = 64;

  /**
   * Version 10 with a release below 2 is marked unavailable without trying the library.
   */
  static 
  {
    // check that we are on a suitable MacOSX version
    if ((Platform.getVersion() == 10) && (Platform.getRelease() < 2)) 
    {
      DMWebKitView.available = false;
    }
    else 
    {
      try 
      {
        // Any failure here leaves the view unavailable, so every later constructor call throws.
        System.loadLibrary("webkit");
        DMWebKitView.available = true;
      }
      catch (Throwable t) 
      {
        DMWebKitView.available = false;
        // Resolves and caches this class through classForName to name the source of the debug
        // message.
        if (BrowserDebug.BROWSER.show())
          Debug.message(DMWebKitView.dmWebKitViewClass == null 
              ? (DMWebKitView.dmWebKitViewClass = 
                    classForName("com.dormelio.browser.macosx.DMWebKitView"))
              : DMWebKitView.dmWebKitViewClass, 
              "<clinit>", Debug.getStackTrace(t));
      }
    }
  }

  public void closeWindow()
  {
  }

  /**
   * The default only writes the description and URL to standard error.
   */
  public void errorOccurred(String errorDesc, String url)
  {
    System.err.println("ERROR: " + errorDesc + ": " + url);
  }

  public void pageLoadError(String errorDesc, String url, int code)
  {
    // Example: code 404 with description "Not Found" prints "ERROR: 404 (Not Found): " followed by
    // the URL.
    System.err.println("ERROR: " + code + " (" + errorDesc + "): " + url);
  }

  public void startURLLoading(String url)
  {
  }

  public void finishURLLoading()
  {
  }

  public void startFrameLoading(String name, String url)
  {
  }

  public void finishFrameLoading(String name)
  {
  }

  public void setURLTitle(String title)
  {
  }

  public void setURLIcon(ByteBuffer buffer)
  {
  }

  public void setStatusText(String statusStr)
  {
  }

  public void setBackButtonEnable(boolean v)
  {
  }

  public void setForwardButtonEnable(boolean v)
  {
  }

  /**
   * Reached only through createViewOnMainThread, which refuses to run on the Swing event thread.
   */
  private static native long createViewOnMainThreadNative();

  /**
   * Called lazily by createNSViewLong when no handle was supplied to the constructor.
   */
  private native long createNSViewNative();

  // set by the static initializer; no initializer here so that value is kept
  private static boolean available;

  /**
   * One factory shared by all views; while it is null, createNewFrameForView does nothing.
   */
  private static WebKitFrameFactory frameFactory;
  
  public static boolean isAvailable()
  {
    return available;
  }

  /**
   * Creates a new frame for the given native web view through the frame
   * factory, on the Swing thread.
   */
  public static void createNewFrameForView(
      final String initURL,
      final long    nativeView,
      final int     creatingPolicy, 
      final int initX, final int initY,
      final int initWidth, final int initHeight,
      final boolean isResizable,
      final boolean hasToolbars, final boolean hasStatusBar)
  {
    // frame can be only created within Swing thread
    final WebKitFrameFactory factory = frameFactory;
    // The field is read once into a local, so a concurrent setFrameFactory cannot swap the factory
    // between this test and the queued call.
    if (factory != null)
    {
      // The call is queued, so this method returns before the frame exists.
      Debug.swingInvokeLater(new Runnable(){
        public void run(){
          factory.createNewFrameForView(initURL, nativeView, creatingPolicy, initX, initY, initWidth, initHeight, 
              isResizable, hasToolbars, hasStatusBar);
        }
      });
    }
  }

  public static void setFrameFactory(WebKitFrameFactory factory)
  {
    frameFactory = factory;
  }
  
  /**
   * Throws on the event dispatch thread, so callers must run it from another thread.
   */
  static long createViewOnMainThread()
  {
    if (SwingUtilities.isEventDispatchThread())
      throw new RuntimeException("Cannot create WebKitView from Swing thread.");
    return createViewOnMainThreadNative();
  }

  public DMWebKitView()
  {
    initialize();
  }

  public DMWebKitView(long nativeView)
  {
    // Stored before initialize, so createNSViewLong later returns this handle instead of creating
    // a new view.
    nsObject = nativeView;

    initialize();
  }

  private void initialize()
  {
    // Thrown from the constructor, so no instance exists when the library failed to load.
    if (!available)
      throw new RuntimeException("Native webkit library is not available.");

    if (!IS_TIGER)
    {
      // Hovering the component pushes focus to the native view through sendFocus.
      addMouseListener(new MouseAdapter(){
        public void mouseEntered(MouseEvent mev)
        {
          // set focus on the native side
          sendFocus();
        }
      });
    }

  }

  void setNativeView(long nativeView)
  {
    // Only one handle per view: a second assignment, or one after createNSViewLong has run,
    // throws.
    if (nsObject != 0)
      throw new RuntimeException("WebKitView already initialized.");
    nsObject = nativeView;
  }

  /**
   * Ignores w and h and only schedules a relayout and repaint on the Swing thread.
   */
  public void changedWebViewSize(int w, int h)
  {
    Debug.swingInvokeLater(new Runnable(){
      public void run()
      {
        invalidate();
        repaint();
      }
    });
  }

  @Override public int createNSView()
  {
    // Casts the long handle to int to match the inherited signature; createNSViewLong returns the
    // full value.
    return (int) createNSViewLong();
  }

  public long createNSViewLong()
  {
    // Creates the native view on the first call and returns the same handle afterwards.
    if (nsObject == 0) nsObject = createNSViewNative();
    return nsObject;
  }

  public Dimension getMaximumSize()
  {
    return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
  }
        
  public Dimension getMinimumSize()
  {
    return new Dimension(96, 64);
  }
  
  public Dimension getPreferredSize()
  {
    return new Dimension(prefWidth, prefHeight);
  }
        
  public boolean isFocusable()
  {
    return true;
  }
  
  public void paint(Graphics g)
  {
    // Painting is left to the native view; nothing is drawn with g.
    sendRepaintView();
  }

  public void requestFocus()
  {
    // Takes Java focus first, then asks the native view to become first responder.
    super.requestFocus();
    sendFocus();
  }
  
  public int getNewWebViewCreatingPolicy()
  {
    return newWebViewCreatingPolicy;
  }
  
  public void setNewWebViewCreatingPolicy(int newWebViewCreatingPolicy)
  {
    this.newWebViewCreatingPolicy = newWebViewCreatingPolicy;
    // Example: 5 or -1 is stored as WEB_VIEW_POLICY_IN_OLD_WINDOW, while 0, 1 and 2 are kept as
    // given.
    if (this.newWebViewCreatingPolicy  < WEB_VIEW_POLICY_NONE || 
        this.newWebViewCreatingPolicy > WEB_VIEW_POLICY_IN_NEW_WINDOW) 
        this.newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;
  }
  
  public void addHyperlinkListener(HyperlinkListener l)
  {
    if (l == null) return;
    if (hyperlinkListeners.contains(l) == false)  
    {
      hyperlinkListeners.addElement(l);
    }
  }

  public void removeHyperlinkListener(HyperlinkListener l)
  {
    if (l == null) return;
    if (hyperlinkListeners.contains(l) == true)  
    {
      hyperlinkListeners.removeElement(l);
    }
  }

  void notifyHyperlinkListeners(HyperlinkEvent e)
  {
    // Returns before queuing anything when nobody is listening.
    if (hyperlinkListeners == null || hyperlinkListeners.size() < 1) return;
    final HyperlinkEvent evt = e;
    // Listeners run later on the Swing thread against the vector's contents at that moment; a
    // listener that throws is printed and the rest are still called.
    SwingUtilities.invokeLater(new Runnable(){
      public void run()
      {
        for (int i = 0; i < hyperlinkListeners.size(); i++)
        {
          HyperlinkListener l = (HyperlinkListener) hyperlinkListeners.elementAt(i);
          try {
            l.hyperlinkUpdate(evt);
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
      }
    });
  }

  public Object getWebKitElementInfo()
  {
    // Creates the shared instance on first use, without synchronization.
    if (webKitElementInfo == null) webKitElementInfo = new WebKitElementInfo();
    return webKitElementInfo;
  }
  
  @Override public void addNotify()
  {
    super.addNotify();

    // Set before setDownloadLocation below, which would otherwise store the directory but skip
    // sending it to the native view.
    peerReady = true;

    // register this object with the native side once the component has
    // been added to a parent
    sendMessage(DMWebKitView.storeJavaObject, this);
    
    if (BrowserDebug.WEBKIT.show())
      Debug.message("Registered " + this.hashCode() + 
          " for native view " + nsObject);

    // ensure that when we've been removed from a container and then added back
    // that we restore our download directory
    if(downloadDir != null)
      setDownloadLocation(downloadDir);
  }

  @Override public void removeNotify()
  {
    if (BrowserDebug.WEBKIT.show())
      Debug.message("Removed " + this.hashCode() + 
          " from its container, native view is " + nsObject);

    // Cleared before the peer goes away, so guarded commands return early from here on.
    peerReady = false;

    super.removeNotify();
  }

  public void refresh(boolean force)
  {
    if (force) needResize = true;
    refresh();
  }

  public void refresh()
  {
    if(!peerReady)
      return;

    // Skipped entirely before addNotify because of the guard above.
    sendMessage(resizeFrame, this);

    Container c = getParent();
    if (c != null) c.repaint();

    // Example: a 300 by 200 view is set to 301 by 201 and then back to 300 by 200.
    if (needResize)
    {
      needResize = false;
      // briefly change the size and restore it to force the view to repaint
      Dimension cd = getSize();
      cd.width++;
      cd.height++;
      setSize(cd);
      cd.width--;
      cd.height--;
      setSize(cd);
    }
  }

  public void sendMessage(int messageID)
  {
    // Guarded form for messages with no payload; a failure is logged rather than thrown.
    if(!peerReady)
      return;

    try
    {
      sendMessage(messageID, null);
    }
    catch (Throwable t)
    {
      Debug.exception(this, "sendMessage", t, true, 
          "Sending " + messageID);
    }
  }

  public String runJS(String js)
  {
    // The returned text is whatever was appended to sb during the call; it is empty if the peer is
    // not ready or nothing was appended.
    StringBuffer sb = new StringBuffer();
    Object[] args = {js, sb};
    if(peerReady)
      sendMessage(runJS, args);
    return sb.toString();
  }

  public void loadPage(final String url)
  {
    if(!peerReady)
      return;

        // Example: calls for A then B give seq 1 and 2; if A's thread runs after B's call, it sees
        // loadSeq at 2 and skips, so only B's URL is sent.
        final int seq = loadSeq.incrementAndGet();
        Runnable r = new Runnable()
        {
          public void run()
          {
            synchronized (loadLock)
            {
              // a newer load request supersedes this one
              if (seq == loadSeq.get()) sendMessage(loadURL, url);
            }
          }
        };
        // The send happens off the calling thread, so loadPage returns before loading starts; as a
        // daemon the thread never keeps the JVM alive.
        final Thread t = new Thread(r, "WebKit Page Loader");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
  }

  public void loadFrame(String frameName, final String url)
  {
    if(!peerReady)
      return;

    // Unlike loadPage there is no sequence check, so every frame request is sent.
    final String args[] = new String[] { frameName, url };

    Runnable r = new Runnable()
    {
      public void run()
      {
        sendMessage(loadURLinFrame, args);
      }
    };
    final Thread t = new Thread(r, "WebKit Frame Loader");
    t.setDaemon(true);
    t.setPriority(Thread.NORM_PRIORITY);
    t.start();
  }

  public void reload()
  {
    // Uses the guarded sendMessage, so nothing is sent before addNotify.
    sendMessage(reload);
  }

  public void stopLoadingPage()
  {
    if(!peerReady)
      return;

    sendMessage(stopLoading);
  }

  public void forwardPage()
  {
    sendMessage(goForward);
  }

  public void backPage()
  {
    sendMessage(goBack);
  }

  public void updateCursor()
  {
    sendMessage(DMWebKitView.updateCursor);
  }


  /**
   * Enlarges the text size on the page.
   */
  public void makeTextLarger()
  {
    sendMessage(DMWebKitView.textLarger);
  }


  /**
   * Decreases the text size on the page.
   */
  public void makeTextSmaller()
  {
    sendMessage(DMWebKitView.textSmaller);
  }

  /**
     * Re-renders the document by enlarging and then shrinking the text.
     */
    protected void reRenderDocument()
    {
        // Both calls go through the guarded sendMessage, so nothing happens while peerReady is
        // false.
        makeTextLarger();
        makeTextSmaller();
    }

  public void setDownloadLocation(File f)
  {
    // Missing directories are created first; if creation fails or the path names a file, the test
    // below throws.
    if(!f.exists())
      f.mkdirs();

    if(!f.isDirectory())
    {
      throw new IllegalArgumentException("Download location must be a " +
          "directory: " + f);
    }

    // Stored even when the peer is not ready, so addNotify can send it later.
    downloadDir = f;

    if(!peerReady)
      return;

    String path = null;

        // Falls back to the absolute path if canonical resolution fails, so path is set by the
        // time it is tested.
        try
        {
            path = f.getCanonicalPath();
        }
        catch(Throwable t)
        {
            path = f.getAbsolutePath();
        }

    if(path != null)
      sendMessage(DMWebKitView.setDownloadDir, path);
  }

  public void clearPage()
  {
    if(!peerReady)
      return;

    sendMessage(clear);
  }

  public void sendFocus()
  {
    if ( !peerReady )
      return;

    if (!IS_TIGER)
    {
      sendMessage(makeFirstResponder);
    }
  }

  public void sendRepaintView()
  {
    if ( !peerReady )
      return;

    sendMessage(repaintView);
  }

  public void validate()
  {
    super.validate();
  }

  public void dispose()
  {
    // Detaches from the parent even when no native view exists.
    Container papa = this.getParent();
    if (papa != null) papa.remove(this);

    if (nsObject == 0) return;

    try
    {
      // Calls the inherited sendMessage directly, bypassing the peerReady guard, so a view removed
      // from its container still gets the dispose message.
      super.sendMessage(dispose, null);
    }
    catch (NullPointerException npe)
    {
    }
    catch (Throwable t)
    {
      if (BrowserDebug.BROWSER.show())
        Debug.message(this, "dispose", Debug.getStackTrace(t));
    }
  }

  protected void orderCallback()
  {
    sendMessage(DMWebKitView.ordercallback);
  }

  protected void callback(Runnable runnable)
  {
    // Runs the runnable on whichever thread calls this method; null is ignored.
    if (runnable != null) runnable.run();
  }

  public boolean runJavaScriptAlertPanelWithMessage(String message)
  {
    return true;
  }

    /**
     * Invokes a runnable run() method in WebKit's main app thread.
     *
     * @param   runnable the runnable's run() method to invoke in WebKit's
     *          main app thread. This should not do anything that could
     *          block for any length of time, as it prevents WebKit from
     *          moving on to process other important events.
     */
    public void invokeFromWebKitThread(Runnable runnable)
        {
            // The runnable is passed as the ordercallback payload; when the peer is not ready it
            // is dropped, not run.
            if( !peerReady )
                    return;

                // call dispatchCommand with runnable to perform invocation
                sendMessage(ordercallback, runnable);
        }

  public boolean searchForString(
      String stringToFind, boolean forward, boolean caseFlag, boolean wrap)
  {
    // Flags are packed as forward, caseFlag, wrap, then the result slot, which starts false, so
    // the method returns false whenever the peer is not ready.
    Object[] args = new Object[] {stringToFind, new boolean[4]};
    ((boolean[])args[1])[0] = forward;
    ((boolean[])args[1])[1] = caseFlag;
    ((boolean[])args[1])[2] = wrap;
    ((boolean[])args[1])[3] = false;
    if (peerReady) sendMessage(DMWebKitView.search, args);
    // the native side stores the search result in the last flag
    return ((boolean[]) args[1])[3];
  }

  public void mouseDidMoveOverElement(final Object elementInfoObject)
  {
    // Ignores anything that is not a WebKitElementInfo, null included.
    if (!(elementInfoObject instanceof WebKitElementInfo)) return;
    Debug.swingInvokeLater(new Runnable(){
      public void run()
      {
        HyperlinkEvent.EventType eventType = null;
        String urlString = ((WebKitElementInfo)elementInfoObject).linkURLString;
        URL url = null;
        // Example: moving from plain text onto link A fires ENTERED A; moving on to link B fires
        // EXITED A then ENTERED B; moving off all links fires EXITED B.
        if (lastURL != null && urlString == null)
        {
          // is this HyperlinkEvent.EXITED?
          url = lastURL;
          eventType = HyperlinkEvent.EventType.EXITED;
          lastURL = null;
        }
        else if(lastURL == null && urlString != null)
        {
          // is this HyperlinkEvent.ENTERED?
          try {url = new URL(urlString);} catch (Throwable t) {url = null;}
          // A link string that does not parse leaves lastURL null and fires nothing.
          lastURL = url;
          if (url != null) eventType = HyperlinkEvent.EventType.ENTERED;
        }
        else
        {
          // the mouse may have moved from one link to another
          try {url = new URL(urlString);} catch (Throwable t) {url = null;}
          // Also reached when both lastURL and urlString are null; url then stays null and no
          // event fires.
          if (url == null)
          {
            url = lastURL;
            eventType = HyperlinkEvent.EventType.EXITED;
            lastURL = null;
          }
          else if (!url.equals(lastURL))
          {
            // EXITED for the old link is queued before ENTERED for the new one, so listeners see
            // them in that order.
            notifyHyperlinkListeners(new HyperlinkEvent(DMWebKitView.this,
                HyperlinkEvent.EventType.EXITED, lastURL));
            lastURL = url;
            eventType = HyperlinkEvent.EventType.ENTERED;
          }
        }
        if (url != null && eventType != null)
        {
          notifyHyperlinkListeners(new HyperlinkEvent(DMWebKitView.this, eventType, url));
        }
      }
    });
  }

   /** Cached class object, used for debug messages in the static initializer. */
   static Class dmWebKitViewClass;

   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
    * can use it inside an expression without a try block.
    */
   static Class classForName(String className) {
       try
       {
           return Class.forName(className);
       }
       catch(ClassNotFoundException e)
       {
           throw new  NoClassDefFoundError(e.getMessage());
       }
   }

}
