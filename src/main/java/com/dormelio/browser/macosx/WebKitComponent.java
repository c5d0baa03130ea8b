/*
 * Embeds a native WebKit view in an AWT/Swing hierarchy as a browser pane and turns its native
 * callbacks (load start and finish, titles, errors, back/forward state) into NavigationListener
 * and UIListener notifications. Callbacks are handed to the serializer thread or the Swing thread
 * before listeners are called. A URL requested before the view is first shown is kept in targetURL
 * and loaded once the showing change arrives. A static frame factory puts views the native side
 * opens into their own JFrame with a NavPanel on top. A cancelled load is retried automatically
 * after a short delay, tracked by ErrorInfo and the shared reloadRequests map, while any other
 * load error shows a dialog.
 */
package com.dormelio.browser.macosx;

import com.dormelio.browser.BrowserDebug;
import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Listener lists are copy-on-write: writers replace the whole list under listenerLock, so the fire
 * methods iterate a snapshot without locking and a listener may add or remove listeners during a
 * callback.
 */
public class WebKitComponent extends DMWebKitView implements BrowserPaneImpl, HierarchyListener
{
   // static constants
   //
   final static String      BLANK_URL = "about:blank";

   /**
    * pageLoadError compares error codes against this value; only this code leads to an automatic
    * reload, and any other code shows a failure dialog instead.
    */
   final static int         LOAD_CANCELLED_ERR = -999;

   // Static fields
   //
   static Class ownClass;
   /**
    * ownClass is still null while this initializer runs, so the conditional loads the class and
    * caches it; clearStaleFiles repeats the pattern because it has no instance to log against.
    */
   static I18n i18n = new I18n(ownClass == null ? ownClass = classForName("com.dormelio.browser.macosx.WebKitComponent") : ownClass);
   /**
    * Runs once when the class loads, before any view exists, so the system property and the frame
    * factory are in place for the first native view.
    */
   static
   {
      // Turn off the CocoaComponent compatibility mode
      System.getProperties().put("com.apple.eawt.CocoaComponent.CompatibilityMode","false");

      // Set up the handling for multiple window cases
      setFrameFactory(new WebKitFrameFactory()
      {
         public void createNewFrameForView(String initURL, long nativeView, int creatingPolicy,
                                           int initX, int initY, int initWidth, int initHeight,
                                           boolean isResizable, boolean hasToolbars, boolean hasStatusBar)
         {
            // Every native request for a new window goes through here, including ones started by
            // page scripts; creatingPolicy records which kind it was.
            createNewWebKitFrame(initURL, nativeView, creatingPolicy, initX, initY, initWidth, initHeight, isResizable, hasToolbars, hasStatusBar);
         }
      });
   }
   /**
    * Keyed and valued by URL and shared by all instances; entries are only ever added, so once a
    * URL is in the map any later cancelled load of it is discarded rather than retried.
    */
   private static HashMap reloadRequests = new HashMap();

   /**
    * Schemes checkURL keeps as given; the first entry is the scheme prepended to text that has
    * none.
    */
   private static final String[] PROTOCOLS = { "http", "https" };
   private static final String URL_SEPARATOR = ":";

   
   // Fields
   //
   private ArrayList navListeners = new ArrayList();
   /**
    * Replaced, not changed in place, by addUIListener and removeUIListener.
    */
   private ArrayList uiListeners = new ArrayList();
   /**
    * Guards only the copy-and-replace in the add and remove methods; readers never take it.
    */
   private final Object listenerLock = new Object();
   /**
    * Set by startURLLoading and cleared by finishURLLoading, stop and the failure-dialog task;
    * pageLoadError does nothing while it is false.
    */
   private volatile boolean loading = false;
   private volatile boolean hasTitle = false;
   /**
    * Last URL given to openURL; it is never cleared here, so addNotify reloads it each time the
    * component gains a peer.
    */
   private volatile String targetURL = null;
   /**
    * Flipped to false once, on the first exact SHOWING_CHANGED event; until then openURL only
    * records the URL.
    */
   private volatile boolean firstShow = true;
   private LightweightTimer refreshTimer = null;
   private Frame window = null;
   /**
    * Written from the serializer thread in startURLLoading; read by the refresh timer, stop and
    * pageLoadError.
    */
   private String curPageURL = null;
   /**
    * Set by stop and cleared by either overload of openURL, or by finishURLLoading once the page
    * that finishes is about:blank; while set, load errors are ignored.
    */
   private boolean stopping = false;
   /**
    * True only for views made by createNewWebKitFrame; closeWindow and createNavPanel refuse to
    * act on a primary view.
    */
   private boolean secondary = false;
   private NavPanel nav = null;
   /**
    * Describes the latest automatic reload; pageLoadError and its serializer task skip new retries
    * while it is pending.
    */
   private volatile ErrorInfo errorInfo = null;

   
   // Constructors ==========================================================

