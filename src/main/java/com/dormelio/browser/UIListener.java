package com.dormelio.browser;

/**
 * Receives the updates a browser pane makes to the controls around it
 * (address field, title, back and forward buttons).
 */
public interface UIListener
{
  /**
   * The URL of the page being displayed has changed.
   *
   * @param url the url of the page being displayed
   */
  public void setCurrentURL(String url);

  /**
   * The title of the page being displayed has changed.
   *
   * @param title the title of the page being displayed
   */
  public void setPageTitle(String title);

  /**
   * Navigating back has become possible or impossible.
   *
   * @param enabled whether navigating back is possible
   */
  public void setBackEnabled(boolean enabled);

  /**
   * Navigating forward has become possible or impossible.
   *
   * @param enabled whether navigating forward is possible
   */
  public void setFwdEnabled(boolean enabled);
}
