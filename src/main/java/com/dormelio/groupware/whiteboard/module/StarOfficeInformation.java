package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeClassLoader;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.File;
import java.io.IOException;

/**
 * A utility class to aid in locating and validating a StarOffice installation
 * and in creating a loader for it.
 *
 */
public class StarOfficeInformation
{
   private static I18n i18n = 
      new I18n(new Object()
      {
      });
   
   // preference name used for locating local installation
   public static final String STAR_OFFICE_PATH_PREF = ".StarOfficeAppPath";
   // default path of the installation
   public static final String STAR_OFFICE_PATH_DEFAULT = "";
   // the JAR files required for StarOffice to run from Java
   public static String[] JARS = 
   {
      "jurt.jar", "ridl.jar", "unoil.jar", "juh.jar"
   };
   // file extensions representing StarOffice file types (ods excluded)
   public final static String[] STAR_OFFICE_EXTENSIONS =
   {
      "sxi", "sdd", "sdp", "odp", "sti", "otp"
   };

   // The MAC OOo1.x bundle identifier
   public static final String MAC_OOo1x_BUNDLE_ID = "org.OpenOffice.Start";
   // The MAC OOo2.x bundle identifier
   public static final String MAC_OOo2x_BUNDLE_ID = "org.openoffice.script";
   private static final String[] MAC_OOo2x_BUNDLE_LAUNCH_PATH =
   {
      "Contents/MacOS/soffice", "Contents/MacOS/program/soffice"
   };

   /**
    * Static and shared by every check, instance or static. The most recent check that fails
    * overwrites it, so it explains only the latest failure.
    */
   private static String invalidReason = "";
   private static StarOfficeInformation instance = null;
   /**
    * Static like invalidReason. It holds the cached result of the last initializePaths or
    * validateApp call.
    */
   private static boolean isValidInstallation;

   private String starOfficeProgramPath;
   private String starOfficeApplicationPath;
   private String[] starOfficeClassPath;
   private String starOfficeExecutable = null;

   private boolean running = false;
   private boolean needX11 = false;
   
   private StarOfficeLoaderInterface loader = null;

   // cached Class instance of this class, used for static debug messages
   static Class starOfficeInformationClass;


   /**
    * Constructor. Clears out all the StarOffice levels.
    */
   private StarOfficeInformation()
   {
      resetData();
   }


   /**
    * Returns the singleton instance of StarOfficeInformation.
    *
    * @return StarOfficeInformation the instance of StarOfficeInformation
    */
   public static StarOfficeInformation instance()
   {
      if (instance == null)
      {
         instance = new StarOfficeInformation();
      }
      return instance;
   }


   /**
    * Clear out all the StarOffice information.
    */
   private void resetData()
   {
      // Returns every path to empty and clears both flags. It also stops the current loader
      // through disposeLoader. Because invalidReason and isValidInstallation are static, the reset
      // is visible to static callers too.
      starOfficeProgramPath = STAR_OFFICE_PATH_DEFAULT;
      starOfficeApplicationPath = STAR_OFFICE_PATH_DEFAULT;
      starOfficeClassPath = null;
      starOfficeExecutable = "";
      needX11 = false;
      running = false;
      invalidReason = "Installation Information Cleared";
      isValidInstallation = false;
      disposeLoader();
   }


   /**
    * Returns the path to the local StarSuite installation.
    *
    * @return the full path to the local StarSuite installation
    */
   public String getStarOfficeProgramPath()
   {
      return starOfficeProgramPath;
   }


