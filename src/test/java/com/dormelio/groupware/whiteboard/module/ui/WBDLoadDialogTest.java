package com.dormelio.groupware.whiteboard.module.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The load dialog reads a whiteboard file while it shows, converts it into a model and closes.
 */
class WBDLoadDialogTest
{
   @Test
   @Timeout(value = 60, unit = TimeUnit.SECONDS)
   void loadsWhiteboardFileWhileShowingProgress(@TempDir Path dir)
      throws Exception
   {
      File wbd = dir.resolve("lesson.wbd").toFile();
      Files.writeString(wbd.toPath(),
         "<?xml version=\"1.0\"?>\n"
         + "<whiteboard>\n"
         + "  <screen name=\"One\"><text>Hello</text><line x1=\"0\" y1=\"0\" x2=\"5\" y2=\"5\"/></screen>\n"
         + "  <screen name=\"Two\"><text>World</text></screen>\n"
         + "</whiteboard>\n");

      final ApplicationBean bean = new ApplicationBean() { };
      final JFrame[] frame = new JFrame[1];
      SwingUtilities.invokeAndWait(new Runnable()
         {
            public void run()
            {
               frame[0] = new JFrame("Whiteboard");
               frame[0].getContentPane().add(bean);
               frame[0].setBounds(50, 50, 400, 300);
               frame[0].setVisible(true);
            }
         });

      try
      {
         WBDLoadDialog dialog = new WBDLoadDialog(new WhiteboardContext(bean), frame[0],
            "Loading", wbd, true);

         // Blocks while the modal dialog shows; the load closes it.
         dialog.processFile(true);
         SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

         assertFalse(dialog.isVisible());
         assertNotNull(dialog.getModel());
         assertEquals((int)wbd.length(), dialog.readProgress.getValue());
         assertEquals(dialog.readProgress.getMaximum(), dialog.readProgress.getValue());
         // The conversion bar runs over the six elements of the file.
         assertEquals(6, dialog.conversionProgress.getMaximum());
         dialog.dispose();
      }
      finally
      {
         frame[0].dispose();
      }
   }
}
