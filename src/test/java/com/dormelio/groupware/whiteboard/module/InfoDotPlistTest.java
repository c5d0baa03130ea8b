package com.dormelio.groupware.whiteboard.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * InfoDotPlist reads an application bundle's Contents/Info.plist without fetching its DTD.
 */
class InfoDotPlistTest
{
   @Test
   @Timeout(value = 30, unit = TimeUnit.SECONDS)
   void readsBundleInfoAndDocumentTypes(@TempDir Path dir)
      throws IOException
   {
      Path app = dir.resolve("Office.app");
      Files.createDirectories(app.resolve("Contents"));
      Files.writeString(app.resolve("Contents/Info.plist"),
         "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
         + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\""
         + " \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
         + "<plist version=\"1.0\"><dict>\n"
         + " <key>CFBundleName</key><string>Office</string>\n"
         + " <key>CFBundleExecutable</key><string> soffice </string>\n"
         + " <key>LSRequiresCarbon</key><true/>\n"
         + " <key>CFBundleDocumentTypes</key><array>\n"
         + "  <dict><key>CFBundleTypeName</key><string>OpenDocument Presentation</string>\n"
         + "   <key>CFBundleTypeExtensions</key><array><string>odp</string></array>\n"
         + "   <key>CFBundleTypeMIMETypes</key><array><string>application/odp</string></array></dict>\n"
         + "  <dict><key>CFBundleTypeName</key><string>Text Document</string>\n"
         + "   <key>CFBundleTypeExtensions</key><array><string>odt</string></array>\n"
         + "   <key>CFBundleTypeMIMETypes</key><array><string>application/odt</string></array></dict>\n"
         + "  <dict><key>CFBundleTypeName</key><string>Impress Presentation</string>\n"
         + "   <key>CFBundleTypeExtensions</key><array><string>sxi</string><string>sti</string></array>\n"
         + "   <key>CFBundleTypeMIMETypes</key><array><string>application/sxi</string>"
         + "<string>application/sti</string></array></dict>\n"
         + " </array>\n"
         + "</dict></plist>\n");

      InfoDotPlist info = new InfoDotPlist(app.toString(), false);

      assertEquals("Office", info.getBundleName());
      assertEquals("soffice", info.getExecutable());
      assertNull(info.getIdentifier());
      assertEquals("true", info.requiresCarbon());
      assertArrayEquals(new String[][] {
            { "odp", "application/odp" }, { "sxi", "application/sxi" }, { "sti", "application/sti" } },
         info.getDocumentTypes(".*Presentation"));

      // The same file named directly, and a bundle without one.
      assertEquals("Office",
         new InfoDotPlist(app.resolve("Contents/Info.plist").toString(), true).getBundleName());
      assertThrows(IOException.class, () -> new InfoDotPlist(dir.toString(), false));
   }
}
