package com.dormelio.browser.macosx;

/**
 * Creates the window for a new web view that WebKit asks for (a pop-up or a
 * link that targets a new window).  Called on the Swing thread.
 */
public interface WebKitFrameFactory
{
  /**
   * Create a new window for the given native web view.
   *
   * @param initURL The URL to load in the window
   * @param nativeView A native WebView handle
   * @param creatingPolicy one of the WEB_VIEW_POLICY constants of DMWebKitView
   * @param initX The initial X position
   * @param initY The initial Y position
   * @param initWidth The initial width
   * @param initHeight The initial height
   * @param isResizable True to allow window resize operations
   * @param hasToolbars True to include navigation controls
   * @param hasStatusBar True to include a status bar
   */
  public void createNewFrameForView(String initURL, long nativeView, int creatingPolicy,
                                    int initX, int initY, int initWidth, int initHeight,
                                    boolean isResizable, boolean hasToolbars, boolean hasStatusBar);
}