   /**
    * Returns whether the given File array is determined to be a valid StarSuite
    * JAR config library path.
    *
    * @param dirs an array of File objects to check
    * @return boolean whether the paths contain a valid StarSuite JAR library
    */
   private static boolean containsJARs(File[] dirs)
   {
      // A null array fails without setting invalidReason. An empty array fails on the first JAR
      // with the missingJar reason.
      if (dirs == null)
      {
         return false;
      }

      File f;

      // check to make sure all entries are actually directories
      for (int i = 0; i < dirs.length; i++)
      {
         // A non-directory entry fails the whole set without setting invalidReason.
         if (!dirs[i].isDirectory())
         {
            return false;
         }
      }

      // check to make sure each jar is in one of the paths
      boolean found;
      // Each JAR may sit in any of the directories, so a layout can split them. For example,
      // jurt.jar can be in ure-link/share/java while unoil.jar is in program/classes. The reason
      // names the first missing JAR in JARS order.
      for (int j = 0; j < JARS.length; j++)
      {
         found = false;
         for (int i = 0; i < dirs.length; i++)
         {
            f = new File(dirs[i], JARS[j]);
            if (f.isFile())
            {
               found = true;
               break;
            }
         }
         if (!found)
         {
            invalidReason = i18n.getString("StarOfficeInformation.missingJar", 
               JARS[j]);
            return false;
         }
      }
      return true;
   }


   /**
    * Locate the class path on the Mac platform.
    *
    * @param bundle The application bundle directory
    * @return The StarSuite directories that relate to the library path.
    */
   private static File[] findMacClasses(File bundle)
   {
      // try each known layout in turn, first below /Contents, then beside
      // the bundle
      File contents = new File(bundle, "Contents");

      // check for the basis-link structure
      File[] tmp = new File[]
      {
         new File(contents, "basis-link/ure-link/share/java"),
         new File(contents, "basis-link/program/classes")
      };
      // Layouts are tried in a fixed order and the first complete one wins. Each failed probe
      // overwrites invalidReason with missingJar until the final noMacClasses reason.
      if (containsJARs(tmp))
      {
         return tmp; // found jars ia /Contents
      }

      // check for locally installed structure
      tmp = new File[]
      {
         new File(contents, "program/classes")
      };
      if (containsJARs(tmp))
         return tmp; // found jars ia /Contents

      // check for the MacOS/program/classes layout
      tmp = new File[]
      {
         new File(contents, "MacOS/program/classes")
      };
      if (containsJARs(tmp))
      {
         return tmp; // found jars ia /Contents
      }

      // check for the MacOS/classes layout
      tmp = new File[]
      {
         new File(contents, "MacOS/classes")
      };
      if (containsJARs(tmp))
      {
         return tmp; // found jars ia /Contents
      }

      File resJava = new File(contents, "Resources/Java");
      tmp = new File[]
      {
         new File(resJava, "program/classes")
      };
      if (containsJARs(tmp))
         return tmp; // found jars ia /Contents/Resources/Java

      // check for the Resources/Java/classes layout
      tmp = new File[]
      {
         new File(resJava, "classes")
      };
      if (containsJARs(tmp))
         return tmp; // found jars ia /Contents/Resources/Java

      // check for jars directly in Resources/Java
      tmp = new File[]
      {
         resJava
      };
      if (containsJARs(tmp))
         return tmp; // found jars ia /Contents/Resources/Java

      // Last resort: program/classes beside the bundle. For example, "/Apps/X.app" is checked at
      // "/Apps/program/classes".
      File parent = new File(bundle.getParent());
      tmp = new File[]
      {
         new File(parent, "program/classes")
      };
      if (containsJARs(tmp))
         return tmp; // found jars ia /Contents/../program/classes

      invalidReason = i18n.getString("StarOfficeInformation.noMacClasses", 
         bundle.getPath());
      return null;
   }


   /**
    * Given the soffice.exe program path, try to locate the java jars.
    *
    * @param exe The full path to the soffice.exe program
    * @return The library paths if found, otherwise null is returned.
    */
   private static File[] findWindowsClasses(File exe)
   {
      // check to see if the jars are under the classes folder
      File[] tmp = new File[]
      {
         new File(exe.getParentFile(), "classes")
      };
      // exe is the executable file, so the first probe is the classes folder next to it.
      if (containsJARs(tmp))
         return tmp; // found jars

      // search the alternate location
      File dir = exe.getParentFile();
      if (dir != null)
      {
         File oodir = dir.getParentFile();
         // Split layout one level up. Both folders must be directories, and together they must
         // hold every JAR. Backslash separators are written out here.
         tmp = new File[]
         {
            new File(oodir, "URE\\java"), new File(oodir, "Basis\\program\\classes")
         };
         if (containsJARs(tmp))
            return tmp; // found jars
      }

      invalidReason = i18n.getString("StarOfficeInformation.noClasses", 
         exe.getPath());
      return null;
   }


