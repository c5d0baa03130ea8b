package com.dormelio.browser;

import java.awt.Component;

/**
 * The contract of a browser implementation.  <code>BrowserPane</code> loads
 * one of these by class name (each needs a public no-argument constructor)
 * and hands every call on to it.  An implementation class may also offer a
 * <code>public static void shutdown()</code>, which
 * {@link BrowserPane#shutdown()} calls when the program ends.
 */
public interface BrowserPaneImpl
{
  /**
   * Add a new NavigationListener to our list
   *
   * @param l The listener to be added
   */
  public void addNavigationListener(NavigationListener l);

  /**
   * Remove a Navigation listener from our list
   *
   * @param l The listener to be removed
   */
  public void removeNavigationListener(NavigationListener l);

  /**
   * Add a new UIListener to our list
   *
   * @param l the listener to be added
   */
  public void addUIListener(UIListener l);

  /**
   * Remove a UI listener from our list
   *
   * @param l The listener to be removed
   */
  public void removeUIListener(UIListener l);

  /**
   * Get the AWT Component the browser renders onto.
   *
   * @return the browser's component
   */
  public Component getComponent();

  /**
   * Indicate if this implementation has support for frames.
   *
   * @return <code>true</code> if frames are directly supported
   */
  public boolean hasFrameSupport();

  /**
   * Open a new URL in the active frame of this browser pane.
   *
   * @param url the URL for the page to be opened
   */
  public void openURL(String url);

  /**
   * Open a new URL in a specifically named frame of this browser pane.
   *
   * @param frame the name of the target frame
   * @param url the URL for the page to be opened
   */
  public void openURL(String frame, String url);

  /**
   * Navigate forward using the browser history.
   */
  public void goForward();

  /**
   * Navigate backward using the browser history.
   */
  public void goBack();

  /**
   * Stop all activities currently in progress.
   */
  public void stop();

  /**
   * Dispose any resources in use.
   */
  public void dispose();

  /**
   * Get the current state of initialization.
   *
   * @return 1 when the browser is ready, -1 when it cannot be used
   */
  public byte getInitState();
}