   public WebKitComponent()
   {
      // Passes a zero native handle on to the constructor below.
      this(0);
   }
   
   public WebKitComponent(long nativeView)
   {
      super(nativeView);
      // Needed for hierarchyChanged, which performs the deferred first load.
      addHierarchyListener(this);

      // Create and set the download directory location
      File downloads = new File(Platform.getTempDir(), "eliveWebTourDownloads");
      // mkdirs can fail silently, so the isDirectory test below decides whether the folder is
      // cleaned and used.
      if (!downloads.exists())
         downloads.mkdirs();
      if (downloads.isDirectory())
      {
         // Remove stale webtour downloads (older than 1 day)
         clearStaleFiles(downloads);

         setDownloadLocation(downloads);
      }

      // When fired, the task does nothing if the parent is missing or hidden, re-arms itself every
      // 100 ms while a load is in progress or no page URL is known yet, and otherwise refreshes
      // once; hierarchyChanged arms it 250 ms after the first show.
      refreshTimer = new LightweightTimer((byte)2, new Runnable() {
         public void run()
         {
            Container p = getParent();
            if (p == null || !p.isShowing())
               return;
            if (!loading && curPageURL != null)
               refresh(true);
            else
               refreshTimer.scheduleIn(100);
         }});
   }
   
   private static void clearStaleFiles(File dir)
   {
      String[] names = dir.list();
      // The cutoff is 86,400,000 ms before now, so a file last modified 25 hours ago is deleted
      // and one modified 23 hours ago is kept.
      long staleTime = System.currentTimeMillis() - ((long)1000 * 60 * 60 * 24);
      // list returns null when the path is not a readable directory, and then nothing is deleted.
      if (names == null || names.length < 1)
         return;
      for (int ix=0; ix<names.length; ix++)
      {
         try
         {
            File f = new File(dir, names[ix]);
            // Only plain files are removed; subdirectories are left alone and a failed delete is
            // ignored.
            if (f.isFile() && f.lastModified() < staleTime)
               f.delete();
         }
         catch (Throwable t)
         {
            // A failure on one file is only logged, so the rest of the folder is still checked.
            if (BrowserDebug.BROWSER.show())
               Debug.message(ownClass == null ? ownClass = classForName("com.dormelio.browser.macosx.WebKitComponent") : ownClass,
                             "clearStaleFiles", "Error deleting file " + names[ix] + " in " +
                             dir + ": " + Debug.getStackTrace(t));
         }
      }
   }
   
   /**
    * Walks up the parent chain to the first enclosing Window, returning null if the view is not
    * inside one.
    */
   private Window findWindow()
   {
      for (Container c = getParent(); c!=null; c=c.getParent())
         if (c instanceof Window)
            return (Window)c;
      return null;
   }
   
