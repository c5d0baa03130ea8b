package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CThread;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdom.JDOMException;

/**
 * This dialog box is displayed when reading in then parsing the whiteboard data
 * file.  The reading and conversion are done on a background thread, while
 * this dialog shows the progress of each stage.
 */
public class WBDLoadDialog
   extends CDialog
   implements ProgressUpdate
{
   private final I18n i18n = new I18n(this);

   private WhiteboardContext context = null;
   private File fileToLoad = null;
   private int modalReturn = 64;
   private Point origin = null;
   private WhiteboardDataFile jdom = null;
   private JProgressBar progress = null;
   private WhiteboardModel modelRead = null;
   private int delta = 0;

   JPanel panel = new JPanel();
   GridBagLayout progressLayout = new GridBagLayout();
   JLabel fileName = new JLabel();
   JLabel readLabel = new JLabel();
   JProgressBar readProgress = new JProgressBar();
   JLabel convertLabel = new JLabel();
   JProgressBar conversionProgress = new JProgressBar();

   String progressName;
   int nameWidth = 0;

   Thread jdomLoader = null;

   /**
    * The public constructor for the dialog.
    *
    * @param context The context for the whiteboard
    * @param frame The parent frame
    * @param title The title of the dialog
    * @param fileToLoad The file to be loaded
    * @param modal A boolean indicating whether or not this dialog should be
    * modal
    */
   public WBDLoadDialog(WhiteboardContext context, Frame frame,
         String title, File fileToLoad, boolean modal)
   {
      super(frame, title, modal);

      // The frame must be showing, because its on-screen position is read here.
      this.origin = frame.getLocationOnScreen();

      this.context = context;
      this.fileToLoad = fileToLoad;

      try
      {
         jbInit();
         pack();
      }
      catch(Exception e)
      {
         Debug.exception(this, "constructor", e, true);
      }
   }

   /**
    * This method handles the initialization of the progress indicators
    * associated with the dialog box.
    */
   void jbInit()
      throws Exception
   {
      panel.setLayout(progressLayout);

      fileName.setText(fileToLoad.getName());
      readLabel.setText(i18n.getString("WBDDialog.fileReading"));
      convertLabel.setText(i18n.getString("WBDDialog.dataConversion"));

      readProgress.setMinimumSize(new Dimension(300, 16));
      readProgress.setPreferredSize(new Dimension(300, 16));

      conversionProgress.setMinimumSize(new Dimension(300, 16));
      conversionProgress.setPreferredSize(new Dimension(300, 16));

      getContentPane().add(panel);

      panel.add(fileName,
         new GridBagConstraint(0, 0, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(2, 2, 2, 2), 0, 0));

      panel.add(readLabel,
         new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(2, 2, 2, 2), 0, 0));

      panel.add(readProgress,
         new GridBagConstraint(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(2, 2, 2, 2), 0, 0));

      panel.add(convertLabel,
         new GridBagConstraint(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(5, 2, 2, 2), 0, 0));

      panel.add(conversionProgress,
         new GridBagConstraint(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(2, 2, 2, 2), 0, 0));

      readProgress.setStringPainted(true);
      conversionProgress.setStringPainted(true);

      addWindowListener(new WindowAdapter()
         {
            public void windowOpened(WindowEvent e)
            {
               // A visible load starts once the dialog shows, so the loader can hide it when done.
               if (jdomLoader != null)
               {
                  jdomLoader.start();
               }
            }

            public void windowClosing(WindowEvent e)
            {
               // Closing the window records a cancel as the dialog's result.
               modalReturn = JOptionPane.CANCEL_OPTION;
            }
         });

   }

   /**
    * This method handles the cleanup of the dialog (post-reading the
    * whiteboard data file) and sets the JDOM and the whiteboards markup data
    * model to null.
    */
   public void dispose()
   {
      // Releases the document and the model so they can be reclaimed once the dialog is gone.
      jdom = null;
      modelRead = null;
      super.dispose();
   }

   /**
    * This method prepares the background thread that reads a whiteboard data
    * file and positions the dialog over the application frame.
    *
    * @param visible A boolean indicating whether or not the dialog should be
    * visibible during the read
    */
   public void processFile(boolean visible)
   {
      /**
       * Reads and converts the file in the background, warning first when
       * memory may be short, and notifies the user of the nature of any
       * failure.
       */
      Runnable loader = new Runnable()
         {
            public void run()
            {
               Runtime rt = Runtime.getRuntime();
               // Headroom the heap can still use: free space now plus what it may still grow by
               // before reaching its maximum.
               long avail = rt.freeMemory() + rt.maxMemory() - rt.totalMemory();
               // Warns when headroom is under three times the file size, e.g. a 10 MB file needs
               // 30 MB available.
               if (avail < 3 * fileToLoad.length())
               {
                  String title =
                     i18n.getString("WBDDialog.memoryWarningTitle");

                  String msg =
                     i18n.getString("WBDDialog.memoryWarningMsg",
                        fileToLoad.getName());

                  int which = ModalDialog.showConfirmDialog(
                     context.getBean(), msg, title,  JOptionPane.YES_NO_OPTION);

                  if (which != JOptionPane.YES_OPTION)
                  {
                     // If the user declines or closes the question, the dialog closes without loading, so getModel()
                     // returns null.
                     setVisible(false);
                     return;
                  }

                  System.gc();
               }

               // Routes the ProgressUpdate calls to the read bar during the read stage.
               progress = readProgress;

               try
               {
                  BufferedInputStream in = new BufferedInputStream(
                     new ProgressInputStream(readProgress,
                        new FileInputStream(fileToLoad)));
                  jdom.readDataStream(in);
               }
               catch(Throwable e)
               {
                  // On failure no model is kept, and the dialog is hidden before the error message
                  // so the message is not left behind it.
                  jdom = null;
                  setVisible(false);
                  System.gc();

                  if (e instanceof JDOMException)
                  {
                     Debug.message(this, "run", Debug.getStackTrace(e));
                  }
                  
                  StringBuffer details = new StringBuffer();
                  details.append(e.toString());
                  // Adds every nested cause, one per line, so the message shows the root failure.
                  for(Throwable cause = e.getCause(); cause != null;
                        cause = cause.getCause())
                  {
                     details.append(new StringBuffer(
                        "\n").append(cause.toString()).toString());
                  }

                  String title =
                     i18n.getString("WBDDialog.errorReadingWBD");

                  String msg =
                     i18n.getString("WBDDialog.errorReadingWBDMsg",
                        fileToLoad.getName(),
                        details);

                  ModalDialog.showMessageDialog(context.getBean(), msg,
                     title, JOptionPane.ERROR_MESSAGE);
                  return;
               }

               // Holds back a tenth of the instance count for the end of conversion, e.g. 1000
               // instances give a maximum of 1100, with the last 100 added once the model is
               // built.
               int reserve = jdom.getMaxInstances() / 10;

               // Switches the bar before setMaximum so that the maximum and step apply to the
               // conversion bar, not the read bar.
               progress = conversionProgress;
               setMaximum(jdom.getMaxInstances() + reserve);

               try
               {
                  modelRead = jdom.processJDOM(jdom, context, WBDLoadDialog.this);
                  // Drops the parsed document as soon as the model exists so its memory can be
                  // reclaimed.
                  jdom = null;

                  if (progress != null)
                  {
                     setValue(getValue() + reserve);
                  }

               }
               catch(Throwable e)
               {
                  jdom = null;

                  if (e instanceof JDOMException)
                  {
                     Debug.message(this, "run", Debug.getStackTrace(e));
                  }

                  StringBuffer details = new StringBuffer();
                  details.append(e.toString());
                  for(Throwable cause = e.getCause(); cause != null;
                        cause = cause.getCause())
                  {
                     details.append(new StringBuffer(
                        "\n").append(cause.toString()).toString());
                  }

                  String title =
                     i18n.getString("WBDDialog.errorConvertingWBD");

                  String msg =
                     i18n.getString("WBDDialog.errorConvertingWBDMsg",
                        fileToLoad.getName(),
                        details);

                  setVisible(false);
                  System.gc();
                  ModalDialog.showMessageDialog(context.getBean(),
                     msg, title, JOptionPane.ERROR_MESSAGE);
                  return;
               }

               setVisible(false);
            }
         };

      // The document holder must exist before the loader runs, because the loader reads into it.
      jdom = new WhiteboardDataFile(context);

      jdomLoader = new CThread(loader, "Whiteboard Loader");
      // A daemon thread, so an unfinished load does not keep the application running.
      jdomLoader.setDaemon(true);
      jdomLoader.setPriority(Thread.NORM_PRIORITY);

      Dimension paneSize = getSize();
      Frame appFrame = context.getBean().getAppFrame();
      Point screenLocation = appFrame.getLocation();
      Dimension screenSize = appFrame.getSize();

      // Centres the dialog over the application frame using the packed size.
      setLocation(
         screenLocation.x + (screenSize.width - paneSize.width) / 2,
         screenLocation.y + (screenSize.height - paneSize.height) / 2);

      if (visible)
      {
         setVisible(visible);   // This operation blocks on a modal dialog
      }
      else
      {
         // When hidden, the load runs in the background and the call returns at once.
         jdomLoader.start();
      }
   }

   /**
    * This method returns the whiteboards data model after a valid whiteboard
    * has been loaded.
    */
   public WhiteboardModel getModel()
   {
      return modelRead;
   }

   /**
    * This method sets the maximum value of the current progress bar.
    */
   public void setMaximum(final int value)
   {
      // Sets the step for throttling setValue to one percent of the maximum, e.g. 5000 gives 50.
      // Maximums under 100 give 0, so every change is posted.
      delta = value / 100;

      if (progress != null)
      {
         // Progress callbacks arrive on the loader thread, so the bar is updated on the Swing
         // event thread.
         Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
                progress.setMaximum(value);
            }
         });
      }
   }

   /**
    * This method increments the maximum value of the current progress bar.
    */
   public void incrementMaximum(final int increment)
   {
         Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
               progress.setMaximum(progress.getMaximum() + increment);
            }
         });
   }

   /**
    * This method retrieves the current value of the progress bar
    */
   public int getValue()
   {
      return (progress != null) ? progress.getValue() : 0;
   }

   /**
    * This method sets the new value of the progress bar
    */
   public void setValue(final int value)
   {
      if (progress != null)
      {
         // Skips updates that are less than one step ahead of the bar, unless the value has
         // reached the maximum, so the final value is always shown.
         if (value - delta < progress.getValue() && value < progress.getMaximum())
         {
            return;
         }

         Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
               progress.setValue(value);
            }
         });
      }
   }

   /**
    * This method sets the new value of the progress bar from a whiteboard
    * element's instance count.
    */
   public void setValue(WBElement element)
   {
      setValue(element.getInstanceCount());
   }

   /**
    * This method sets the name of the filename field.
    */
   public void setFilename(final String name)
   {
      progressName = name;
      Debug.swingInvokeLater(new Runnable() {
         public void run()
         {
         	// Reads the field when the task runs, so after several quick calls the latest name is
         	// shown.
         	fileName.setText(progressName);
         }
      });
   }
}
