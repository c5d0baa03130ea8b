package com.dormelio.gui.imageLoading;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A FileFilter for use in the PaletteEditDialog.  Will accept files that
 * are directories or whose filenames end in jar or zip (case insensitive).
 */
public class PaletteFileFilter extends FileFilter
{

  private I18n i18n = new I18n(this);


  public PaletteFileFilter()
  {
    super();

  } // Constructor.


  /** Determine whether a file is accepted by this filter.
   * @param file The file to test for validity
   * @return true if the file should be shown, false otherwise.
   */
  public boolean accept(File file)
  {
    // Directories, JAR and ZIP files are OK.  Everybody else isn't.
    if (Platform.isTraversableDirectory(file))
      return true;

    // We'll accept a file if it is non-null, if it exists, and if
    // the filename ends with .jar or .zip
    if (file != null && file.isFile())
    {
      // The name is lowercased so that ".JAR" and ".Zip" match as well.
      String pathname = file.getName().toLowerCase();
      if (pathname.endsWith(".jar") || pathname.endsWith(".zip"))
        return true;
    }

    // Null, missing or non-file entries, and files with any other extension, are rejected.
    return false;

  } // accept(File)


  /** Returns the human readable description of this filter. */
  public String getDescription()
  {
    return i18n.getString("PaletteEditDialog.filterDescription");

  } // getDescription()

} // class PaletteFileFilter
