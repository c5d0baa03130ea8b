package com.dormelio.browser;

import java.util.EventObject;

/**
 * A NavigationEvent is fired by a web browser in response to formulated
 * requests.  In principle, it can describe both "in-progress" and "pending"
 * navigations.
 */
public class NavigationEvent extends EventObject
{
  /** The name of the frame target in which to navigate */
  private String frame;

  /** The URL at which to navigate */
  private String url;

  /**
   * Create a new NavigateEvent.
   *
   * @param source the BrowserPane that is the source of the event
   * @param target the URL at which to navigate
   */
  public NavigationEvent(Object source, String target)
  {
    // Events built this way report a null frame.
    super(source);

    this.frame = null;
    this.url = target;
  }

  /**
   * Create a new NavigateEvent.
   *
   * @param source the BrowserPane that is the source of the event
   * @param in the frame in which the navigation takes place
   * @param target the URL at which to navigate
   */
  public NavigationEvent(Object source, String in, String target)
  {
    super(source);

    this.frame = in;
    this.url = target;
  }

  /**
   * Get the name of the frame in which the navigation is occuring.
   *
   * @return the frame's name, or <code>null</code> if no frame is specified
   * or support for frames is missing
   */
  public String getFrame()
  {
    return this.frame;
  }

  /**
   * Get the location to which we're navigating in this event.
   *
   * @return the URL of the event
   */
  public String getURL()
  {
    return this.url;
  }

  /**
   * Convert this object to a readable string.
   *
   * @return a string representation of the current values of this object
   */
  public String toString()
  {
    // EventObject rejects a null source, so getSource() here is never null.
    return getClass().getName() + " id=" + getSource().hashCode() +
        " frame=" + this.frame + " url=" + this.url;
  }
}