   public void addNotify()
   {
      // The native peer must exist before loadPage is called, so the superclass runs first.
      super.addNotify();
      if (targetURL != null)
      {
         if (BrowserDebug.BROWSER.show())
            Debug.message(this, "addNotify", "Performing deferred page load: " + targetURL);
         loadPage(targetURL);
      }
   }

   
   /**
    * Create a new window for the new WebKit view that was just created for us to display.
    *
    * @param initURL The URL to load in the window
    * @param nativeView A native WebView handle
    * @param creatingPolicy A policy indicating whether this window was requested by the user or result of a script
    * @param initX The current initial X position
    * @param initY The current initial Y position
    * @param initWidth The current initial width
    * @param initHeight The current initial height
    * @param isResizable True to allow window resize operations
    * @param hasToolbars True to include an navigation controls
    * @param hasStatusBar True to include a status bar
    */
   private static void createNewWebKitFrame(final String initURL, final long nativeView,
                                            int creatingPolicy,
                                            final int initX, final int initY,
                                            int initWidth, int initHeight,
                                            final boolean isResizable,
                                            boolean hasToolbars,
                                            boolean hasStatusBar)
   {
      // Create the new WebKit to display in this new window
      final WebKitComponent view = new WebKitComponent(nativeView);
      // The pop-up view is marked secondary before createNavPanel runs, because that method throws
      // for a primary view.
      view.setNewWebViewCreatingPolicy(creatingPolicy);
      view.secondary = true;
      // A requested size of 32 pixels or less is ignored and keeps the default; for example, width
      // 0 leaves prefWidth unchanged while width 800 sets it to 800.
      if (initWidth > 32)
         view.prefWidth = initWidth;
      if (initHeight > 32)
         view.prefHeight = initHeight;

      // Create the new JFrame window with the new view and optional navigation controls
      final JFrame frame = new JFrame();
      // Stored so closeWindow can dispose this frame and NavPanel.setPageTitle can retitle it.
      view.window = frame;
      frame.setResizable(isResizable);
      frame.setLocation(initX, initY);
      // The nav panel is always built and added; hasToolbars only decides whether it is visible.
      NavPanel navigator = view.createNavPanel(hasToolbars, initURL);
      frame.getContentPane().setLayout(new BorderLayout());
      frame.getContentPane().add(view, BorderLayout.CENTER);
      frame.getContentPane().add(navigator, BorderLayout.NORTH);
      // The window listener below does its own teardown, so the default close action is turned
      // off.
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent ev)
         {
            // The frame is hidden and emptied and the native view disposed at once, but the frame
            // itself is disposed only 2500 ms later on a timer.
            frame.hide();
            frame.getContentPane().removeAll();
            view.dispose();
            final Runnable disposer = new Runnable() {
               public void run()
               {
                  frame.dispose();
               }};
            LightweightTimer timer = new LightweightTimer((byte)2, disposer);
            timer.scheduleIn(2500);
         }});
      // Packing and showing happen on the Swing thread; any exception there is swallowed so focus
      // and the resize flag are still set.
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            try
            {
               // NOTE: We need to force at least an initial pack() operation or else
               //  Java is unable to activate the window.  Even if all geometry is specified
               //  first and the window is set to un-resizable, we have to do a pack().
               frame.pack();
               frame.show();
            }
            catch (Throwable t)
            {
            }
            view.requestFocusInWindow();
            // Set after the frame has been packed and shown.
            view.needResize = true;
         }
      });
      return;
   }
   
   /**
    * Only a secondary view with a stored frame can close it; the dispose runs later on the Swing
    * thread.
    */
   public void closeWindow()
   {
      if (!secondary)              // Sanity check, not for primary window
         return;
      if (window == null)          // Sanity check, must have running window
         return;
      
      // Dispose the window saved when it was created earlier
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            window.dispose();
         }
      });
   }
   
   /**
    * Reuses an existing panel, and addUIListener ignores a repeat, so calling this again does not
    * register the panel twice.
    */
   private NavPanel createNavPanel(boolean showNavPanel, String initURL)
   {
      if (!secondary)
         throw new IllegalStateException("No internal nav for primary browser");
      if (nav == null)
         nav = new NavPanel(this);
      if (initURL != null)
         nav.setCurrentURL(initURL);
      addUIListener(nav);
      nav.setVisible(showNavPanel);
      return nav;
   }

   /**
    * Adding a listener already in the list does nothing.
    */
   public void addNavigationListener(NavigationListener l)
   {
      synchronized(listenerLock)
      {
         if (!navListeners.contains(l))
         {
            ArrayList nlist = (ArrayList)navListeners.clone();
            nlist.add(l);
            navListeners = nlist;
         }
      }
   }
   
   public void removeNavigationListener(NavigationListener l)
   {
      synchronized(listenerLock)
      {
         if (navListeners.contains(l))
         {
            ArrayList nlist = (ArrayList)navListeners.clone();
            // Removes the first element equal to the listener, found by indexOf on the old list.
            nlist.remove(navListeners.indexOf(l));
            navListeners = nlist;
         }
      }
   }
   
   public void addUIListener(UIListener l)
   {
      synchronized(listenerLock)
      {
         if (!uiListeners.contains(l))
         {
            ArrayList nlist = (ArrayList)uiListeners.clone();
            nlist.add(l);
            uiListeners = nlist;
         }
      }
   }
   
   public void removeUIListener(UIListener l)
   {
      synchronized(listenerLock)
      {
         if (uiListeners.contains(l))
         {
            ArrayList nlist = (ArrayList)uiListeners.clone();
            nlist.remove(uiListeners.indexOf(l));
            uiListeners = nlist;
         }
      }
   }
   
   public Component getComponent()
   {
      return this;
   }

   /**
    * The firstShow test and the targetURL write share the lock with hierarchyChanged, so exactly
    * one of the two sends the page: either this call sees the view already shown, or
    * hierarchyChanged later sees the stored URL.
    */
   public void openURL(String url)
   {
      boolean send = false;
      stopping = false;
      
      if (BrowserDebug.BROWSER.show())
         Debug.message(this, "openURL", "Open URL: " + url);
      synchronized(this)
      {
         targetURL = url;
         if (!firstShow)
            send = true;
      }
      if (send)
         loadPage(targetURL);
   }

   public void openURL(String frame, String url)
   {
      stopping = false;
      // Frame loads are not deferred and leave targetURL unchanged.
      super.loadFrame(frame, url);
   }
   
   public boolean hasFrameSupport()
   {
      return true;
   }
   
   public void goForward()
   {
      if (BrowserDebug.FWD_BACK.show())
         Debug.message(this, "goForward", "...");
      forwardPage();
   }

   public void goBack()
   {
      if (BrowserDebug.FWD_BACK.show())
         Debug.message(this, "goBack", "...");
      backPage();
   }

   /**
    * stopping stays set until finishURLLoading sees about:blank finish, and only then do listeners
    * get onStop.
    */
   public void stop()
   {
      stopping = true;
      loading = false;
      if (BrowserDebug.BROWSER.show())
         Debug.message(this, "stop", "Stopping URL: " + curPageURL);
      stopLoadingPage();
      clearPage();
   }

   /**
    * Returns 1 when the native view reports itself available and -1 otherwise.
    */
   public byte getInitState()
   {
      if (isAvailable())
         return 1;
      else
         return -1;
   }

   public void dispose()
   {
      super.dispose();
   }

   protected void fireOnNavigate(String url)
   {
      fireOnNavigate(new NavigationEvent(this, url));
   }

   protected void fireOnNavigate(String frame, String url)
   {
      fireOnNavigate(new NavigationEvent(this, frame, url));
   }

   /**
    * A listener that throws an Exception is logged and the others are still called; an Error is
    * not caught here, unlike in the UI fire methods, which catch Throwable.
    */
   protected void fireOnNavigate(NavigationEvent e)
   {
      if (e == null)
         return;
      if (navListeners == null)
         return;
      Iterator i = navListeners.iterator();
      while (i.hasNext())
      {
         NavigationListener l = (NavigationListener)i.next();
         try
         {
            l.onNavigate(e);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireOnNavigate", ex, true, e.toString());
         }
      }
   }

   /**
    * Reached only from finishURLLoading, after a stop has finished on about:blank.
    */
   protected void fireOnStop()
   {
      if (navListeners == null)
         return;
      Iterator i = navListeners.iterator();
      while (i.hasNext())
      {
         NavigationListener l = (NavigationListener)i.next();
         try
         {
            l.onStop();
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireOnStop", ex, true);
         }
      }
   }

   /**
    * The UI fire methods run on whichever thread calls them: the serializer thread for load
    * events, the Swing thread for title and button updates.
    */
   protected void fireSetCurrentURL(String url)
   {
      Iterator i = uiListeners.iterator();
      while (i.hasNext())
      {
         UIListener l = (UIListener)i.next();
         try
         {
            l.setCurrentURL(url);
         }
         catch (Throwable t)
         {
            Debug.exception(this, "fireSetCurrentURL", t, true);
         }
      }
   }

   protected void fireSetPageTitle(String title)
   {
      Iterator i = uiListeners.iterator();
      while (i.hasNext())
      {
         UIListener l = (UIListener)i.next();
         try
         {
            l.setPageTitle(title);
         }
         catch (Throwable t)
         {
            Debug.exception(this, "fireSetCurrentURL", t, true);
         }
      }
   }

   protected void fireSetBackEnabled(boolean enabled)
   {
      Iterator i = uiListeners.iterator();
      while (i.hasNext())
      {
         UIListener l = (UIListener)i.next();
         try
         {
            l.setBackEnabled(enabled);
         }
         catch (Throwable t)
         {
            Debug.exception(this, "fireSetBackEnabled", t, true);
         }
      }
   }

   protected void fireSetFwdEnabled(boolean enabled)
   {
      Iterator i = uiListeners.iterator();
      while (i.hasNext())
      {
         UIListener l = (UIListener)i.next();
         try
         {
            l.setFwdEnabled(enabled);
         }
         catch (Throwable t)
         {
            Debug.exception(this, "fireSetFwdEnabled", t, true);
         }
      }
   }

   
   /**
    * Only logs, and only when error debugging is on; nothing is reported to listeners.
    */
   public void errorOccurred(final String errorDesc, final String url)
   {
      if (BrowserDebug.ERRORS.show())
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               Debug.message(this, "errorOccurred", errorDesc + ": " + url);
            }
         });
      }
   }

   /**
    * Errors are acted on only while a load started by startURLLoading is running and stop has not
    * been called.
    */
   public void pageLoadError(final String errorDesc, final String url, final int code)
   {
      if (BrowserDebug.ERRORS.show())
         Debug.message(this, "pageLoadError", "Error " + code + " (" + errorDesc + ") referencing URL " + url + "\ntargetURL=" + targetURL + " curPageURL=" + curPageURL + " prevError=" + errorInfo);

      // If a normal page load failed, report the error or, for a cancelled
      //  load, try an automatic reload of the page
      if (loading && !stopping)
      {
         final String reloadURL;
         // The requested URL is preferred over the current page, so after openURL("a") fails while
         // "b" is shown, "a" is the one retried; with neither set the error is dropped.
         if (targetURL != null)
            reloadURL = targetURL;
         else if (curPageURL != null)
            reloadURL = curPageURL;
         else
            return;
         // A blank page is never retried.
         if ("about:blank".equalsIgnoreCase(reloadURL))
            return;
         final ErrorInfo prevError = errorInfo;
         // While an earlier reload is waiting on its timer, new errors are ignored.
         if (prevError != null && prevError.isPending())
            return;
         
         // Any code other than a cancellation ends the load and shows a message dialog with code,
         // description and URL; no retry is tried.
         if (code != LOAD_CANCELLED_ERR)
         {
            SerializerThread.threadInvokeLater(new Runnable() {
                  public void run() {
                     loading = false;
                     ModalDialog.showMessageDialogAsync(
                        120,
                        WebKitComponent.this,
                        i18n.getString("WebKitComponent.loadFailedMsg", "" + code, errorDesc, url),
                        i18n.getString("WebKitComponent.loadFailedTitle"),
                        JOptionPane.OK_OPTION);
                  }
               });
            return;
         }
         // Each URL is auto-reloaded at most once; a second cancellation of the same URL is only
         // logged.
         if (reloadRequests.containsKey(reloadURL))
         {
            if (BrowserDebug.ERRORS.show() || BrowserDebug.BROWSER.show())
               Debug.message(this, "pageLoadError", "Discarding, already auto-reloaded page: " + reloadURL);
            return;
         }
         reloadRequests.put(reloadURL, reloadURL);
         
         // The reload is started from the serializer thread, apart from the WebKit thread.
         SerializerThread.threadInvokeLater(new Runnable() {
            public void run()
            {
               // errorInfo is read again here because another retry may have been set up between
               // queuing this task and running it.
               final ErrorInfo err = errorInfo;
               if (err != null && err.isPending())
               {
                  // Already pending, throw one away
                  return;
               }
               // Matches both URLs ignoring case, so a finished earlier retry of the same fault
               // and reload URL blocks a duplicate.
               if (err != null && err.check(url, reloadURL))
               {
                  // This exact reload is already in progress, throw one away
                  return;
               }
               if (BrowserDebug.ERRORS.show())
                  Debug.message(WebKitComponent.this, "pageLoadError", "Auto-reloading page: " + reloadURL);
               // The retry waits 250 ms before the page is loaded again.
               retryPageLoad(reloadURL, url, 250);
            }});
      }
   }

   
   /**
    * Retry a URL page load, we will try to delay the page load for some amount of time so
    * that the situation has a chance of clearing before we attempt the reload.
    *
    * @param reloadURL The URL to try to reload (normally the same thing that got
    *    an error but for special uses it may be different)
    * @param faultURL The URL that faulted with an error earlier
    * @param delay The number of milliseconds to delay the auto-reload operation
    */
   private void retryPageLoad(final String reloadURL, final String faultURL, int delay)
   {
      // The record starts pending, which makes pageLoadError ignore further errors until the timer
      // fires.
      final ErrorInfo ei = new ErrorInfo(faultURL, reloadURL, true);
      errorInfo = ei;
      LightweightTimer timer = new LightweightTimer(
         new Runnable() { public void run()
            {
               // Pending is cleared just before the load so that errors from the retried load are
               // handled normally again.
               ei.clearPending();
               loadPage(reloadURL);
            }});
      timer.scheduleIn(delay);
   }

   
   public void startURLLoading(final String url)
   {
      // The flags change at once on the native callback thread, so pageLoadError and setURLTitle
      // see them before the queued notifications run.
      loading = true;
      hasTitle = false;
      SerializerThread.threadInvokeLater(new Runnable() {
         public void run()
         {
            if (BrowserDebug.BROWSER.show())
               Debug.message(this, "startURLLoading", url);
            // hasTitle is read when the task runs, so a title that arrived in the meantime is not
            // blanked out.
            if (!hasTitle)
               fireSetPageTitle("");
            // A null URL clears curPageURL without telling any listener.
            if (url != null)
            {
               fireOnNavigate(url);
               curPageURL = url;
               fireSetCurrentURL(url);
            }
            else
            {
               curPageURL = null;
            }
         }});
   }
   
   public void finishURLLoading()
   {
      loading = false;
      SerializerThread.threadInvokeLater(new Runnable() {
         public void run()
         {
            if (BrowserDebug.BROWSER.show())
               Debug.message(this, "finishURLLoading", curPageURL);
            // With no title from the page, the URL stands in as the page title.
            if (!hasTitle && curPageURL != null)
               fireSetPageTitle(curPageURL);
            // Completes a stop: stop loads nothing itself, so this fires only when the page that
            // finishes afterwards is about:blank.
            if (stopping && "about:blank".equalsIgnoreCase(curPageURL))
            {
               fireOnStop();
               stopping = false;
            }
         }});
   }
   
   public void startFrameLoading(final String frameName, final String url)
   {
      SerializerThread.threadInvokeLater(new Runnable() {
         public void run()
         {
            if (BrowserDebug.BROWSER.show())
               Debug.message(this, "startFrameLoading", frameName + " => " + url);
            // Frame loads with no frame name send no navigation event.
            if (frameName != null)
               fireOnNavigate(frameName, url);
         }});
   }
   
   public void finishFrameLoading(String frameName)
   {
   }
   
   public void setURLTitle(final String title)
   {
      // A null title resets hasTitle but is still passed on to listeners.
      hasTitle = title != null;
      Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
               if (BrowserDebug.BROWSER.show())
                  Debug.message(this, "setURLTitle", title);
               fireSetPageTitle(title);
            }});
   }

   public void setURLIcon(final ByteBuffer buffer /*pngimg*/)
   {
      Image img = null;
      if (buffer != null)
      {
         try
         {
            // Copies capacity() bytes from the buffer's current position; if fewer remain, get
            // throws and the catch leaves the image null, as it does for data ImageIO cannot read.
            byte[] data = new byte[buffer.capacity()];
            buffer.get(data);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            img = ImageIO.read(bis);
            bis.close();
         }
         catch (Throwable t)
         {
            img = null;
         }
      }
      
      // TODO: Do something with the icon
   }

   public void setStatusText(final String statusStr)
   {
      // Status text is only logged, on the Swing thread.
      Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
               if (BrowserDebug.BROWSER.show())
                  Debug.message(this, "setStatusText", statusStr);
            }});
   }
   
   public void setBackButtonEnable(final boolean v)
   {
      Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
               if (BrowserDebug.FWD_BACK.show())
                  Debug.message(this, "setBackButtonEnable", "enabled = " + v);
               // Back-button state reaches listeners on the Swing thread.
               fireSetBackEnabled(v);
            }});
   }
   
   public void setForwardButtonEnable(final boolean v)
   {
      Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
               if (BrowserDebug.FWD_BACK.show())
                  Debug.message(this, "setForwardButtonEnable", "enabled = " + v);
               // Forward-button state reaches listeners on the Swing thread.
               fireSetFwdEnabled(v);
            }});
   }

   public void mouseDidMoveOverElement(Object elementInfoObject)
   {
      super.mouseDidMoveOverElement(elementInfoObject);
   }
   
   public void hierarchyChanged(HierarchyEvent e)
   {
      boolean send = false;
      // Flags must equal SHOWING_CHANGED exactly, so an event that also carries other change bits
      // is ignored.
      if (e.getChangeFlags() == (long)HierarchyEvent.SHOWING_CHANGED)
      {
         synchronized(this)
         {
            // Runs only once for the life of the view, whether the first showing change is a show
            // or a hide.
            if (firstShow)
            {
               setVisible(true);
               if (refreshTimer != null)
                  refreshTimer.scheduleIn(250);
               firstShow = false;
               if (targetURL != null)
                  send = true;
            }
         }
      }
      if (send)
         loadPage(targetURL);
   }

   /**
    * Turns the checked exception into an Error so the helper can be used in static field
    * initializers.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch(ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
   
   
   // Inner Classes =========================================================
   
   static class NavPanel extends JPanel implements UIListener
   {
      JButton backBtn;
      JButton fwdBtn;
      JLabel urlLbl;
      JTextField urlFld;
      final WebKitComponent view;
      
      /**
       * Lays out back, forward, label and a text field that takes the remaining width; both
       * buttons stay disabled until the view enables them through the UIListener calls.
       */
      NavPanel(WebKitComponent view)
      {
         super(new GridBagLayout());

         this.view = view;
         
         // Create and lay out the UI elements
         backBtn = new JButton(i18n.getIcon("WebKitComponent.backBtn"));
         fwdBtn = new JButton(i18n.getIcon("WebKitComponent.fwdBtn"));
         urlLbl = new JLabel(i18n.getString("WebKitComponent.urlLabel"));
         urlFld = new JTextField();
         fwdBtn.setEnabled(false);
         backBtn.setEnabled(false);
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.insets = new Insets(2,2,2,2);
         add(backBtn, gbc);
         add(fwdBtn, gbc);
         gbc.insets = new Insets(2,4,2,2);
         add(urlLbl, gbc);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1;
         add(urlFld, gbc);
         
         // Listeners
         backBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) { view.backPage(); }});
         fwdBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) { view.forwardPage(); }});
         urlFld.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               // Pressing Enter normalizes the typed text with checkURL and loads it; a malformed
               // URL or any other failure shows a dialog with the text and the exception message
               // instead.
               String text = urlFld.getText();
               try
               {
                  view.loadPage(checkURL(text));
               }
               catch (Throwable t)
               {
                  ModalDialog.showMessageDialogAsync(
                     -1, view,
                     i18n.getString("WebKitComponent.badURLMsg", text, t.getMessage()),
                     i18n.getString("WebKitComponent.badURLTitle"), JOptionPane.OK_OPTION);
               }
            }});
      }
      
      /**
       * Disabling hides the buttons rather than greying them out and makes the URL field
       * read-only.
       */
      public void setEnabled(boolean enabled)
      {
         super.setEnabled(enabled);
         backBtn.setVisible(enabled);
         fwdBtn.setVisible(enabled);
         urlFld.setEditable(enabled);
      }
      
      /**
       * Returns the URL in normalized string form, or throws MalformedURLException when
       * java.net.URL cannot parse the result.
       */
      final String checkURL(String urlText) throws MalformedURLException
      {
         // Does the URL have a separator, if-so, we probably have a scheme
         //  on it.  Otherwise we should fill-in the URL with the default scheme.
         URL url = null;
         int pos = urlText.indexOf(URL_SEPARATOR);
         // A colon at index 0 is not treated as a scheme separator, but pos stays 0, so no scheme
         // is added below either.
         if (pos > 0)
         {
            // Only an allowed scheme counts, anything else is treated
            //  as text without a scheme
            String protocol = urlText.substring(0, pos);
            boolean allowed = false;
            for (int ix=0; ix<PROTOCOLS.length; ix++)
            {
               if (protocol.equalsIgnoreCase(PROTOCOLS[ix]))
               {
                  allowed = true;
                  break;
               }
            }
            if (!allowed)
               pos = -1;
         }
         if (pos < 0)
         {
            if (urlText.startsWith("/"))
               urlText = PROTOCOLS[0] + URL_SEPARATOR + urlText;
            else
               urlText = PROTOCOLS[0] + URL_SEPARATOR + "//" + urlText;
         }
         url = new URL(urlText);
         return url.toString();
      }

      public void setCurrentURL(String urlText)
      {
         urlFld.setText(urlText);
      }
      
      public void setPageTitle(String title)
      {
         // Only a pop-up view has a stored frame, so a primary view's title is not shown anywhere
         // by this panel.
         if (view.window != null)
            view.window.setTitle(i18n.getString("WebKitComponent.2ndTitle", title));
      }
      
      public void setBackEnabled(boolean enabled)
      {
         backBtn.setEnabled(enabled);
      }
      
      public void setFwdEnabled(boolean enabled)
      {
         fwdBtn.setEnabled(enabled);
      }
   }

   /**
    * Records one automatic reload: the URL that failed, the URL being reloaded, and whether its
    * timer has yet to fire; the volatile fields are set and read from different callbacks.
    */
   private class ErrorInfo
   {
      private String faultingURL;
      private String reloadURL;
      private volatile boolean reloadPending;
      private volatile long timestamp;
      
      ErrorInfo(String fault, String reload, boolean pending)
      {
         faultingURL = fault;
         reloadURL = reload;
         reloadPending = pending;
         timestamp = System.currentTimeMillis();
      }
      
      /**
       * Case-insensitive on both URLs; used to drop a retry identical to the one already recorded.
       */
      boolean check(String fault, String reload)
      {
         return (faultingURL.equalsIgnoreCase(fault) &&
                 reloadURL.equalsIgnoreCase(reload));
      }
      
      boolean isPending()
      {
         return reloadPending;
      }
      
      void clearPending()
      {
         reloadPending = false;
      }
      
      /**
       * Milliseconds since the record was created; used only in toString for logging.
       */
      long getAge()
      {
         return System.currentTimeMillis() - timestamp;
      }
      
      public String toString()
      {
         return "[" + super.toString() +
                (reloadPending ? " reloading" : "") +
                " fault=" + faultingURL +
                " reload=" + reloadURL +
                " age=" + getAge() + "]";
      }
   }
}