   /**
    * Given the soffice program path, try to locate the java jars.
    *
    * @param exe The full path to the soffice exe program
    * @return The library paths if found, otherwise null is returned.
    */
   private static File[] findUnixClasses(File exe)
   {
      // check to see if the jars are under the classes folder
      File[] tmp = new File[]
      {
         new File(exe.getParentFile(), "classes")
      };
      // For example, "/opt/oo/program/soffice" is checked first at "/opt/oo/program/classes". Next
      // come "/opt/oo/basis-link/ure-link/share/java" plus "/opt/oo/basis-link/program/classes".
      if (containsJARs(tmp))
         return tmp; // found jar

      // search the alternate location
      File dir = exe.getParentFile();
      if (dir != null)
      {
         File oodir = dir.getParentFile();
         tmp = new File[]
         {
            new File(oodir, "basis-link/ure-link/share/java"),
            new File(oodir, "basis-link/program/classes")
         };
         if (containsJARs(tmp))
            return tmp; // found jar
      }

      invalidReason = i18n.getString("StarOfficeInformation.noClasses", 
         exe.getPath());
      return null;
   }


   /**
    * Attempts to find the library path supporting the specified application.
    *
    * @param app The path to the specified application.
    * @return A File list containing the directories where the library lives, if
    * found, otherwise null.
    */
   private static File[] findClassPath(File app)
   {
      // On Mac, app is the bundle directory; elsewhere it is the executable file. Any other
      // platform returns null without setting invalidReason.
      switch (Platform.getPlatform())
      {
         case 1: // Windows
            return findWindowsClasses(app);
         case 2: // Mac
            return findMacClasses(app);
         case 3: // Unix
            return findUnixClasses(app);
      }
      return null;
   }


   /**
    * The application path for the StarOffice applications.
    *
    * @return <String> The StarOffice application path.
    */
   public String getStarApplicationPath()
   {
      return starOfficeApplicationPath;
   }


   /**
    * Sets the StarSuite application path. If the application path is different,
    * the loader is disposed. If not, it is left open.
    *
    * @param starOfficeApplicationPath the path to the star office application
    * on Mac OS X (soffice, program, soffice.bin). {@link Platform#findAppByExtension(String)}.
    */
   public void setStarOfficeApplicationPath(String starOfficeApplicationPath)
   {
      // The current loader survives only when the old and new paths are both non-null and equal.
      if (this.starOfficeApplicationPath == null
         || starOfficeApplicationPath == null
         || !this.starOfficeApplicationPath.equals(starOfficeApplicationPath))
      {
         disposeLoader();
      }
      // Stored as given at first. initializePaths may replace it with the canonical path or a
      // re-resolved bundle, and resetData replaces it with "".
      this.starOfficeApplicationPath = starOfficeApplicationPath;

      File file = null;
      if (starOfficeApplicationPath != null)
      {
         file = new File(starOfficeApplicationPath);
      }

      if (file != null && file.exists())
      {
         try
         {
            // The canonical form resolves links and "..", so the parent-relative class path probes
            // walk the real directory tree.
            File canon = file.getCanonicalFile();
            if (canon != null)
            {
               file = canon;
            }
         }
         catch (Throwable t)
         {
            if (WhiteboardDebug.STAROFFICE.show())
            {
               Debug.message(this, "setStarOfficeApplicationPath", 
                  "Exception getting canonical form of " + file + ": " + 
                  Debug.getStackTrace(t));
            }
            // fall back to the absolute path
            file = file.getAbsoluteFile();
         }

         try
         {
            // Exceptions from initializePaths, including the RuntimeException from the
            // temporary-directory wait, are logged at most and swallowed. The installation
            // information is then cleared.
            initializePaths(file);
         }
         catch (Exception ex)
         {
            if (WhiteboardDebug.STAROFFICE.show())
            {
               Debug.message(this, "setStarOfficeApplicationPath", 
                  "Exception initializing paths of " + file + ": " + 
                  Debug.getStackTrace(ex));
            }
            resetData();
         }
      }
      else
      {
         // A missing or null path clears everything, including the path just stored above.
         resetData();
      }
   }


