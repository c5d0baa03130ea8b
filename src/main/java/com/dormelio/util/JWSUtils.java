package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Access to the Java Web Start console goes entirely through reflection. If any class or method
 * fails to resolve, loadedOK stays false and showConsole() does nothing.
 */
public class JWSUtils
{
   /**
    * Make the Java Web Start console visible (if JWS is running and the JWS console
    * is available.
    */
   public static void showConsole()
   {
      if (!loadedOK) {
         return;
      }
      try {
         Object controller = null;
         Object console = null;

         controller = getControllerMethod.invoke(null, noArgs);
         console = getConsoleMethod.invoke(controller, noArgs);
         // The console and the stream redirection are set up only once. Later calls just show the
         // existing console.
         if (console == null) {
            // console does not exist yet, so create it and hook redirection of output;
            // first, instantiate the console...
            console = createConsoleMethod.invoke(null, controller);
            // ...then take note that it exists
            setConsoleMethod.invoke(controller, console);
            // ...then register the controller with the console helper
            setControllerMethod.invoke(null, controller);
            // ...then intercept the standard streams and redirect to the RedirectStream helper
            RedirectStream rs = new RedirectStream();
            // Autoflush makes every println and byte-array write flush RedirectStream, which sends
            // the buffered text to the console.
            PrintStream ps = new PrintStream(rs, true);
            PrintStream oldOut = System.out;
            PrintStream oldErr = System.err;
            // Both streams share one PrintStream, so stdout and stderr text appears interleaved in
            // write order.
            System.setOut(ps);
            System.setErr(ps);
            // since debug output defaults to the stderr, change its output if it matches the old stderr
            if (Debug.getLogStream() == oldErr) {
               Debug.setLogStream(ps);
            }
            // now that the streams are hooked, close their originals
            try {oldOut.close();} catch (Throwable t) {/*IGNORED*/}
            // When out and err are the same object, it is closed only once.
            if (oldErr != oldOut) {
               try {oldErr.close();} catch (Throwable t) {/*IGNORED*/}
            }
            // finally, write out all of JWS's preset version/help output and replay Debug history
            String s = displayVersionMethod.invoke(null, noArgs) + "\n";
            if (s != null) {
               System.out.println(s);
            }
            s = displayHelpMethod.invoke(null, noArgs) + "\n";
            if (s != null) {
               System.out.println(s);
            }
            // Debug history is replayed so that messages logged before the console existed also
            // show up in it.
            Debug.replayHistory(ps);
         }
         isConsoleVisibleMethod.invoke(console, noArgs);
         showConsoleMethod.invoke(console, Boolean.TRUE);
      }
      catch (Throwable t) {           // maybe JWS not actually installed...
         Debug.message(JWSUtils.class, "showConsole", Debug.getStackTrace(t));
      }
   }

   /**
    * Return whether the JWS console API is actually available in this runtime.
    * @return whether the JWS console API is actually available in this runtime.
    */
   public static boolean isConsoleAvailable()
   {
      return loadedOK;
   }

   /**
    * Determine the directory in which the jar containing this class is located
    * and return this.  If this class is not loaded from a jar file such as would
    * occur when loading from a file system, one rather likely result is <b>null</b>.
    *
    * @return the directory that presumably would be the jar cache directory or
    * <b>null</b> if no directory is found.  At least, this is a directory that
    * contains the jar file that contains this class; if it is the actual JWS cache
    * directory is open to conjecture.
    */
   public static File getCacheDir()
   {
      File jar = getJarForClass(JWSUtils.class);
      if (jar == null) {
         return null;
      }
      String parent = jar.getParent();
      if (parent == null) {
         return null;
      }
      File result = new File(parent);
      if (!result.isDirectory()) {
         return null;
      }
      return result;
   }

   /**
    * Determine the jar file from which the argument Class was instantiated and
    * return this.  If the Class is not loaded from a jar file then return null.
    * If the jar file cannot be located, then the associated file object may not
    * exist.
    *
    * @param c Class for which a jar file is desired
    *
    * @return the jar file or <b>null</b> if the argument Class was not loaded
    * from a jar file.
    */
   public static File getJarForClass(Class c)
   {
      File result = null;
      try {
         // The leading slash makes the resource name absolute. For example,
         // com.dormelio.util.JWSUtils becomes "/com/dormelio/util/JWSUtils.class". If the
         // resource is missing, the null URL fails below and is caught.
         URL classURL = c.getResource("/"+c.getName().replace('.','/')+".class");
         if (!"jar".equalsIgnoreCase(classURL.getProtocol())) {
            return null;
         }
         String path = classURL.getFile();
         if (path == null) {
            return null;
         }
         int hash = path.indexOf('#');
         if (hash >= 0) {
            path = path.substring(0,hash);
         }
         int ref = path.lastIndexOf('?');
         if (ref >= 0) {
            path = path.substring(0,ref);
         }
         if (!path.startsWith("file:")) {
            return null;
         }
         // This drops the five characters of "file:". For example,
         // "file:/dir/app.jar!/com/x.class" becomes "/dir/app.jar!/com/x.class", and cutting at
         // '!' leaves "/dir/app.jar".
         path = path.substring(5);
         int pos = path.indexOf('!');
         if (pos < 0 || pos >= path.length()) {
            return null;
         }
         // Percent escapes in the path are decoded, for example "%20" becomes a space.
         path = Compatibility.decodeURLPath(path.substring(0,pos),"UTF-8");
         result = new File(path);
      }
      catch (Throwable t) {
         Debug.exception(JWSUtils.class, "getCacheDir", t, true);
         result = null;
      }
      return result;
   }

