package com.dormelio.gui.imageLoading;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.MimeUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Loads a Macintosh PICT image from a file and returns a suitable AWT Image
 * object.  A QTJava dependency is used to accomplish the work.
 *
 * @see com.dormelio.util.MimeUtils
 */
public class PICTImporter
{
  // Private constants
  // -----------------------------------------------------------------------
  /** The official mime type for PICT. */
  private static final String PICT_MIME_TYPE = "image/pict";
  /**
   * An alternative mime type for PICT. Not as widely used as the official mime
   * type but retained for compatibility.
   */
  private static final String XPICT_MIME_TYPE = "image/x-pict";
  /** The native mac platform needed for PICT (platform id 2). */
  private static final boolean IS_MAC = Platform.getPlatform() == 2;

  // Methods
  // -----------------------------------------------------------------------

  /**
   * Obtains a value that indicates whether this facility is supported on the
   * local host at the current time.
   *
   * @return <code>true</code> if an AWT compatible Image object can be
   * returned by this facility, <code>false</code> if not.
   */
  public static boolean isSupported()
  {
    // The platform check is made once, when the class loads. Off the Mac this returns false
    // without touching QT4JHelper.
    if (IS_MAC) { // only on the mac!
      // Throwable is caught so that errors, not only exceptions, raised while obtaining or
      // checking the helper are logged and reported as unsupported.
      try {
        QT4JHelper importer = QT4JHelper.getInstance();
        if (importer == null) {
          return false;
        }
        return importer.checkVersion();
      } catch (Throwable t) { // trap all errors
        Debug.exception(PICTImporter.class, "isSupported", t, true);
        return false;
      }
    }
    // Anything else cannot handle PICT
    return false;
  }

  /**
   * Determines if the given mime type is PICT. Note, this DOES NOT check the
   * file itself, that must be the payload of the input mime type.
   *
   * @param mimeType the input mime type to check. This can be optionally
   *                 adorned with format arguments per RFC 2045.
   * @return <code>true</code> if the given mime type is PICT, <code>false</code>
   * if the given mime type is NULL or not a case insensative match to the known
   * mime types for PICT.
   */
  public static boolean isPICT(String mimeType)
  {
    if (mimeType == null) {
      return false;
    }
    // Parameters after the type are dropped by getRawType before comparing. Both names are matched
    // ignoring case, so "IMAGE/X-PICT" is accepted.
    String type = MimeUtils.getRawType(mimeType);
    if (type.equalsIgnoreCase(PICT_MIME_TYPE)) {
      return true;
    }
    if (type.equalsIgnoreCase(XPICT_MIME_TYPE)) {
      return true;
    }
    return false;
  }

  /**
   * Determines if the given File has the mime type of PICT. Note, this DOES NOT
   * check the file contents. It uses the platform mime type lookup.
   *
   * @param f the input filename to check.
   * @return <code>true</code> if the given filename is apparently a PICT file.
   */
  public static boolean isPICT(File f)
  {
    // Only the platform's mime lookup for the file is used; the file contents are never read.
    return isPICT(Platform.getMimeType(f));
  }

  /**
   * Loads a PICT file as an AWT Image. Thin wrapper around
   * {@link #convertPICT(byte[])} that obtains the bytes from the given File.
   *
   * @param file the PICT image file to load. This cannot be null.
   * @return the requested Image object, or <code>null</code> if the file cannot
   * be loaded or decoded into an Image.
   * @throws IOException if a file access error occurs.
   */
  public static Image loadPICT(File file)
          throws IOException
  {
    // An IOException from reading propagates. A null result means the conversion failed or is
    // unsupported on this host.
    byte[] data = readFileData(file);
    return convertPICT(data);
  }

  /**
   * Loads a PICT file as an AWT Image. Thin wrapper around
   * {@link #convertPICT(byte[],Dimension)} that obtains the bytes from the
   * given File.
   *
   * @param file the PICT image file to load. This cannot be null.
   * @param size a Dimension object describing the maximum size of the offscreen
   *             rendering.
   * @return the requested Image object, or <code>null</code> if the file cannot
   * be loaded or decoded into an Image.
   * @throws IOException if a file access error occurs.
   */
  public static Image loadPICT(File file, Dimension size)
          throws IOException
  {
    byte[] data = readFileData(file);
    return convertPICT(data, size);
  }

  /**
   * Converts the byte array read out of a file into an Image object.
   *
   * @param data the PICT data raw byte array.
   * @return an Image object rendered for the default display medium (e.g. the
   * screen size and resolution if rendered to the screen), or
   * <code>null</code> if the data is null, unsupported or cannot be converted.
   */
  public static Image convertPICT(byte[] data)
  {
    Image result = null;
    // Support is rechecked on every call. Any Throwable from the helper is swallowed, so null
    // covers null data, an unsupported host and a failed conversion alike.
    if ((data != null) && isSupported()) {
      QT4JHelper importer = QT4JHelper.getInstance();
      if (importer != null) {
        try {
          // Convert using the importer
          result = importer.convertToImage(data);
        } catch (Throwable x) {
          // Ignore all errors
        }
      }
    }
    return result;
  }

