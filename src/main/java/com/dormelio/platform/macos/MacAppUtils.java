/*
 * Routes the macOS application menu's About, Preferences and Quit events to handler objects and
 * reflective Methods stored by the setters. The constructor picks one event proxy by Java version,
 * either the eawt Application listener or one of two MRJ handlers, and each proxy forwards to the
 * private do methods. Those methods read the handler fields at event time, so handlers may be set
 * after construction. Handlers are invoked with no arguments and their exceptions are discarded,
 * and quit is queued through Debug.swingInvokeLater rather than run at once.
 */
package com.dormelio.platform.macos;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.lang.reflect.Method;

public final class MacAppUtils
{
  private Object eventProxy;
  private Method aboutMethod = null;
  private Object aboutHandler = null;
  private Method preferencesMethod = null;
  private Object preferencesHandler = null;
  private Method quitMethod = null;
  private Object quitHandler = null;

  /**
   * If no version check matches, eventProxy stays null and no menu events are delivered.
   */
  public MacAppUtils()
  {
    // Pick the application event API that matches the running Java version.
    if (Platform.checkJavaVersion("1.4+"))
    {
      // Cocoa special case
      eventProxy = new CocoaEventProxy(this);
    }
    else if (Platform.checkJavaVersion("1.3*"))
    {
      eventProxy = new MRJ3EventProxy();
    }
    else if (Platform.checkJavaVersion("1.1*"))
    {
      eventProxy = new MRJ2EventProxy();
    }
  }

  /**
   * handler is the receiver passed to Method.invoke, so it may be null when method is static.
   */
  public void setAboutHandler(Object handler, Method method)
  {
    aboutHandler = handler;
    aboutMethod = method;
  }

  public void setPreferencesHandler(Object handler, Method method)
  {
    preferencesHandler = handler;
    preferencesMethod = method;
  }

  public void setQuitHandler(Object handler, Method method)
  {
    quitHandler = handler;
    quitMethod = method;
  }

  /**
   * Does nothing until setAboutHandler has supplied a method.
   */
  private void doAbout()
  {
    if (aboutMethod != null)
    {
      try
      {
        aboutMethod.invoke(aboutHandler, new Object[0]);
      }
      catch (Exception ex)
      {
      }
    }
  }

  private void doPreferences()
  {
    if (preferencesMethod != null)
    {
      try
      {
        preferencesMethod.invoke(preferencesHandler, new Object[0]);
      }
      catch (Exception ex)
      {
      }
    }
  }

  private void doQuit()
  {
    if (quitMethod != null)
    {
      // Quit runs later, so the proxy returns before the handler has run.
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          try
          {
            quitMethod.invoke(quitHandler, new Object[0]);
          }
          catch (Exception ex)
          {
          }
        }
      });
    }
  }

  /**
   * Registers only About and Quit; Preferences has no registration in this proxy.
   */
  private class MRJ2EventProxy
    implements MRJQuitHandler, MRJAboutHandler
  {
    public MRJ2EventProxy()
    {
      MRJApplicationUtils.registerAboutHandler(this);
      MRJApplicationUtils.registerQuitHandler(this);
    }

    @Override
    public void handleAbout()
    {
      doAbout();
    }

    @Override
    public void handleQuit()
    {
      doQuit();
    }
  }

  private class MRJ3EventProxy
    implements MRJQuitHandler, MRJPrefsHandler, MRJAboutHandler
  {
    public MRJ3EventProxy()
    {
      MRJApplicationUtils.registerAboutHandler(this);
      MRJApplicationUtils.registerPrefsHandler(this);
      MRJApplicationUtils.registerQuitHandler(this);
    }

    @Override
    public void handleAbout()
    {
      doAbout();
    }

    @Override
    public void handlePrefs()
    {
      doPreferences();
    }

    @Override
    public void handleQuit()
    {
      doQuit();
      // Thrown after the quit handler has only been queued, so this callback always ends
      // abnormally while the handler runs later.
      throw new IllegalStateException();
    }
  }

  /**
   * Static, so it reaches the do methods through the owner reference it keeps.
   */
  private static class CocoaEventProxy extends ApplicationAdapter
  {
    private final MacAppUtils owner;

    public CocoaEventProxy(MacAppUtils owner)
    {
      this.owner = owner;
      Application app = Application.getApplication();

      app.addApplicationListener(this);
      // Enables the Preferences menu item so that handlePreferences can fire.
      app.setEnabledPreferencesMenu(true);
    }

    @Override
    public void handleAbout(ApplicationEvent e)
    {
      owner.doAbout();
      // Marking About as handled stops the default About box from appearing.
      e.setHandled(true);
    }

    @Override
    public void handlePreferences(ApplicationEvent e)
    {
      owner.doPreferences();
    }

    @Override
    public void handleQuit(ApplicationEvent e)
    {
      owner.doQuit();
      // Unhandled means the application does not quit on its own; the queued handler decides.
      e.setHandled(false);
    }
  }
}