   /**
    * Get the reason the installation is not valid.
    *
    * @return The invalid reason.
    */
   public static String getInvalidReason()
   {
      return invalidReason;
   }


   /**
    * The classpath to hold the StarOffice jars.
    *
    * @return String[] The StarOffice classpath.
    */
   public String[] getStarOfficeClassPath()
   {
      return starOfficeClassPath;
   }


   /**
    * Returns whether the StarOffice installation is valid. If all the paths are
    * null or empty (as returned by getters), false will be returned. Also, if all
    * expected libraries cannot be located at classPath, false is returned.
    *
    * @param classPath a String array of paths defining directory paths in which
    * the StarOffice library can be found
    * @param appPath the path to the application. See
    * {@link Platform#findAppByExtension(String)}}
    * @return boolean whether the installation is considered valid
    */
   public boolean isValid(String[] classPath, String appPath)
   {
      // Checks run in order: app path, class path, application, then JARs. The first failure
      // leaves its own reason, and isValidApp may overwrite this assumed reason.
      invalidReason = "Valid Installation"; // assume
      try
      {
         if ((appPath == null) || (appPath.length() == 0))
         {
            invalidReason = i18n.getString("StarOfficeInformation.emptyAppPath", 
               "Empty Path");
            return false;
         }

         if ((classPath == null) || (classPath.length == 0))
         {
            invalidReason = i18n.getString("StarOfficeInformation.noClasses", 
               "Empty Path");
            return false;
         }

         if (!isValidApp(appPath))
         {
            return false;
         }

         File[] cp = new File[classPath.length];
         for (int i = 0; i < cp.length; i++)
         {
            cp[i] = new File(classPath[i]);
         }
         return containsJARs(cp);
      }
      catch (Throwable t)
      {
         // Any unexpected error becomes the reason text, and the method returns false.
         invalidReason = t.toString();
         if (WhiteboardDebug.STAROFFICE.show())
         {
            Debug.message(this, "isValid", Debug.getStackTrace(t));
         }
      }
      return false;
   }


   /**
    * Checks the current properties to see if we have the information needed to
    * run StarSuite.
    *
    * @return boolean true only if we think the settings are proper.
    */
   public boolean isValid()
   {
      // This is the cached value; it does not re-check the disk.
      return isValidInstallation;
   }


   /**
    * Checks the current application path. If everything is in order, then
    * true is returned otherwise false is returned and getInvalidReason() will
    * explain why.
    *
    * @return boolean Whether everything checks out.
    */
   public boolean validateApp()
   {
      // Checks only the application path, not the stored class path, and overwrites the cached
      // flag.
      isValidInstallation = isValidApp(starOfficeApplicationPath);
      return isValidInstallation;
   }


   /**
    * Indicates whether the file name is a valid StarOffice application. If the
    * application is valid, this method returns true; otherwise it returns false.
    * Note that this call can only validate the basic installation. If the class
    * path is invalid, this methods returns false.
    *
    * @param applicationPath the full path to the StarOffice application. See
    * {@link Platform#findAppByExtension(String)}).
    * @return true only if the application is a valid StarOfficeInstallation.
    */
   public static boolean isValidApp(String applicationPath)
   {
      if ((applicationPath == null))
      {
         invalidReason = i18n.getString("StarOfficeInformation.noApp");
         return false;
      }
      else if (applicationPath.length() == 0)
      {
         invalidReason = i18n.getString("StarOfficeInformation.noApp");
         return false;
      }
      boolean valid = true;
      File app = new File(applicationPath);

      // On Mac the bundle only has to exist and need not be a regular file.
      if (Platform.getOS() == 202) // Mac OS X
      {
         if (!app.exists())
         {
            invalidReason = i18n.getString("StarOfficeInformation.badMacOOoApp", 
               applicationPath);
            return false;
         }

         // findProgramPath returns "" rather than null when no class path is found.
         String starOfficeProgramPath = findProgramPath(applicationPath);
         if (starOfficeProgramPath != null && starOfficeProgramPath.length() > 0
            && !applicationPath.equals(starOfficeProgramPath))
         {
            File app2 = new File(starOfficeProgramPath);
            if (!app2.exists())
            {
               invalidReason = i18n.getString("StarOfficeInformation.badMacOOoApp", 
                  starOfficeProgramPath);
               return false;
            }
         }
      }
      else
      {
         // this is for Unix and Windows
         // if they chose a directory then we know it is bogus
         valid = app.isFile();
      }

      // findClassPath sets invalidReason on failure, and an empty result ends validation.
      File[] folders = findClassPath(app);
      if (folders == null || folders.length == 0)
      {
         return false;
      }

      // there was at least one folder in the list, so check if this is a
      // possible launcher
      if (valid)
      {
         // ensure that all the paths are directoreis
         for (int i = 0; i < folders.length; i++)
         {
            if (!folders[i].isDirectory())
            {
               valid = false;
               break;
            }
         }
      }

      // check that the folders contain all of the JARs
      if (valid)
      {
         valid = containsJARs(folders);
         if (!valid)
         {
            if (WhiteboardDebug.STAROFFICE.show())
            {
               Debug.message(
                  (starOfficeInformationClass == null) ? starOfficeInformationClass =
                     classForName("com.dormelio.groupware.whiteboard.module.StarOfficeInformation")
                  : starOfficeInformationClass, "isValidApp", 
                  "Could not find necessary JARs in " + concatenatePaths(folders));
            }
         }
      }

      return valid;
   }


