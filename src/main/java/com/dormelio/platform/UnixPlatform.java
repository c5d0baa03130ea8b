package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;

import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * A platform implementation for UNIX compatible systems.
 */
class UnixPlatform extends GenericPlatform
{
  /**
   * hkInit records that the hot key lookup has been tried, whether or not it worked; hkClass and
   * hkCtor stay null when it failed.
   */
  private boolean hkInit = false;
  private Class hkClass = null;
  private Constructor hkCtor = null;

  /**
   * True on Java versions below 1.7; only then is the native insets method looked up.
   */
  private static final boolean INSETS_BUG = !Platform.checkJavaVersion("1.7+");
  private boolean insetsInit = false;
  private Method getInsets = null;

  static Class runnableClass;
  static Class stringClass;

  public UnixPlatform()
  {
    platform = 3;

    // Harvest details in the background
    Thread initializer = new WorkerThread("Platform Details Harvester")
    {
      public void run()
      {
        // Query the /etc directory for *release files
        File etc = new File("/etc");
        if (!etc.isDirectory())
          return;

        String[] names = etc.list(
          new FilenameFilter()
          {
            public boolean accept(File dir, String name)
            {
              return name.endsWith("release");
            }
          });

        if (names.length < 1)
          return;

        StringBuffer result = new StringBuffer(256);

        for (int ix = 0; ix < names.length; ix++)
        {
          File f = new File(etc, names[ix]);
          if (!f.isFile() || (f.length() == 0))
            continue;

          StringBuffer fbuf = new StringBuffer(1024);
          FileReader fr = null;
          BufferedReader br = null;
          try
          {
            fr = new FileReader(f);
            br = new BufferedReader(fr);
            String text;
            while ((text = br.readLine()) != null)
            {
              text = text.trim();
              if (text.length() == 0)
                continue;

              // Stops reading a file once the next line would overflow the buffer's initial 1024
              // capacity; with 1000 characters held, a 30-character line ends the read.
              if ((text.length()+fbuf.length()) > fbuf.capacity())
                break;

              fbuf.append(text + "\n");
            }
          }
          catch (Throwable t)
          {
            if (PlatformDebug.GENERAL.show())
              Debug.message(this, "run", "Exception processing " + f + ": " +
                Debug.getStackTrace(t));
          }
          finally
          {
            // Clean up and release resources      
            try { br.close(); } catch (Throwable ignore) {}
            // The Throwable catches also swallow the NullPointerException thrown when opening
            // failed and the readers are still null.
            try { fr.close(); } catch (Throwable ignore) {}
          }

          // Files that yield no text get no header, and a blank line separates one file's section
          // from the next.
          if (fbuf.length() > 0)
          {
            if (result.length() > 0)
              result.append("\n");
            result.append("===== " + f + " =====\n");
            result.append(fbuf.toString());
          }
        }

        if (result.length() > 0)
        {
          details = result.toString();
          if (PlatformDebug.GENERAL.show())
            Debug.message(this, "run", details);
        }
      }
    };

    initializer.setDaemon(true);
    initializer.start();
  }

  public String cleanFilename(String filename, boolean visible)
  {
    // The hidden check looks at the original name, whose first character is unchanged by
    // lowercasing; for example "My File" with visible false becomes ".my_file".
    String nme = filename.toLowerCase().replaceAll(" ", "_");

    if (!visible && !filename.startsWith("."))
      nme = "." + nme;

    return nme;
  }

  public boolean hasHotKeys()
  {
    // loadHotKeys sets hkInit before it tries, so a failed load is not retried and this stays
    // false.
    if (!hkInit)
      loadHotKeys();
    return (hkCtor != null);
  }

  public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
  {
    if (!hkInit)
      loadHotKeys();

    if (hkCtor == null)
      return null;

    HotKey hkey;

    try
    {
      // The reflected constructor takes (int, int, Runnable), so the ints are passed boxed; any
      // failure yields null instead of throwing.
      hkey = (HotKey)hkCtor.newInstance(
        new Integer(keyCode), new Integer(keyModifiers), action);
    }
    catch (Throwable t)
    {
      hkey = null;

      if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
        Debug.message(this, "<init>", Debug.getStackTrace(t));
    }

    return hkey;
  }

  public void shutDownHotKeys()
  {
    // With no earlier hot key use, nothing was loaded and there is nothing to shut down.
    if (!hkInit)
      return;
    if (hkClass == null)
      return;

    try
    {
      Method m = hkClass.getMethod("shutdown", new Class[]{});
      // shutdown is invoked as a static method, hence the null target.
      m.invoke(null, new Object[]{});
    }
    catch (Throwable t)
    {
      if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
        Debug.message(this, "shutDownHotKeys", Debug.getStackTrace(t));
    }
  }

