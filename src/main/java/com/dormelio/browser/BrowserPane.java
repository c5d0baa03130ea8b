package com.dormelio.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * The BrowserPane class represents a component that implements browser
 * capabilities.
 */
public class BrowserPane implements BrowserPaneImpl
{
  /** The list of class names to use on Windows */
  private static final String[] WIN_CLS =
  {
    "com.dormelio.browser.proxy.ProxyBrowserPaneImpl",
    "com.dormelio.browser.jdic.JDICBrowserPaneImpl",
    "com.dormelio.browser.windows.WinBrowserPaneImpl"
  };

  /** The list of class names to use on Mac */
  private static final String[] MAC_CLS =
  {
    "com.dormelio.browser.macosx.WebKitContainer",
    "com.dormelio.browser.jdic.JDICBrowserPaneImpl"
  };

  /** The list of class names to use on all other operating systems */
  private static final String[] GENERIC_CLS =
  {
    "com.dormelio.browser.jdic.JDICBrowserPaneImpl"
  };

  /** The class that implements the actual browser pane operations */
  private static Class implClass = null;

  /** The comonent that handles this browser interface */
  private BrowserPaneImpl impl = null;

  /**
   * Create a new browser pane instance.  Each implementation class for the
   * current platform is tried in turn until one can be instantiated.
   *
   * @throws InstantiationException if none of the implementation classes
   * could be instantiated
   */
  public BrowserPane()
    throws InstantiationException
  {
    String[] classes = null;

    // Case 1 selects the Windows list and case 2 the Mac list. Every other value falls back to the
    // generic list, so a list is always chosen.
    switch(Platform.getPlatform())
    {
    case 1:
      classes = WIN_CLS;
      break;

    case 2:
      classes = MAC_CLS;
      break;

    default:
      classes = GENERIC_CLS;
    }

    if(classes == null)
      throw new InstantiationException();

    // Candidates are tried in array order, so the first entry that loads and instantiates wins.
    // Reordering an array changes which browser is used.
    for(int i = 0; i < classes.length; i++)
    {
      try
      {
        // Any Throwable is caught below, so a missing class, a missing native library or a failed
        // cast just moves on to the next candidate.
        Class cls = Class.forName(classes[i]);
        this.impl = (BrowserPaneImpl)cls.newInstance();

        // This is static, so the last class that succeeded in any instance is the one shutdown()
        // will call.
        implClass = cls;

        if(BrowserDebug.SELECTION.show())
        {
          Debug.message("Using " + classes[i] +
              " as browser component.");
        }

        return;
      }
      catch(Throwable t)
      {
        // The failure is only logged when the debug flag is on, so a pane that falls back to a
        // later candidate gives no other sign of it.
        if(BrowserDebug.BROWSER.show())
          Debug.message(this, "<init>", Debug.getStackTrace(t));
      }
    }

    // If we get here, we failed to find a class that worked.
    throw new InstantiationException();
  }

  /**
   * Add a new NavigationListener to our list
   *
   * @param l The listener to be added
   */
  public void addNavigationListener(NavigationListener l)
  {
    this.impl.addNavigationListener(l);
  }

  /**
   * Remove a Navigation listener from our list
   *
   * @param l The listener to be removed
   */
  public void removeNavigationListener(NavigationListener l)
  {
    this.impl.removeNavigationListener(l);
  }

  /**
   * Add a new UIListener to our list
   *
   * @param uil the listener to be added
   */
  public void addUIListener(UIListener uil)
  {
    this.impl.addUIListener(uil);
  }

  /**
   * Remove a UI listener from our list
   *
   * @param uil The listener to be removed
   */
  public void removeUIListener(UIListener uil)
  {
    this.impl.removeUIListener(uil);
  }

  /**
   * Get the AWT Component the browser uses if necessary
   *
   * @return The AWT Component we render onto
   */
  public Component getComponent()
  {
    return this.impl.getComponent();
  }

  /**
   * Indicate if this implementation has support for frames.
   *
   * @return <code>true</code> if frames are directly supported,
   * <code>false</code> if not
   */
  public boolean hasFrameSupport()
  {
    return this.impl.hasFrameSupport();
  }

  /**
   * Open a new URL in the active frame of this browser pane.
   *
   * @param url the URL for the page to be opened
   */
  public void openURL(String url)
  {
    this.impl.openURL(url);
  }

  /**
   * Open a new URL in a specifically named frame of this browser pane.
   *
   * @param frame the name of the target frame
   * @param url the URL for the page to be opened
   */
  public void openURL(String frame, String url)
  {
    this.impl.openURL(frame, url);
  }

  /**
   * Open a specific URL in place of the current content.
   *
   * @param url The URL indicating the new content to load
   */
  public void openURL(URL url)
  {
    this.impl.openURL(url.toString());
  }

  /**
   * Navigate forward using the browser history.
   */
  public void goForward()
  {
    this.impl.goForward();
  }

  /**
   * Navigate backward using the browser history.
   */
  public void goBack()
  {
    this.impl.goBack();
  }

  /**
   * Stop all activities currently in progress.
   */
  public void stop()
  {
    this.impl.stop();
  }

  /**
   * Dispose any resources in use.
   */
  public void dispose()
  {
    this.impl.dispose();
    // After this, getInitState reports -1. The other delegating methods dereference impl, so they
    // must not be called after dispose.
    this.impl = null;
  }

  /**
   * Get the current state of initialization.
   *
   * @return The implementations current state of initialization, or -1 if
   * there is no implementation
   */
  public byte getInitState()
  {
    // -1 marks a disposed pane, which implementations cannot report through this path.
    if(this.impl == null)
      return -1;
    else
      return this.impl.getInitState();
  }

  /**
   * Invoke the static shutdown method of the implementation class in use,
   * if one has been selected.
   */
  public static void shutdown()
  {
    // Does nothing if no pane was ever created successfully.
    if(BrowserPane.implClass == null)
      return;

    try
    {
      // The implementation class needs a public static no-argument shutdown method. If it has
      // none, or the call throws, the failure is silently ignored.
      Method shut = BrowserPane.implClass.getMethod("shutdown", (Class[])null);
      shut.invoke(null, (Object[])null);
    }
    catch(Throwable t)
    {}
  }
}