   /**
    * This method initializes all the StarOffice paths. It also indicates if the
    * application contains all of the necessary information to function properly.
    *
    * @param app The File instance of the application to use.
    * @return The path to the StarSuite installation directory.
    */
   private String initializePaths(File app)
   {
      File[] folders = null;

      if (app != null && app.exists())
      {
         switch (Platform.getOS())
         {
            case 202: // Mac OS X
               {
                  try
                  {
                     InfoDotPlist info = new InfoDotPlist(app.getPath(), false);
                     String exec = info.getExecutable();
                     // An executable name not starting with "soffice" marks a launcher that needs
                     // X11. A plist that cannot be read leaves needX11 unchanged.
                     needX11 = !exec.startsWith("soffice");
                  }
                  catch (IOException ex)
                  {
                     //ignore
                  }

                  /*
                   * If the application lives in the temporary directory, wait
                   * until the application registered for the StarOffice
                   * extensions is a different one, then use that one.
                   */
                  if (app.getPath().startsWith(Platform.getTempDir().getPath()))
                  {
                     // Polls every 250 ms, with no upper bound, until the extension lookup reports
                     // a different application path; an interrupt ends the wait early. A null
                     // lookup result, or any other exception here, becomes a RuntimeException.
                     try
                     {
                        int counter = 0;
                        File newApp = getAppByExtensions();
                        while (app.getPath().equals(newApp.getPath()))
                        {
                           try
                           {
                              Thread.currentThread().sleep(250);
                           }
                           catch (InterruptedException e)
                           {
                              break;
                           }
                           newApp = getAppByExtensions();
                        }
                     }
                     catch (Exception e)
                     {
                        throw new RuntimeException(e.getMessage());
                     }

                     // Looked up again after the wait, so the result may be null; that case is
                     // handled just below.
                     app = getAppByExtensions();
                  }

                  if (app == null)
                  {
                     resetData();
                     break;
                  }
                  else
                  {
                     // Unlike findProgramPath, this does not try soffice.bin, and the second
                     // candidate is used without checking that it exists.
                     File efile = new File(app, "Contents/MacOS/soffice");
                     if (!efile.isFile())
                     {
                        efile = new File(app, "Contents/MacOS/program/soffice");
                     }
                     starOfficeProgramPath = efile.getPath();
                     starOfficeApplicationPath = app.getPath();
                  }

                  folders = findClassPath(app);
                  // nothing found, reset the program paths
                  if (folders == null || folders.length == 0)
                  {
                     // The program and application paths are kept while the class path is cleared,
                     // so the validity check below fails with the noClasses reason.
                     starOfficeClassPath = null; // default val
                     break;
                  }

                  String[] paths = new String[folders.length];
                  for (int i = 0; i < folders.length; i++)
                  {
                     paths[i] = folders[i].getAbsolutePath();
                  }

                  starOfficeClassPath = paths;

                  starOfficeExecutable = starOfficeProgramPath;
                  break;

               }
            default:
               // Outside Mac OS X the application must be a regular file, and it serves as both
               // program path and application path.
               if (app.isFile())
               {
                  starOfficeProgramPath = app.getPath();
                  starOfficeApplicationPath = starOfficeProgramPath;
               }
               else
               {
                  resetData();
                  break;
               }

               folders = findClassPath(app);
               // nothing found, reset the program paths
               if (folders == null || folders.length == 0)
               {
                  starOfficeClassPath = null; // default val
                  break;
               }

               String[] paths = new String[folders.length];
               for (int i = 0; i < folders.length; i++)
               {
                  paths[i] = folders[i].getAbsolutePath();
               }

               starOfficeClassPath = paths;

               starOfficeExecutable = starOfficeProgramPath;
               break;
         }
      }
      else
      {
         resetData();
      }
      // Validity is always recomputed here, even after resetData. In that case the empty paths
      // yield false with the emptyAppPath reason.
      isValidInstallation = this.isValid(starOfficeClassPath, 
         starOfficeApplicationPath);
      if (WhiteboardDebug.STAROFFICE.show())
      {
         Debug.message(this, "initializePaths", 
            "prog path: " + starOfficeProgramPath 
            + "\n    app path: " + starOfficeApplicationPath 
            + "\n    class path: " + starOfficeClassPath + 
            (isValidInstallation ? " Valid" : " *** NOT VALID *** "+ invalidReason));
      }
      return starOfficeProgramPath;
   }


