package com.dormelio.gui.imageLoading;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * A package or directory of related images, optionally described with a
 * properties file.
 */
public class PaletteEntry implements Cloneable
{

  /**
   * The class lookup goes through a cached static field, and classForName turns a missing class
   * into an error, so this static initializer never has to handle a checked exception.
   */
  private static I18n i18n = new I18n(
      PaletteEntry.paletteEntryClass == null
          ? (PaletteEntry.paletteEntryClass =
              classForName("com.dormelio.gui.imageLoading.PaletteEntry"))
          : PaletteEntry.paletteEntryClass);


  /**
   * Property key for a string of the form of a comma-separated list showing
   * the order in which the children should be added to the GroupPanel.  Unknown
   * entries will be ignored.
   */
  public static final String PALETTE_ORDER_KEY = "paletteOrder";

  /**
   * Property key for a string giving the human readable name for this element,
   * from the properties file.
   */
  public static final String PALETTE_TITLE_KEY = "paletteTitle";

  /** The human readable title of this package. */
  private String packageTitle = null;

  /** The package name this package was created from. */
  private String packageName = null;

  /** The properties from this package's properties file. */
  private Properties properties = null;

  /** The Edit button is not enabled if this is false. */
  private boolean editable = false;

  /** Whether this entry is shown. */
  private boolean visible = true;

  /** A map of the ImageData values, keyed by ImageData.getSuffixedFileName(). */
  private HashMap imageMap = new HashMap();

  /** A list of the ImageData file names, by position. */
  private LinkedList fileList = new LinkedList();

  /** The number of bytes of this object in memory.  */
  private long memoryUsed = 0;

  /** The GroupPanel that will contain the image buttons. */
  private JComponent hostPane;


  /**
   * Creates the PaletteEntry, and applies the palette order in the properties
   * file, if any.
   * @param packageName the fully qualified package name
   * @param properties  the properties, or null if there is no properties file
   * @param hostPane    the GroupPanel that will contain the image buttons
   */
  public PaletteEntry(String packageName, Properties properties,
      JComponent hostPane)
  {
    this.packageName = packageName;
    this.properties = properties;

    // Get the portion of the package after the last period
    int cutIndex = packageName.lastIndexOf('.') + 1;

    // Get the package title from the properties file, if possible, else
    // from the package name.
    packageTitle = getTitle(properties, packageName.substring(cutIndex));

    // Create the fileList in the proper order, if possible
    if (properties != null)
    {
      // Tokens are not trimmed, so "a.gif, b.gif" stores " b.gif" with a leading space. An empty
      // or missing order adds nothing. Names with no matching image stay in the list but are
      // skipped by ImageIterator.
      String order = properties.getProperty(PALETTE_ORDER_KEY, "");
      StringTokenizer tokens = new StringTokenizer(order, ",");
      while (tokens.hasMoreTokens())
        fileList.add(tokens.nextToken());
    }

  } // PaletteEntry()


  /**
   * Looks for a PALETTE_TITLE_KEY property in properties, and if it exists,
   * returns it.
   * @param  properties   a property list, or null
   * @param  defaultTitle the text to return if properties is null or there is
   *                      no PALETTE_TITLE_KEY property
   * @return a human readable title for this GroupBox
   */
  public static String getTitle(Properties properties, String defaultTitle)
  {
    // A null property list, or one with no title key, gives defaultTitle.
    return (properties == null ? defaultTitle : properties.getProperty(
        PALETTE_TITLE_KEY, defaultTitle));
    
  }

