package com.dormelio.groupware.whiteboard.compatibility.module.presentations;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLClassLoader;
import java.net.URL;

/**
 * A class loader over the Java folders of a StarOffice installation: the
 * folders themselves and every JAR file in them.
 */
public class StarOfficeClassLoader
   extends URLClassLoader
{
   /**
    * Creates a loader with no class path yet.
    *
    * @param parent The parent class loader
    */
   private StarOfficeClassLoader(ClassLoader parent)
   {
      super(new URL[0], parent);
   }

   /**
    * Creates a loader with no class path yet.
    *
    * @param parent The parent class loader
    * @return The new loader
    */
   public static StarOfficeClassLoader StarOfficeClassLoaderFactory(ClassLoader parent)
   {
      return new StarOfficeClassLoader(parent);
   }

   /**
    * Adds the given folders and the JAR files in them to the class path.
    *
    * @param paths The folders, may be null
    */
   public void setClassPath(String[] paths)
   {
      if (paths == null)
      {
         return;
      }

      for (int i = 0; i < paths.length; i++)
      {
         File dir = new File(paths[i]);
         try
         {
            addURL(dir.toURI().toURL());
            File[] files = dir.listFiles();
            for (int j = 0; (files != null) && (j < files.length); j++)
            {
               if (files[j].isFile() && files[j].getName().endsWith(".jar"))
               {
                  addURL(files[j].toURI().toURL());
               }
            }
         }
         catch (MalformedURLException ex)
         {
            throw new IllegalArgumentException(ex.getMessage());
         }
      }
   }

   /**
    * Loads a class, searching the parent loader first.
    */
   public Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException
   {
      return super.loadClass(name, resolve);
   }
}
