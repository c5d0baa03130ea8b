package com.dormelio.groupware.whiteboard.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * StarOfficeInformation finds the Java libraries of an office installation from its program and
 * checks that all of them are there.
 */
class StarOfficeInformationTest
{
   private static File touch(Path dir, String name)
      throws IOException
   {
      Files.createDirectories(dir);
      return Files.createFile(dir.resolve(name)).toFile().getCanonicalFile();
   }

   @Test
   @Timeout(value = 30, unit = TimeUnit.SECONDS)
   void findsAndChecksOfficeInstallation(@TempDir Path dir)
      throws IOException
   {
      StarOfficeInformation info = StarOfficeInformation.instance();

      // Libraries beside the program.
      File soffice = touch(dir.resolve("office/program"), "soffice");
      Path classes = dir.resolve("office/program/classes");
      for (int i = 0; i < StarOfficeInformation.JARS.length; i++)
      {
         touch(classes, StarOfficeInformation.JARS[i]);
      }

      info.setStarOfficeApplicationPath(soffice.getPath());
      assertTrue(info.isValid(), StarOfficeInformation.getInvalidReason());
      assertEquals(soffice.getPath(), info.getStarOfficeExecutable());
      assertArrayEquals(new String[] { classes.toFile().getCanonicalPath() },
         info.getStarOfficeClassPath());

      // A library gone: the check fails and names the program whose libraries are incomplete.
      Files.delete(classes.resolve("juh.jar"));
      assertFalse(info.validateApp());
      assertTrue(StarOfficeInformation.getInvalidReason().contains(soffice.getPath()),
         StarOfficeInformation.getInvalidReason());

      // Libraries split over the basis and URE folders.
      File soffice3 = touch(dir.resolve("office3/program"), "soffice");
      Path ure = dir.resolve("office3/basis-link/ure-link/share/java");
      touch(ure, "jurt.jar");
      touch(ure, "ridl.jar");
      touch(ure, "juh.jar");
      touch(dir.resolve("office3/basis-link/program/classes"), "unoil.jar");

      info.setStarOfficeApplicationPath(soffice3.getPath());
      assertTrue(info.isValid(), StarOfficeInformation.getInvalidReason());
      assertEquals(2, info.getStarOfficeClassPath().length);

      // No application at all.
      info.setStarOfficeApplicationPath(dir.resolve("none").toString());
      assertFalse(info.isValid());
   }
}