   /**
    * Find the executable file from an application path.
    *
    * @param appPath The path of the application.
    * @return The executable path or 0 length string.
    */
   private static String findProgramPath(String appPath)
   {
      File app = new File(appPath);
      String starOfficeProgramPath = "";

      // Mac tries four executable names in order. It returns the last candidate even if none is a
      // file, as long as the class path is found.
      if (app != null && app.exists())
      {
         // this handles Mac OS X on which soffice is used by default
         switch (Platform.getOS())
         {
            case 202: // Mac OS X
               {
                  File efile = new File(app, "Contents/MacOS/soffice");
                  if (!efile.isFile())
                  {
                     efile = new File(app, "Contents/MacOS/program/soffice");
                  }

                  if (!efile.isFile())
                  {
                     efile = new File(app, "Contents/MacOS/soffice.bin");
                  }

                  if (!efile.isFile())
                  {
                     efile = new File(app, "Contents/MacOS/program/soffice.bin");
                  }

                  File[] folders = findClassPath(app);
                  // nothing found, reset the program paths
                  if (folders == null || folders.length == 0)
                  {
                     starOfficeProgramPath = "";
                  }
                  else
                  {
                     starOfficeProgramPath = efile.getPath();
                  }
                  break;

               }
            default:
               // this is for Unix and Windows
               if (app.isFile())
               {
                  File[] folders = findClassPath(app);
                  // nothing found, reset the program paths
                  if (folders == null || folders.length == 0)
                  {
                     starOfficeProgramPath = "";
                  }
                  else
                  {
                     starOfficeProgramPath = app.getPath();
                  }
               }
         }
      }
      return starOfficeProgramPath;
   }


   /**
    * Static method to fetch the StarSuite application by the registered file
    * suffixes within the system. The order is based upon the string array
    * STAR_OFFICE_EXTENSIONS.
    * @return The File instance of the application whose suffixes match the file
    * extensions in {@link #STAR_OFFICE_EXTENSIONS STAR_OFFICE_EXTENSIONS}. This
    * may be the temporary path.
    */
   public static File getAppByExtensions()
   {
      File execFile;

      // The first extension in STAR_OFFICE_EXTENSIONS with an existing registered application
      // wins, so the array order decides which application is chosen. Null means no extension
      // matched.
      for (int i = 0; i < STAR_OFFICE_EXTENSIONS.length; i++)
      {
         execFile = Platform.findAppByExtension(STAR_OFFICE_EXTENSIONS[i]);
         if ((execFile != null) && execFile.exists())
         {
            if (WhiteboardDebug.STAROFFICE.show())
            {
               Debug.message((starOfficeInformationClass == null) ?
                  starOfficeInformationClass =
                  classForName("com.dormelio.groupware.whiteboard.module.StarOfficeInformation")
                  : starOfficeInformationClass, 
                  "getAppByExtensions", STAR_OFFICE_EXTENSIONS[i] + " => " + execFile);
            }
            return execFile;
         }
      }
      return null;
   }