  //
  // Supporting methods
  //

  private void loadHotKeys()
  {
    hkInit = true;
    try
    {
      hkClass = Class.forName("com.dormelio.platform.x11.X11HotKey");
      // The Runnable class object is cached in a static field; classForName turns a missing class
      // into an Error, which the Throwable catch below still handles.
      hkCtor = hkClass.getConstructor(new Class[]{int.class, int.class,
        runnableClass == null ?
          (runnableClass = classForName("java.lang.Runnable")) : runnableClass});
    }
    catch (Throwable t)
    {
      if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
        Debug.message(this, "<init>", Debug.getStackTrace(t));

      hkClass = null;
      hkCtor = null;
    }
  }

  public Insets getScreenInsets(GraphicsConfiguration graphConfig)
  {
    if (INSETS_BUG && !insetsInit)
    {
      insetsInit = true;
      try
      {
        // The native insets method lives on the same X11 class and takes the display's ID string.
        Class cls = Class.forName("com.dormelio.platform.x11.X11HotKey");
        Class[] args = {stringClass == null ? (stringClass =
          classForName("java.lang.String")) : stringClass};
        getInsets = cls.getMethod("getScreenInsetsNative", args);
      }
      catch (Throwable t)
      {
        getInsets = null;
      }
    }

    if (getInsets == null)
      return super.getScreenInsets(graphConfig);

    Insets result = null;
    String display = graphConfig.getDevice().getIDstring();

    try
    {
      Object[] args = {display};
      result = (Insets)getInsets.invoke(null, args);
    }
    catch (Throwable t)
    {
      result = null;
    }

    // A null or failed native result falls back to the generic insets.
    if (result == null)
      result = super.getScreenInsets(graphConfig);

    return result;
  }

  private String getEnvironmentVariable(String variableName)
  {
    try
    {
      // From Java 1.5 the environment is read directly; before that a shell echoes the variable,
      // and a nonzero result from getProcessOutput gives null.
      if (Platform.checkJavaVersion("1.5+"))
        return System.getenv(variableName);
      else
      {
        // Before Java 1.5, ask the shell for the value
        Process proc = Runtime.getRuntime().exec(new String[] {
          "/bin/sh", "-c", "echo $" + variableName});
        StringBuffer b = new StringBuffer();
        int result = ProcessUtils.getProcessOutput(proc, b, null, -1L);
        return (result != 0) ? null : b.toString().trim();
      }
    }
    catch (Throwable t)
    {
      Debug.message(this, "getEnvironmentVariable", Debug.getStackTrace(t));
      return null;
    }
  }

  public File findAppByReference(String appRef)
  {
    // Does a direct reference already exist?
    File app = new File(appRef);
    // A reference that already names an existing file wins over any PATH search.
    if (app.exists() && app.isFile())
      return app;

    // If this is an application identifier reference (i.e. no slashes),
    // attempt to resolve it via the PATH
    if (appRef.indexOf(File.separator) == -1)
    {
      // Fall back on the PATH to find the application
      String paths = getEnvironmentVariable("PATH");
      if (paths != null)
      {
        // Each PATH entry is tried in order; with PATH "/usr/bin:/bin" and "ls", /usr/bin/ls is
        // checked before /bin/ls and the first existing file is returned.
        StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
        while (st.hasMoreTokens())
        {
          File dir = new File(st.nextToken());
          // Entries that are missing or are not directories are skipped.
          if (! (dir.exists() && dir.isDirectory()))
            continue;

          app = new File(dir, appRef);
          if (app.exists() && app.isFile())
            return app;
        }
      }
    }

    // Attempt failed, return null
    return null;
  }

  public boolean launchApp(File app)
  {
    return launchApp(app, null);
  }

  public boolean launchApp(File app, File document)
  {
    String[] cmd;
    // The array form of exec passes each path as one argument, so spaces in the paths do not split
    // them.
    if (document != null)
    {
      cmd = new String[2];
      cmd[0] = app.getAbsolutePath();
      cmd[1] = document.getAbsolutePath();
    }
    else
    {
      cmd = new String[1];
      cmd[0] = app.getAbsolutePath();
    }

    try
    {
      Process p = Runtime.getRuntime().exec(cmd);
      ProcessUtils.ignoreProcessOutput(p);
      // The caller gets isProcessRunning's answer for the new process; an IOException from exec
      // gives false.
      return ProcessUtils.isProcessRunning(p);
    }
    catch (IOException ex)
    {
      return false;
    }
  }

  // Loads a class by name, turning a missing class into an error
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Rethrowing as an Error lets callers use this inline in expressions without declaring a
      // checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
