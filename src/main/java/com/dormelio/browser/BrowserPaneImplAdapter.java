package com.dormelio.browser;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base implementation of BrowserPaneImpl that manages the navigation and UI
 * listener lists.
 */
public abstract class BrowserPaneImplAdapter implements BrowserPaneImpl
{
  /** The list of navigation listeners registered with this browser */
  private ArrayList navListeners = new ArrayList();

  /** The list of UI listeners registered with this browser */
  private ArrayList uiListeners = new ArrayList();

  /** An object used to synchronize access to the listener list */
  private Object listenerLock = new Object();

  /**
   * Add a new NavigationListener to our list
   *
   * @param l The listener to be added
   */
  public void addNavigationListener(NavigationListener l)
  {
    // Lists are copy-on-write: a change builds a new list and swaps the reference under the lock.
    // The fire methods can then iterate the old list without locking, even while listeners are
    // added or removed.
    synchronized(this.listenerLock)
    {
      // Adding a listener that is already registered is a no-op, so each listener is notified at
      // most once per event.
      if(!this.navListeners.contains(l))
      {
        ArrayList nlist = (ArrayList)this.navListeners.clone();
        nlist.add(l);
        this.navListeners = nlist;
      }
    }
  }

  /**
   * Remove a Navigation listener from our list
   *
   * @param l The listener to be removed
   */
  public void removeNavigationListener(NavigationListener l)
  {
    synchronized(this.listenerLock)
    {
      // Removing an unregistered listener is a no-op and makes no copy.
      if(this.navListeners.contains(l))
      {
        ArrayList nlist = (ArrayList)this.navListeners.clone();
        nlist.remove(l);
        this.navListeners = nlist;
      }
    }
  }

  /**
   * Request that all navigation listener respond to the navigation event.
   *
   * @param frame the name of the frame initiating the navigation request
   * @param url the url of the destination
   */
  protected void fireOnNavigate(String frame, String url)
  {
    NavigationEvent e = new NavigationEvent(this, frame, url);

    // This iterates the list as it was at this moment. A listener added during delivery first
    // hears the next event.
    Iterator i = this.navListeners.iterator();

    while(i.hasNext())
    {
      NavigationListener l = (NavigationListener)i.next();

      // A failing listener is logged and the rest are still notified.
      try
        { l.onNavigate(e); }

      catch(Throwable t)
        { Debug.exception(this, "fireOnNavigate", t, true); }
    }
  }

  /**
   * Request that all navigation listener respond to the navigation event.
   *
   * @param url the url of the destination
   */
  protected void fireOnNavigate(String url)
  {
    // A null frame means no specific frame was targeted.
    fireOnNavigate(null, url);
  }

  /**
   * Request that all navigation listeners respond to a 'stop' request.
   */
  protected void fireStop()
  {
    Iterator i = this.navListeners.iterator();

    while(i.hasNext())
    {
      NavigationListener l = (NavigationListener)i.next();

      try
        { l.onStop(); }

      catch(Throwable t)
        { Debug.exception(this, "fireStop", t, true); }
    }
  }

  /**
   * Add a new UIListener to our list
   *
   * @param l the listener to be added
   */
  public void addUIListener(UIListener l)
  {
    synchronized(this.listenerLock)
    {
      if(!this.uiListeners.contains(l))
      {
        ArrayList nlist = (ArrayList)this.uiListeners.clone();
        nlist.add(l);
        this.uiListeners = nlist;
      }
    }
  }

  /**
   * Remove a UI listener from our list
   *
   * @param l The listener to be removed
   */
  public void removeUIListener(UIListener l)
  {
    synchronized(this.listenerLock)
    {
      if(this.uiListeners.contains(l))
      {
        ArrayList nlist = (ArrayList)this.uiListeners.clone();
        nlist.remove(l);
        this.uiListeners = nlist;
      }
    }
  }

  /**
   * Update all UI listeners with a new URL.
   *
   * @param url the url of the page being displayed
   */
  protected void fireSetCurrentURL(String url)
  {
    // Same snapshot and isolation rules as fireOnNavigate apply to all the UI fire methods.
    Iterator i = this.uiListeners.iterator();

    while(i.hasNext())
    {
      UIListener l = (UIListener)i.next();

      try
        { l.setCurrentURL(url); }

      catch(Throwable t)
        { Debug.exception(this, "fireSetCurrentURL", t, true); }
    }
  }

  /**
   * Update all UI listeners with a new page title.
   *
   * @param title the title of the page being displayed
   */
  protected void fireSetPageTitle(String title)
  {
    Iterator i = this.uiListeners.iterator();

    while(i.hasNext())
    {
      UIListener l = (UIListener)i.next();

      try
        { l.setPageTitle(title); }

      catch(Throwable t)
        { Debug.exception(this, "fireSetPageTitle", t, true); }
    }
  }

  /**
   * Update all UI listeners with the enabled state of the back action.
   *
   * @param enabled whether navigating back is possible
   */
  protected void fireSetBackEnabled(boolean enabled)
  {
    Iterator i = this.uiListeners.iterator();

    while(i.hasNext())
    {
      UIListener l = (UIListener)i.next();

      try
        { l.setBackEnabled(enabled); }

      catch(Throwable t)
        { Debug.exception(this, "fireSetCurrentURL", t, true); }
    }
  }

  /**
   * Update all UI listeners with the enabled state of the forward action.
   *
   * @param enabled whether navigating forward is possible
   */
  protected void fireSetFwdEnabled(boolean enabled)
  {
    Iterator i = this.uiListeners.iterator();

    while(i.hasNext())
    {
      UIListener l = (UIListener)i.next();

      try
        { l.setFwdEnabled(enabled); }

      catch(Throwable t)
        { Debug.exception(this, "fireSetCurrentURL", t, true); }
    }
  }

  /**
   * Indicate if this implementation has support for frames.
   *
   * @return <code>true</code> if frames are directly supported,
   * <code>false</code> if not
   */
  public boolean hasFrameSupport()
  {
    // Subclasses that override openURL(frame, url) should also return true here, because callers
    // check this before naming a frame.
    return false;
  }

  /**
   * Open a new URL in a specifically named frame of this browser pane.
   * Not supported by default.
   *
   * @param frame the name of the target frame
   * @param url the URL for the page to be opened
   * @throws UnsupportedOperationException always
   */
  public void openURL(String frame, String url)
  {
    // No frame support here, so throw an exception
    throw new UnsupportedOperationException();
  }
}
