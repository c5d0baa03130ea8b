/*
 * Looks up, through a native library loaded at class initialization, the application bound to a
 * file extension or creator code, and the identifier of an application bundle. It also converts a
 * POSIX path into a native path, and creates, locks, unlocks and disposes native mutexes held as
 * Long handles. Each lookup fetches a shared Carbon lock on first use and runs its native call
 * inside an anonymous RunnableResult through that lock, then reads back the status or string the
 * callback stored. Native calls write their text into a caller-supplied StringBuffer, and a
 * nonzero status becomes a RuntimeException. main is a command-line driver that pairs each flag
 * with the argument after it and prints the results to standard error.
 */
package com.dormelio.platform.macos;

import com.dormelio.platform.AppLookupAPI;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.MutexAPI;

import java.io.File;

public class LaunchServicesJNI
  implements AppLookupAPI, MutexAPI
{
  /**
   * Status compared by findAppByExtension and findAppByCreator so that "no application" returns
   * null instead of throwing.
   */
  public final static int kLSApplicationNotFoundErr = -10814;

  /**
   * Static, so once any lookup fetches the lock, every instance reuses it.
   */
  private static MacCommonBase.CarbonLock carbonLock = null;

  private final static int NATIVE_MUTEX_LOCK_FAILED_ERR = -1;
  private final static int NATIVE_MUTEX_WAIT_FAILED_ERR = -2;
  private final static int NATIVE_MUTEX_HELD_BY_OTHER_ERR = -3;
  private final static int NATIVE_MUTEX_NOT_LOCKED_ERR = -4;
  private final static int NATIVE_MUTEX_BAD_TYPE_ERR = -5;

  static
  {
    // Every native method below depends on this load; if it fails, class initialization fails and
    // nothing in this class can be called.
    System.loadLibrary("LaunchServices");
  }

  /**
   * Writes the application path into path and returns a status where 0 means success.
   */
  private static native int appForExtensionNative(String ext,
                                                  StringBuffer path);

  private static native int appForCreatorNative(int creator,
                                                StringBuffer path);

  private static native int getBundleIDNative(String path,
                                              StringBuffer idOut);

  private static native String getNativePathNative(String path,
                                                   boolean isDir);

  /**
   * Returns an opaque handle; createNativeMutex boxes it so the MutexAPI methods can pass it
   * around as an Object.
   */
  private static native long createMutexNative();

  private static native void disposeMutexNative(long mutex);

  private static native int lockMutexNative(long mutex);

  private static native int unlockMutexNative(long mutex, int id);

  /**
   * The other mutex methods cast their argument back to Long, so they need an object from here;
   * any other type gives a ClassCastException.
   */
  public Object createNativeMutex()
  {
    return new Long(createMutexNative());
  }

  public void disposeNativeMutex(Object mutex)
  {
    disposeMutexNative(((Long)mutex).longValue());
  }

  public int lockNativeMutex(Object mutex)
  {
    return lockMutexNative(((Long)mutex).longValue());
  }

  /**
   * Passes lockID through unchanged together with the unboxed handle.
   */
  public int unlockNativeMutex(Object mutex, final int lockID)
  {
    return unlockMutexNative(((Long)mutex).longValue(), lockID);
  }

  public File findAppByMIME(String mime)
  {
    // Not yet supported
    return null;
  }

  public File findAppByExtension(final String ext)
  {
    // 4096 is only the initial capacity; the native side may append more and the buffer grows.
    final StringBuffer path = new StringBuffer(4096);

    // Rejects bad input before the Carbon lock is fetched or any native call is made.
    if (ext == null || ext.length() < 1)
      throw new IllegalArgumentException("Invalid extension binding: " + ext);

    if (carbonLock == null)
      carbonLock = MacCommonBase.getCarbonLock();

    // The native call sits inside run so it executes under the Carbon lock, and its status comes
    // back through intResult.
    int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
    {
      int result = -1;

      public void run()
      {
        result = appForExtensionNative(ext, path);
      }

      public int intResult()
      {
        return result;
      }
    });

    // No application bound to the extension is a normal outcome, not an error.
    if (err == kLSApplicationNotFoundErr)
      return null;

    if (err != 0)
      throw new RuntimeException(
        "Mac OS Error finding app for extension " + ext + ": " + err);

    // Success with nothing written into the buffer is also reported as no application.
    if (path.length() < 1)
      return null;

    return new File(path.toString());
  }

  public File findAppByCreator(final int creatorCode)
  {
    final StringBuffer path = new StringBuffer(4096);

    if (carbonLock == null)
      carbonLock = MacCommonBase.getCarbonLock();

    int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
    {
      int result = -1;

      public void run()
      {
        result = appForCreatorNative(creatorCode, path);
      }

      public int intResult()
      {
        return result;
      }
    });

    if (err == kLSApplicationNotFoundErr)
      return null;

    // The code is printed in hex, so 255 appears as "0xff" in the message.
    if (err != 0)
      throw new RuntimeException(
        "Mac OS Error finding app for Creator code 0x" +
          Integer.toHexString(creatorCode) + ": " + err);

    if (path.length() < 1)
      return null;

    return new File(path.toString());
  }

  public String getBundleID(final File path)
  {
    // 256 is only the initial capacity of the buffer.
    final StringBuffer bundleID = new StringBuffer(256);

    if (carbonLock == null)
      carbonLock = MacCommonBase.getCarbonLock();

    int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
    {
      int result = -1;

      public void run()
      {
        // The absolute path is passed so the result does not depend on the working directory.
        result = getBundleIDNative(path.getAbsolutePath(), bundleID);
      }

      public int intResult()
      {
        return result;
      }
    });

    // Unlike the two lookups, every nonzero status here throws, the not-found code included.
    if (err != 0)
      throw new RuntimeException(
        "Mac OS Error getting Bundle ID for " + path + ": " + err);

    if (bundleID.length() < 1)
      return null;

    return bundleID.toString();
  }

  public String getNativePath(final File posixPath)
  {
    if (carbonLock == null)
      carbonLock = MacCommonBase.getCarbonLock();
    // Uses the string form of the Carbon call, so the value comes back through strResult rather
    // than intResult.
    String result =
      carbonLock.runCarbonStr(new MacCommonBase.RunnableResult()
      {
        String result = null;

        public void run()
        {
          // isDirectory is false for a path that does not exist, so a missing path is converted as
          // a file.
          boolean isDir = posixPath.isDirectory();
          String path = posixPath.getPath();

          result = getNativePathNative(path, isDir);
          // Directory results always end in a colon, so "Disk:Users" becomes "Disk:Users:", while
          // a result already ending in ":" is left as is.
          if (isDir && result != null && !result.endsWith(":"))
            result += ":";
        }

        public String strResult()
        {
          return result;
        }
      });

    // A null from the native side is an error here, never a null return.
    if (result == null)
      throw new RuntimeException(
        "Failed to get native path for: " + posixPath);

    return result;
  }

  public static void main(String args[])
  {
    LaunchServicesJNI ls = new LaunchServicesJNI();

    for (int ix = 0; ix < args.length; ix++)
    {
      if (args[ix].equals("-ext") || args[ix].equals("-extension"))
      {
        // A flag with no argument after it ends the loop without a message.
        if (++ix >= args.length)
          break;
        try
        {
          File app = ls.findAppByExtension(args[ix]);
          String bndlID = null;

          if (app != null)
          {
            try
            {
              bndlID = ls.getBundleID(app);
            }
            catch (Throwable t)
            {
              System.err.println("Error getting bundle " + app + ":");
              t.printStackTrace();
            }
          }
          // The letter after the path is F for a file, D for a directory, X for something that
          // exists but is neither, and blank when app is null or missing.
          System.err.println(
            "'" + args[ix] + "' mapped to " + app + " " +
              ((app == null) ? ""
                             : (app.isFile() ? "F"
                                             : (app.isDirectory() ? "D"
                                                                  : ((app
                                                                  .exists()) ? "X"
                                                                             : "")))) +
              " ID=" + bndlID);
        }
        catch (Exception ex)
        {
          System.err.println("Error processing extension " + args[ix]);
          ex.printStackTrace();
        }
      }
      else if (args[ix].equals("-crt") || args[ix].equals("-creator"))
      {
        if (++ix >= args.length)
          break;
        try
        {
          // Converts the text argument into the int creator code that findAppByCreator expects.
          int creatorType = MacCommonBase.convertFileType(args[ix]);
          File app = ls.findAppByCreator(creatorType);
          String bndlID = null;

          if (app != null)
          {
            try
            {
              bndlID = ls.getBundleID(app);
            }
            catch (Throwable t)
            {
              System.err.println("Error getting bundle " + app + ":");
              t.printStackTrace();
            }
          }
          System.err.println(
            "'" + args[ix] + "' 0x" + Integer.toHexString(creatorType) +
              " mapped to " + app + " " +
              ((app == null) ? ""
                             : (app.isFile() ? "F"
                                             : (app.isDirectory() ? "D"
                                                                  : ((app
                                                                  .exists()) ? "X"
                                                                             : "")))) +
              " ID=" + bndlID);
        }
        catch (Exception ex)
        {
          System.err.println("Error processing creator '" + args[ix] + "'");
          ex.printStackTrace();
        }
      }
      else if (args[ix].equals("-bndl") || args[ix].equals("-bundle"))
      {
        if (++ix >= args.length)
          break;
        try
        {
          File app = new File(args[ix]);
          String bndlID = null;

          if (app != null)
            bndlID = ls.getBundleID(app);

          System.err.println(
            app + " " + ((app == null) ? ""
                                       : (app.isFile() ? "F"
                                                       : (app.isDirectory() ? "D"
                                                                            : (app
                             .exists() ? "X" : "")))) +
              " ID=" + bndlID);
        }
        catch (Exception ex)
        {
          System.err.println("Error processing path for bundle " + args[ix]);
          ex.printStackTrace();
        }
      }
      else if (args[ix].equals("-f") || args[ix].equals("-path"))
      {
        if (++ix >= args.length)
          break;
        try
        {
          File f = new File(args[ix]);
          String hfs = ls.getNativePath(f);

          System.err.println(
            "Converted '" + f + "' => '" + hfs + "'");
        }
        catch (Exception ex)
        {
          System.err.println("Error processing path " + args[ix]);
          ex.printStackTrace();
        }
      }
    }

    // Exits with status 0 even when some arguments failed.
    System.exit(0);
  }
}