  /**
   * Converts the byte array read out of a file into an Image object.
   *
   * @param data the PICT data raw byte array. If null, <code>null</code> is
   *             returned.
   * @param size a Dimension object describing the maximum size of the offscreen
   *             rendering.
   * @return an Image object rendered to fit within the given bounds, or
   * <code>null</code> if the data is null, unsupported or cannot be converted.
   */
  public static Image convertPICT(byte[] data, Dimension size)
  {
    Image result = null;
    // The size is handed to the helper unchanged. The same null rules as convertPICT(byte[])
    // apply.
    if ((data != null) && isSupported()) {
      QT4JHelper importer = QT4JHelper.getInstance();
      if (importer != null) {
        try {
          result = importer.convertToImage(data, size);
        } catch (Throwable x) {
          // Ignore all errors
        }
      }
    }
    return result;
  }

  /**
   * Prepends the 512 byte zero padded header required by QTJava to the given
   * PICT data. The data is always padded, so it must not already contain the
   * header.
   *
   * @param data an array of bytes of PICT data without the file header.
   *             If null, <code>null</code> is returned.
   * @return an array of bytes that starts with the 512 byte zero header.
   */
  public static byte[] padHeader(byte[] data)
  {
    if (data == null) {
      return null;
    }

    // Example: 1000 bytes of PICT data give a 1512-byte array with the data starting at offset
    // 512. Calling this on data that already has the header adds a second one.
    byte[] result = new byte[data.length + 512];
    Arrays.fill(result, 0, 512, (byte) 0);
    System.arraycopy(data, 0, result, 512, data.length);

    return result;
  }

  private static byte[] readFileData(File f)
          throws IOException
  {
    byte[] pictData = null;

    InputStream istrm = null;
    ByteArrayOutputStream ostrm = null;

    try {
      byte[] buf = new byte[4096];
      istrm = new BufferedInputStream(new FileInputStream(f));
      // The file length only sizes the initial buffer. The output grows if the file turns out
      // longer than reported.
      ostrm = new ByteArrayOutputStream((int) f.length());

      while (true) {
        int nRead = 0;
        try {
          nRead = istrm.read(buf, 0, buf.length);
          // A negative count marks the end of the file and is the only way out of this loop.
          if (nRead < 0) {
            break;
          }
          if (nRead > 0) {
            ostrm.write(buf, 0, nRead);
          }
        } catch (EOFException eofx) {
          // EOFException is OK
        }
      }

      ostrm.flush();
      pictData = ostrm.toByteArray();

    } finally {
      // Close errors are ignored so that an exception from reading is not replaced by one from
      // closing. Only the file stream needs closing, since the byte-array stream holds no system
      // resource.
      if (istrm != null) {
        try {
          istrm.close();
        } catch (Throwable x) {
          // Ignore close errors
        }
      }
    }

    return pictData;
  }

  /**
   * Main routine that takes a list of PICT image file names on the commandline
   * and attempts to show them in AWT windows.
   *
   * @param args the array of file names.
   */
  public static void main(String[] args)
  {
    // Test entry point. Each argument is rendered twice, once at the default size and once bounded
    // to 1024 by 768, and each result is shown in its own window.
    if (!isSupported()) {
      System.err.println("Not supported.");
      return;
    }

    System.err.println("Testing: " + QT4JHelper.getInstance());

    byte[] pictData;

    for (int ix = 0; ix < args.length; ix++) {

      pictData = null;

      try {

        final File f = new File(args[ix]);
        if (!f.isFile()) {
          System.err.println("Not a file: " + args[ix]);
          continue;
        }

        pictData = readFileData(f);

        // Declared final so the anonymous window classes below can capture them.
        final Image img;
        final Image imgBig;
        if (pictData != null) {
          img = PICTImporter.convertPICT(pictData);
          imgBig = PICTImporter.convertPICT(pictData, new Dimension(1024, 768));
        } else {
          img = null;
          imgBig = null;
        }

        if (img != null) {
          System.err.println(f + " " + img.getWidth(null) + "x" + img.getHeight(null));
          Debug.swingInvokeLater(
                  new Runnable()
                  {
                    public void run()
                    {
                      JPanel imgPanel = new JPanel()
                      {
                        @Override
                        public Dimension getPreferredSize()
                        {
                          return new Dimension(img.getWidth(null), img.getHeight(null));
                        }

                        @Override
                        protected void paintComponent(Graphics g)
                        {
                          super.paintComponent(g);
                          g.drawImage(img, 0, 0, null);
                        }
                      };

                      JFrame frm = new JFrame(f.getName());
                      frm.setContentPane(imgPanel);
                      frm.pack();
                      frm.show();
                    }
                  });
        }

        if (imgBig != null) {
          System.err.println(f + " " + imgBig.getWidth(null) + "x" + imgBig.getHeight(null));
          Debug.swingInvokeLater(
                  new Runnable()
                  {
                    public void run()
                    {
                      JPanel imgPanel = new JPanel()
                      {
                        @Override
                        public Dimension getPreferredSize()
                        {
                          return new Dimension(imgBig.getWidth(null), imgBig.getHeight(null));
                        }

                        @Override
                        protected void paintComponent(Graphics g)
                        {
                          super.paintComponent(g);
                          g.drawImage(imgBig, 0, 0, null);
                        }
                      };

                      JFrame frm = new JFrame(f.getName() + " BIG");
                      frm.setContentPane(imgPanel);
                      frm.pack();
                      frm.show();
                    }
                  });
        }

      } catch (Throwable x) {
        // A failure on one file is printed and the loop continues with the next argument.
        System.err.println("Error processing file " + args[ix]);
        x.printStackTrace();
      }

    }
  }
}