   /**
    * Some loaders imply x11 on MacOSX. This is a way to indicate that we may
    * need to launch X first in that case. This is a getter for that value.
    *
    * @return Whether we need to perform an x11 launch or not.
    */
   public boolean needsX11()
   {
      return needX11;
   }


   /**
    * Gets the executable to launch the StarSuite product.
    *
    * @return The StarSuite executable.
    */
   public String getStarOfficeExecutable()
   {
      return starOfficeExecutable;
   }


   /**
    * This method stops the StarOffice loader and discards it.
    */
   public void disposeLoader()
   {
      // The loader is stopped before its reference is dropped, so no loader is left running
      // without a holder.
      if (loader != null)
      {
         loader.stopStarOffice();
      }
      loader = null;
   }


   /**
    * Retrieve the Loader instance.
    *
    * @return The loader instance or null if it is not available.
    */
   public StarOfficeLoaderInterface getLoader()
   {
      return loader;
   }


   /**
    * Allow creation of a Loader instance from an application created via a
    * classpath found by this class.
    *
    * @param i18n The internationalization support instance.
    * @param host The host to attach to.
    * @param port The listening port for the service.
    * @return The newly created loader instance.
    */
   public StarOfficeLoaderInterface createLoader(I18n i18n, String host, String port)
   {
      StarOfficeClassLoader classLoader = null;

      // The previous loader is stopped here. If creation below fails, null is returned and no
      // loader remains.
      if (loader != null)
      {
         loader.stopStarOffice();
      }

      if (classLoader == null)
      {
         // A fresh class loader over the current class path is built on every call, so
         // initializePaths must have set that path first.
         classLoader =
            StarOfficeClassLoader.StarOfficeClassLoaderFactory(this.getClass().getClassLoader());
         classLoader.setClassPath(getStarOfficeClassPath());
      }

      try
      {
         // load the loader class through the installation's class loader
         Class loaderClass = classLoader.loadClass("StarOfficeLoader", true);
         loader = (StarOfficeLoaderInterface)loaderClass.newInstance();
         loader.initialize(host, port, getStarOfficeProgramPath(), i18n);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         loader = null;
      }

      return loader;
   }


   /**
    * Get the status of the OOO application.
    *
    * @return Whether OOO is running or not.
    */
   public boolean isRunning()
   {
      return running;
   }


   /**
    * A method used to change the status of the StarOffice application.
    *
    * @param running whether the application is running
    */
   public void setRunning(boolean running)
   {
      this.running = running;
   }


   /**
    * Creates a valid class path from the File array.
    *
    * @param files The files to transform.
    * @return The class path.
    */
   public static String concatenatePaths(File[] files)
   {
      String[] paths = new String[files.length];
      for (int i = 0; i < files.length; i++)
      {
         paths[i] = files[i].getAbsolutePath();
      }
      return concatenatePaths(paths);
   }


   /**
    * Creates a valid class path from a string array
    *
    * @param paths the elements to transform into a single class path
    * @return String the resulting concatenated paths
    */
   public static String concatenatePaths(String[] paths)
   {
      // Joins with File.pathSeparator, for example {"/a", "/b"} gives "/a:/b" outside Windows. An
      // empty array gives "". A leading "" element adds no separator, so {"", "/b"} gives "/b".
      StringBuffer b = new StringBuffer();
      for(int i = 0; i < paths.length; i++)
      {
         if (b.length() != 0)
            b.append(File.pathSeparator);
         b.append(paths[i]);
      }
      return b.toString();
   }


   /**
    * Loads a class by name.
    *
    * @param className the full name of the class
    * @return Class the class instance loaded
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         // The checked exception is turned into an Error, so the debug calls can use this inside a
         // conditional expression without a try block.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