   /**
    * Simple class that implements OutputStream but redirects everything to
    * the console using JWS API.
    */
   private static class RedirectStream extends OutputStream
   {
      /**
       * Bytes accumulate until flush(). Each flush sends the whole buffer as one append, decoded
       * with the platform default charset.
       */
      ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
      /**
       * The argument array is reused so that each flush does not allocate a new one.
       */
      Object[] appendArgs = new Object[1];

      public void write(int b) throws IOException
      {
         buf.write(b);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
         buf.write(b, off, len);
      }

      public void flush() throws IOException
      {
         buf.flush();
         byte[] data = buf.toByteArray();
         // The buffer is reset before sending, so text that fails to reach the console is dropped,
         // not retried.
         buf.reset();
         String str = new String(data);
         Object controller = null;
         Object console = null;
         try {
            controller = getControllerMethod.invoke(null, noArgs);
            console = getConsoleMethod.invoke(controller, noArgs);
            appendArgs[0] = str;
            appendMethod.invoke(console, appendArgs);
         }
         catch (Throwable t) {
            // Reflection failures surface as IOException. PrintStream records this in its error
            // state instead of passing it to the writer.
            throw new IOException("Failed to send to console: "+t);
         }
      }
   }

   private static final Class[] noArgsSig = {};
   private static final Object[] noArgs = {};

   private static boolean loadedOK = false;

   private static Class jctrl = null;
   private static Class cctrl = null;
   private static Class cwin = null;
   private static Class helper = null;

   private static Method setControllerMethod = null;
   private static Method displayVersionMethod = null;
   private static Method displayHelpMethod = null;
   private static Method showConsoleIfEnabledMethod = null;

   private static Method getControllerMethod = null;
   private static Method getConsoleMethod = null;
   private static Method setConsoleMethod = null;
   private static Method createConsoleMethod = null;
   private static Method isConsoleVisibleMethod = null;
   private static Method showConsoleMethod = null;
   private static Method appendMethod = null;

   static Class stringClass;

   static Class jwsUtilsClass;

   static {
      // Every class and method below must resolve. A single missing one leaves loadedOK false and
      // the remaining handles unusable.
      try {
         jctrl = Class.forName("com.sun.javaws.util.JavawsConsoleController");
         cctrl = Class.forName("com.sun.deploy.util.ConsoleController");
         cwin = Class.forName("com.sun.deploy.util.ConsoleWindow");
         helper = Class.forName("com.sun.deploy.util.ConsoleHelper");

         setControllerMethod = helper.getMethod("setConsoleController", new Class[] {cctrl});
         displayVersionMethod = helper.getMethod("displayVersion", noArgsSig);
         displayHelpMethod = helper.getMethod("displayHelp", noArgsSig);

         getControllerMethod = jctrl.getMethod("getInstance", noArgsSig);
         getConsoleMethod = jctrl.getMethod("getConsole", noArgsSig);
         setConsoleMethod = jctrl.getMethod("setConsole", new Class[] {cwin});

         createConsoleMethod = cwin.getMethod("create", new Class[] {cctrl});
         isConsoleVisibleMethod = cwin.getMethod("isConsoleVisible", noArgsSig);
         showConsoleMethod = cwin.getMethod("showConsole", new Class[] {boolean.class});
         appendMethod = cwin.getMethod("append", new Class[] {stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});

         loadedOK = true;
      }
      catch (Throwable t) {
         loadedOK = false;
         // Failure is expected outside Java Web Start, so it is reported only when this debug flag
         // is on.
         if (UtilDebug.JWS_CONSOLE.show()) {
            Debug.message(jwsUtilsClass != null ? jwsUtilsClass : (jwsUtilsClass = classForName("com.dormelio.util.JWSUtils")), "<clinit>", Debug.getStackTrace(t));
         }
      }
   }

   // Resolves a class by name, reporting a missing class as NoClassDefFoundError.

   static Class classForName(String name) {
      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
