package com.dormelio.browser.macosx;

/**
 * Describes the page element under the mouse.  The native WebKit view fills
 * in the fields and hands the object to
 * {@link DMWebKitView#mouseDidMoveOverElement(Object)}.
 */
public class WebKitElementInfo
{
  /** The URL of the link under the mouse, or null if there is none. */
  public String linkURLString = null;
}