  /**
   * Adds the given ImageData to this package.
   * @param data the ImageData to add
   * @param hostComponent a component to act as the parent of the
   *                      image-too-large warning dialog, if needed
   * @return an AddResult object that indicates whether this operation 
   *                      was successful, and whether the entire PaletteBuilder
   *                      should be halted.
   */
  public AddResult addImage(ImageData data, Component hostComponent)
  {
    boolean added = false;
    boolean stop = false;


    // Too large image?  (and did we get passed a host component?)
    if (data.getImageBytes() != null &&
        (memoryUsed + data.getImageBytes().length) >
        1048576L &&
        hostComponent != null)
    {
      // Either answer leaves the image out. Only Cancel also sets stop, which halts the whole
      // build.
      if (ModalDialog.showConfirmDialog(hostComponent,
          i18n.getString("PaletteEntry.addImageExceeds",
          data.getPathname(), new Long(data.getImageBytes().length),
          new Long(1048576L)), 
          i18n.getString("PaletteEntry.addImageExceedsTitle"), 
          JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION)
      {
        stop = true;
      }
      
      return new AddResult(added, stop);
    }

    // Get the properties file string label for this image, which is the
    // filename in the properties file.
    String name = data.getSuffixedFileName();
    // The lookup order is the suffixed file name key, then the bare name key, then the bare name
    // itself. If the lookup throws, the error is logged and the current translatedName is kept.
    String translatedName = name;
    try
    {
      if (properties != null)
        translatedName = properties.getProperty(name, "");

      // If we didn't get a translation, use the filename without
      // the extension.

      if (translatedName.equals(""))
        translatedName = properties.getProperty(data.getName(), data.getName());
    }
    catch (Exception e)
    {
      Debug.error(i18n.getString("PaletteEntry.cannotTranslate", name,
          packageName));
    }

    // Have we seen this file before?  If so, signal NOT to continue.
    if (imageMap.containsKey(data.getSuffixedFileName()))
      return new AddResult(added, true);

    // save the translatedName as the tooltip string.
    data.setToolTipString(translatedName);

    // Add it, and order it as well.
    imageMap.put(data.getSuffixedFileName(), data);
    // The name may already be in the list from paletteOrder, and then it keeps that position.
    // Otherwise it goes at the end.
    if (!fileList.contains(data.getSuffixedFileName()))
      fileList.add(data.getSuffixedFileName());

    // Only image bytes are counted, and images without bytes add nothing.
    if (data.getImageBytes() != null)
      memoryUsed += data.getImageBytes().length;

    added = true;
    return new AddResult(added, stop);

  } // addImage(ImageData)


  /**
   * Moves the ImageData at the given filename forward one in the sequence of
   * files.
   * @param filename move this filename one place ahead
   */
  public void incrementFilePosition(String filename)
  {
    // indexOf and remove both act on the first occurrence. For [a,b,c], moving a gives [b,a,c]. An
    // unknown name (-1) or the last one is left alone. The list also holds names with no image, so
    // a move can pass over an entry that never shows.
    int index = fileList.indexOf(filename);

    // If it's not at the end, move it forward.
    if (index >= 0 && index < fileList.size() - 1)
    {
      fileList.remove(filename);
      fileList.add(index + 1, filename);

    }

  } // incrementFilePosition(String)


  /**
   * Moves the ImageData at the given filename back one in the sequence of
   * files.
   * @param filename move this filename one place back
   */
  public void decrementFilePosition(String filename)
  {
    // An unknown name (-1) or the first one is left alone. For [a,b,c], moving c gives [a,c,b].
    int index = fileList.indexOf(filename);

    // If it's not at the start, move it back.
    if (index > 0 && index < fileList.size())
    {
      fileList.remove(filename);
      fileList.add(index - 1, filename);

    }

  } // decrementFilePosition(String)


  /**
   * Returns the human readable title of this package.
   * @return the human readable title of this package
   */
  public String getPackageTitle()
  {
    return packageTitle;

  } // getPackageTitle()


  /**
   * Returns the package name this package was created from.
   * @return the package name this package was created from
   */
  public String getPackageName()
  {
    return packageName;

  } // getPackageName()


  /**
   * Returns The number of bytes of this object in memory.
   * @return The number of bytes of this object in memory
   */
  public long getMemoryUsed()
  {
    return memoryUsed;

  } // getMemoryUsed()


  /**
   * Returns an iterator over the ImageData objects of this package, in
   * file list order.
   * @return a set of ImageData objects in proper order
   */
  public Iterator imageDataIterator()
  {
    return new PaletteEntry.ImageIterator();

  } // imageDataIterator()


  /**
   * Returns true if this PaletteEntry contains no ImageData objects.
   * @return true if this PaletteEntry contains no ImageData objects
   */
  public boolean isEmpty()
  {
    return imageMap.isEmpty();

  } // isEmpty()


  /**
   * Returns true if this PaletteEntry is visible (if its group is
   * visible, will actually show up in the GroupPanel).
   * @return true if this PaletteEntry is visible (if its group is
   *              visible, will actually show up in the GroupPanel)
   */
  public boolean isVisible()
  {
    return visible;

  } // isVisible()


  /**
   * Sets the visibility state of this PaletteEntry.
   * @param visible the new visibility state
   */
  public void setVisible(boolean visible)
  {
    this.visible = visible;

  } // setVisible(boolean)


  /**
   * Returns true if this PaletteEntry is editable (the edit button is turned
   * on).
   * @return true if this PaletteEntry is editable (the edit button is turned
   *                 on)
   */
  public boolean isEditable()
  {
    return editable;

  } // isEditable()


  /**
   * Sets the editability state of this PaletteEntry.
   * @param editable the new editability state
   */
  public void setEditable(boolean editable)
  {
    this.editable = editable;

  } // setEditable(boolean)


  /**
   * Returns a human-readable string representation.
   * @return a human-readable string representation
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("PaletteEntry: packageTitle: ");
    buf.append(packageTitle);
    buf.append(", packageName: ");
    buf.append(packageName);
    buf.append(" visible=" + visible + ",");
    buf.append("editable=" + editable);
    Iterator iter = imageMap.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry entry = (Map.Entry)iter.next();
      buf.append("\n    key: ");
      buf.append(entry.getKey());
      buf.append(", ");
      buf.append(entry.getValue());
      if (iter.hasNext())
        buf.append(", ");
    }
    return buf.toString();

  } // toString()


  /**
   * Iterates over the images in the order of the file list, skipping
   * file names that have no image.
   */
  class ImageIterator implements Iterator
  {
    private Iterator realIterator = null;
    private String realKey = null;
    private String iteratorKey = null;


    /**
     * The iterator walks fileList directly, so changing the list other than through remove()
     * during iteration breaks it.
     */
    public ImageIterator()
    {
      realIterator = fileList.listIterator();

    } // Constructor.


    /**
     * Returns the next element in the iteration.
     * @return the next element in the iteration
     */
    public Object next()
    {
      Object result = null;
      // hasNext() reads ahead into realKey, and this consumes that cached key. Calling hasNext()
      // more than once between next() calls does not skip anything.
      if (hasNext())
      {
        result = imageMap.get(realKey);
        iteratorKey = realKey;
        realKey = null;
      }
      else
      {
        // This is only reached when the underlying iterator is used up, so its next() throws
        // NoSuchElementException.
        iteratorKey = (String)realIterator.next();
        result = iteratorKey;
      }
      return result;

    } // next()


    /**
     * Returns true if the iteration has more elements. (In other words,
     * returns true if next would return an element rather than throwing
     * an exception.)
     * @return true if the iterator has more elements
     */
    public boolean hasNext()
    {
      // A key fetched by an earlier call is still waiting to be returned.
      if (realKey != null)
        return true;

      do
      {
        if (!realIterator.hasNext())
          break;
        realKey = (String)realIterator.next();
        if (imageMap.containsKey(realKey))
          return true;
      }
      while (true);
      realKey = null;
      return false;

    } // hasNext()


    /** Removes from the underlying collection the last element returned  by  the
     * iterator  (optional  operation).  This method can be called only once per
     * call to next.  The behavior of an iterator is unspecified  if   the  List
     * on which it is operating is structurally modified while the iteration  is
     * in  progress  in  any way other than by calling this method.
     */
    public void remove()
    {
      // hasNext() may have read ahead past the returned key (to a cached key or to the end), so
      // step back to the returned key, remove it, and step forward again.
      ListIterator listIterator = (ListIterator)realIterator;
      int steps = 0;
      while (!iteratorKey.equals(listIterator.previous()))
        steps++;
      listIterator.remove();
      for (int i = 0; i < steps; i++)
        listIterator.next();
      imageMap.remove(iteratorKey);

    } // remove()

  } // class ImageIterator


  /**
   * Clone this PaletteEntry.
   * @return The cloned PaletteEntry.
   */
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone copies the flags, the counters and the hostPane reference. The collections are
    // replaced below so the two entries do not share them.
    PaletteEntry newPaletteEntry = (PaletteEntry)super.clone();

    // Clone our structures.
    newPaletteEntry.properties = (properties == null ? null : new Properties());
    newPaletteEntry.imageMap = new HashMap();
    newPaletteEntry.fileList = new LinkedList();
    newPaletteEntry.memoryUsed = 0;

    if (properties != null)
    {
      for (Enumeration enumeration = properties.keys(); enumeration
          .hasMoreElements();)
      {
        String key = (String)enumeration.nextElement();
        // Values are copied through getProperty, so only string keys with string values carry
        // over.
        newPaletteEntry.properties.put(key, properties.getProperty(key));
      }
    }

    boolean loopControl = true;
    for (Iterator iter = imageDataIterator();
        loopControl && iter.hasNext();)
    {
      ImageData imageData = (ImageData)iter.next();
      // Passing a null host means the size check never prompts. A duplicate name ends the copy
      // early.
      AddResult addResult =
          newPaletteEntry.addImage((ImageData)imageData.clone(), null);
      loopControl = !addResult.isStop();
    }

    newPaletteEntry.fileList.clear();
    for (Iterator iter = fileList.iterator(); iter.hasNext();)
      newPaletteEntry.fileList.add(iter.next());

    newPaletteEntry.packageTitle = this.packageTitle;
    newPaletteEntry.packageName = this.packageName;
    return newPaletteEntry;

  } // clone()


  static Class paletteEntryClass;
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

} // class PaletteEntry
