package com.dormelio.browser;

import java.util.EventListener;

/**
 * Receives the navigation events of a browser pane.
 */
public interface NavigationListener extends EventListener
{
  /**
   * Called when the browser starts to navigate to a new location.
   *
   * @param e the event naming the frame and the URL
   */
  public void onNavigate(NavigationEvent e);

  /**
   * Called when the browser has stopped all activity on request.
   */
  public void onStop();
}
