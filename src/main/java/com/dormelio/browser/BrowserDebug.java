/*
 * Named debug flags for the browser services, each fetched once through Debug.getDebugFlag when
 * the class loads; callers test a flag's show() before writing diagnostics.
 */
package com.dormelio.browser;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * This class provides access to debug flags for browser related services.
 */
public class BrowserDebug
{
  public static final DebugFlag BROWSER = Debug.getDebugFlag("browser");
  public static final DebugFlag JDIC = Debug.getDebugFlag("browser.jdic");
  public static final DebugFlag WEBKIT = Debug.getDebugFlag("browser.webKit");
  public static final DebugFlag WEBKIT_PLUGINS = Debug.getDebugFlag(
      "browser.webKit.plugins");
  public static final DebugFlag ERRORS = Debug.getDebugFlag("browser.errors");
  public static final DebugFlag FWD_BACK = Debug.getDebugFlag(
      "browser.fwdBack");
  public static final DebugFlag SELECTION = Debug.getDebugFlag(
      "browser.selection");

  /**
   * Private, so the class is never instantiated.
   */
  private BrowserDebug() {}
}
