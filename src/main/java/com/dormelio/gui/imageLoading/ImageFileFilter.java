package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.MimeUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

//============ Class ImageFileFilter ============


/**
 * As a filter we map a number of file extensions to MIME types to make the
 * file choices available consistent across platforms.  Several extensions
 * map to one MIME type so the image converter won't be confused.
 * <UL>
 * <LI><B>apf</B>: APF, we leave this one alone.
 * <LI><B>bmp</B>: straight Windows BMP format
 * <LI><B>cur</B>: Windows cursor files included because certain OS's allow
 * these to be loaded; far easier just to process them that it is to figure out
 * if we should on a per-platform basis.
 * <LI><B>ico</B>: Windows icon files
 * <LI><B>gif</B>: GIF 
 * <LI><B>jpg/jpeg</B>: both map to image/jpeg. A caution: the code that
 * handles translation by extension naively prepends a name and period to the
 * string it is given.
 * <LI><B>pcx</B>: straight PCX
 * <LI><B>pct/pict</B>: PICT files, accepted only where PICT import is
 * supported.
 * <LI><B>png</B>: PNG
 * <LI><B>psd</B>: note that the Photoshop image/psd type is also used by other
 * programs, so this is not always accurate.
 * <LI><B>tga</B>: Targa image format
 * <LI><B>tif/tiff</B>: both map to image/tiff.
 * </UL>
 *
 * @see ImagePreview
 */
public class ImageFileFilter
    extends FileFilter
    implements PropertyChangeListener
{
    private static final I18n i18n =
        new I18n(ImageFileFilter.imageFileFilterClass == null ?
                 (ImageFileFilter.imageFileFilterClass =
                  classForName(
                      "com.dormelio.gui.imageLoading.ImageFileFilter"))
                 : ImageFileFilter.imageFileFilterClass);

    /**
     * Supported MIME conversions, parallel to the extensions below.
     */
    private static final String mimeTypes[] = {
        "image/apf",
        "image/bmp",
        "image/cur",	// because of Windows cursor files
        "image/gif",
        "image/ico",    // because of Windows icon files (like cursor files)
        "image/jpeg",
        "image/jpeg",
        "image/pcx",
        "image/pict",
        "image/pict",
        "image/png",
        "image/psd",
        "image/targa",
        "image/tiff",
        "image/tiff",
        "image/x-pict",
        "image/x-pict",
    };

    /**
     * This array is parallel to mimeTypes by index, so entries must be added or removed in both at
     * the same position. Lookups return the first match: image/jpeg gives "jpg" and image/tiff
     * gives "tif", while "pct" and "pict" map to image/pict, so the image/x-pict entries are
     * reached only through MIME-type lookups.
     */
    private static final String extensions[] = {
        "apf",
        "bmp",
        "cur",	// to get it to be a cursor file
        "gif",
        "ico",  // to get an icon type file
        "jpg",
        "jpeg",
        "pcx",
        "pict",
        "pct",
        "png",
        "psd",
        "tga",
        "tif",
        "tiff",
        "pct",
        "pict",
    };

    private String description = null;
    private ImagePreview preview = null;
    private JPanel orderingPanel = null;
    private JPanel previewPanel = new JPanel( new GridBagLayout() );
    private TitledBorder border = null;
    private JRadioButton selectedOrder = new JRadioButton();
    private JRadioButton alphaOrder = new JRadioButton();
    private JRadioButton numericOrder = new JRadioButton();
    private ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * Starts empty rather than null; it also serves as the target array in getFiles().
     */
    private File[] files = new File[0];
    /**
     * The selection seen at the last chooser event, used to work out what was added or removed.
     */
    private HashSet oldFileSet = new HashSet();
    /**
     * Files in the order they were first selected; this order backs the "selected order" option.
     */
    private LinkedList fileList = new LinkedList();
    private JComponent accessory = null;
    private boolean multiMode = false;
    static Class imageFileFilterClass;

    /**
     * Default c'tor for the ImageFileFilter sets the name of the file search
     * filter in the chooser and builds the panel for ordering multiple
     * selected files.
     */
    public ImageFileFilter( )
    {
        super();
        this.multiMode = true;
        this.description = i18n.getString("ImageFileFilter.description");
        this.border = new TitledBorder(
            i18n.getString("ImageFileFilter.orderingTitle"));

        this.selectedOrder.setText( 
            this.i18n.getString("ImageFileFilter.selectedOrder"));
        this.alphaOrder.setText( 
            this.i18n.getString("ImageFileFilter.alphaOrder"));
        this.numericOrder.setText( 
            this.i18n.getString("ImageFileFilter.numericOrder"));
        this.buttonGroup.add( this.selectedOrder );
        this.buttonGroup.add( this.alphaOrder );
        this.buttonGroup.add( this.numericOrder );

        this.orderingPanel = new JPanel( new GridBagLayout() );
        this.orderingPanel.setBorder( this.border );
        this.orderingPanel.add( this.selectedOrder,
                         new GridBagConstraint(0, 0, 1, 1,
                             1.0, 1.0,
                             GridBagConstraints.CENTER,
                             GridBagConstraints.BOTH,
                             new Insets( 5, 5, 5, 5 ), 0, 0 ));
        this.orderingPanel.add( this.alphaOrder,
                         new GridBagConstraint(0, 1, 1, 1,
                             1.0, 1.0,
                             GridBagConstraints.CENTER,
                             GridBagConstraints.BOTH,
                             new Insets( 5, 5, 5, 5 ), 0, 0 ));
        this.orderingPanel.add( this.numericOrder,
                         new GridBagConstraint(0, 2, 1, 1,
                             1.0, 1.0,
                             GridBagConstraints.CENTER,
                             GridBagConstraints.BOTH,
                             new Insets( 5, 5, 5, 5 ), 0, 0 ));
        // Selection order is the default ordering.
        this.buttonGroup.setSelected( this.selectedOrder.getModel(), true );
        this.previewPanel.add( this.orderingPanel,
                         new GridBagConstraint(0, 0, 1, 1,
                             1.0, 1.0,
                             GridBagConstraints.CENTER,
                             GridBagConstraints.BOTH,
                             new Insets( 0, 0, 0, 0 ), 0, 0 ));
        // Hidden until more than one file is selected; propertyChange() toggles it.
        this.orderingPanel.setVisible( false );
    }


    /**
     * Determine which files are acceptable for this filter.
     */
    public boolean accept( File f )
    {
        try {
            if (f == null) {
                return false;
            }
            // Directories pass before the MIME check so the user can still navigate into them.
            if (Platform.isTraversableDirectory( f )) {
                return true;
            }
            if (!MimeUtils.isValidFile(f)) {
                return false;
            }
            // Valid non-PICT files are accepted; PICT files only where the importer supports them.
            if (!PICTImporter.isPICT(f)) {
                return true;
            }
            // Treat PICT files as special case
            return PICTImporter.isSupported();
        }
        catch (Exception ex) {
            // An interrupted lookup is rejected without logging; any other exception is logged and
            // the file rejected.
            if (! (ex instanceof InterruptedException)) {
                Debug.exception( this, "accept", ex, false );
            }
            return false;
        }
    }


    /**
     * Returns a <code>String</code> that describes the file filtered by this
     * filter.
     */
    public String getDescription()
    {
        return this.description;
    }


    /**
     * Clean up things, release the preview and the accessory.
     */
    public void dispose()
    {
        // The accessory exists only after addChoosableFileFilter(); without it there is no preview
        // to dispose.
        if (this.accessory != null) {
            this.preview.dispose();
            this.preview = null;
            this.accessory = null;
        }
    }


    /**
     * Intiialize as needed to provide a new preview and filter for the intended
     * chooser.
     * @param chooser the intended chooser for this filter - we add ourselves as
     * the acceptor of files for the chooser.
     *
     * @param width maximum width for the preview panel
     * @param height maximum height for the preview panel
     */
    public void addChoosableFileFilter(
        JFileChooser chooser,
        int width,
        int height)
    {
        chooser.addChoosableFileFilter(this);
        // With the general listener added below, a fileFilterChanged event reaches
        // propertyChange() twice; for that property the handler only repaints.
        chooser.addPropertyChangeListener( "fileFilterChanged", this );
        // The preview is built once per filter; later calls for another chooser register listeners
        // but install no accessory on it.
        if (this.accessory == null) {
            this.preview = new ImagePreview( chooser, width, height );
            this.previewPanel.add( this.preview,
                                   new GridBagConstraint(0, 0, 1, 1,
                                       1.0, 1.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets( 0, 0, 0, 0 ), 0, 0 ));
            this.preview.setVisible( true );
            this.accessory = this.previewPanel;
            chooser.setAccessory( this.accessory );
        }
        chooser.addPropertyChangeListener(this);
    }


    /**
     * This filter updates the selected file list on the following property
     * change events.
     * <B>fileViewChanged</B> - new file view
     * <B>ChoosableFileFilterChangedProperty</B> - new known file types
     * <B>directoryChanged</B> - new directory
     * <B>SelectedFileChangedProperty</B> - new selected file
     * <B>SelectedFilesChangedProperty</B> - new selected files
     */
    public void propertyChange( PropertyChangeEvent e )
    {
        JFileChooser chooser = null;
        // Events from other sources are ignored entirely, with no repaint.
        if (e.getSource() instanceof JFileChooser) {
            chooser = (JFileChooser) e.getSource();
            String prop = e.getPropertyName();
            if (prop.equals( "fileViewChanged" )
                ||  prop.equals( "ChoosableFileFilterChangedProperty" )
                ||  prop.equals( "directoryChanged" )
                ||  prop.equals( "SelectedFileChangedProperty" )
                ||  prop.equals( "SelectedFilesChangedProperty" ))
            {
                this.files = chooser.getSelectedFiles();

                // Update fileList with new files as necessary; let's try this
                // with sets since I wouldn't expect the selected files list to
                // be very large.
                HashSet current = new HashSet( files.length );
                // The difference is taken against the last selection so files still selected keep
                // their place in fileList and only new ones are appended. Files added in one event
                // come out of a HashSet, so their relative order is unspecified.
                for (int i = 0; i < files.length; i++) {
                    current.add( files[i] );
                }
                // We want to add the difference
                HashSet added = (HashSet)current.clone();
                HashSet removed = (HashSet)oldFileSet.clone();
                added.removeAll( this.oldFileSet );
                removed.removeAll( current );
                Iterator iter = removed.iterator();
                while (iter.hasNext()) {
                    File file = (File)iter.next();
                    this.fileList.remove( file );
                }
                iter = added.iterator();
                while (iter.hasNext()) {
                    File file = (File)iter.next();
                    this.fileList.add( file );
                }
                this.oldFileSet = current;

                if (this.preview != null) {
                    // The single-file preview and the ordering panel swap: none or one file shows
                    // the preview, two or more show the ordering choices.
                    this.preview.setVisible( this.files.length <= 1 );
                }
                this.orderingPanel.setVisible( this.files.length > 1 );
            }
            {
                // This block runs for every chooser event, including properties not listed above.
                this.previewPanel.repaint();
                return;
            }
        }
    }


    // *********************************************** MIME TYPE QUERIES ******


    /**
     * Convert a file's MIME type to the extension that we actually support,
     * e.g. image/gif is gif, while image/jpeg could be jpeg or jpg; the first
     * matching extension is returned.
     *
     * @param f File to check
     *
     * @return String the equivalent extension that I support; returns empty
     * string if it isn't one that we can handle.
     */
    public static String getEquivalentExtension(File f)
    {
        // A null or unknown type matches nothing and gives the empty string.
        String type = Platform.getMimeType(f);
        for (int ix = 0; ix < mimeTypes.length; ix++) {
            if (mimeTypes[ix].equals(type)) {
                return extensions[ix];
            }
        }
        return "";
    }


    /**
     * Convert a filename to a MIME type if it is one we support, judged by
     * its extension.
     *
     * @param filename to convert
     *
     * @return String MIME compliant type
     */
    public static String getMimeType(String filename)
    {
        // The "a." prefix gives the string a name part, so a bare extension such as "gif" is
        // handled like "a.gif". Matching ignores case, so "JPG" and "jpg" both give image/jpeg.
        String localSuffix = Utils.getExtensionString("a." + filename);
        for (int ix = 0; ix < extensions.length; ix++) {
            if (extensions[ix].equalsIgnoreCase( localSuffix )) {
                return mimeTypes[ix];
            }
        }
        // Returned for any unsupported extension, so callers compare against the listed types
        // rather than test for null.
        return "application/x-octet-stream";
    }


    /**
     * Determine if the file is acceptable for this filter by checking
     * whether its MIME type is one we support.
     * @param f File to check
     * @return boolean indicating whether the file is acceptabe
     */
    public static boolean isValidFile(File f)
    {
        String type = null;

        // Any failure to determine the type counts as not valid.
        try {
            type = Platform.getMimeType(f);
            return isValidMimeType(type);
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Where we can make the distinction, determine whether we a type of
     * file that we can handle
     * @param type String
     * @return boolean <code>true</code> if this is one we can handle
     */
    public static boolean isValidMimeType(String type)
    {
        // Exact, case-sensitive match; a null type matches nothing.
        for (int ix = 0; ix < mimeTypes.length; ix++) {
            if (mimeTypes[ix].equals(type)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Determine whether we will accept the type as determined by the
     * extension of the filename
     * @param filename
     * @return boolean <code>true</code> if this is one we can handle
     */
    public static boolean isValidExtension(String filename)
    {
        String localSuffix = Utils.getExtensionString("a." + filename);
        for (int ix = 0; ix < extensions.length; ix++) {
            if (extensions[ix].equalsIgnoreCase( localSuffix )) {
                return true;
            }
        }
        return false;
    }


    /**
     * Get the selected or ordered files selected in the chooser.  A problem we
     * have here is that not every file that was requested to load will always
     * be passed.  We do say without the multiple selection, much less
     * Shift-click like multiple selection.  On the Mac, and I suspect Windows
     * too, you can click and a file is still selected.  MetaClick gives you
     * multiple selection that allows you to deactivate a file.
     * <P>
     * One trick is that the chooser will return the selected files when we have
     * clicked on the preferences button e.g. calls the
     * PropertyChangeListener.propertyChange
     * <P>Selected order keeps the files in the order they were selected;
     * otherwise they are sorted alphabetically or alphanumerically.
     *
     * @return array of files
     */
    public File[] getFiles()
    {
        Comparator comparator = null;

        // Sorting a copy leaves fileList in selection order for later events and a later switch
        // back to "selected order".
        LinkedList newFileList = (LinkedList)this.fileList.clone();
        if (! selectedOrder.isSelected()) {
            if( alphaOrder.isSelected() ) {
                comparator = new AlphaFileComparator();
            }

            // The button group allows only one button selected, so at most one comparator is
            // chosen.
            if( numericOrder.isSelected() ) {
                comparator = new AlphaNumericFileComparator();
            }

            if( comparator != null ) {
                Collections.sort( newFileList, comparator );
            }
        }
        // toArray fills this.files when it has room, setting the slot after the last file to null
        // if it is longer, and otherwise allocates a new array; the caller receives the field
        // itself.
        this.files = (File[])newFileList.toArray( this.files );
        return this.files;
    }


    // =============== INNER CLASS (we should migrate this to Utils) ===========


    /**
     * A comparator that will do as it advertises, which is to compare file
     * objects alphabetically (ignoring case) by name, so <B>index1.html</B>
     * would come before <B>index7.html</B>, but after <B>aindex1.html</B>.
     */
    class AlphaFileComparator
        implements Comparator
    {
            public int compare( Object o1, Object o2)
            {
            // Lower-casing makes "Index1.html" and "index1.html" compare equal.
            String file1 = ((File)o1).getName().toLowerCase();
            String file2 = ((File)o2).getName().toLowerCase();

            return file1.compareTo( file2 );
        }


        /**
         * Calling equals on this comparator always throws; Collections.sort does not call it.
         */
        public boolean equals( Object obj )
        {
                throw new RuntimeException(
                    "attempt to use equals in AlphaFileComparator");
        }
    }


    // =============== INNER CLASS ===========


    /**
     * A comparator that will do as it advertises, which is to compare two file
     * names and find the cases where there are numeric types that look alike
     * but are different size.
     */
    class AlphaNumericFileComparator
        implements Comparator
    {

        public int compare( Object o1, Object o2)
        {
            int comparison = 0;
            int file1Int = 0;
            int file2Int = 0;
            boolean file1Digits = false;
            boolean file2Digits = false;
            StringBuffer file1Part = new StringBuffer();
            StringBuffer file2Part = new StringBuffer();
            int file1Index = 0;
            int file2Index = 0;

            String file1 = ((File)o1).getName().toLowerCase();
            String file2 = ((File)o2).getName().toLowerCase();

            // Each round takes a run of letters and then one run of digits from each name. Once
            // either name is used up the rest is not compared, so "a1b" and "a1" compare equal.
            while (file1Index < file1.length() && file2Index < file2.length()) {

                //
                // grovel through each of the file names to sort through numeric
                // items
                //
                while (file1Index < file1.length()) {
                    if (Character.isDigit( file1.charAt(file1Index))) {
                        file1Digits = true;
                        // Leading zeros add nothing, so "img007" and "img7" compare equal here.
                        // Runs longer than nine digits can exceed int range and wrap, so those do
                        // not order by value.
                        file1Int = 10 * file1Int +
                            Character.digit (file1.charAt(file1Index), 10);
                        file1Index++;
                    } else {
                        // The first non-digit after a digit run ends this name's part of the
                        // round.
                        if (file1Digits) {
                            break;
                        } else {
                            file1Part.append( file1.charAt(file1Index));
                            file1Index++;
                        }
                    }
                }
                while (file2Index < file2.length()) {
                    if (Character.isDigit( file2.charAt(file2Index))) {
                        file2Digits = true;
                        file2Int = 10 * file2Int +
                            Character.digit (file2.charAt(file2Index), 10);
                        file2Index++;
                    } else {
                        if (file2Digits) {
                            break;
                        } else {
                            file2Part.append( file2.charAt(file2Index));
                            file2Index++;
                        }
                    }
                }

                //
                // A difference in alphabetical characters causes big problems
                // in doing a more involved comparison
                //  (load29.html vs. load125.html goes the wrong direction,
                //  while load125.html vs. mload29.html goes the right way with
                //  the string compare but not a more integrated compare.  We
                //  go with the string compare at the first point at which the
                //  alphabetical part does match.  If the strings match
                //  then we do the integer comparision as long as both values
                // are there
                //
                comparison = file1Part.toString().compareTo( file2Part.toString() );
                // The letter buffers are not cleared between rounds; a round is reached only if
                // earlier buffers were equal, so this comparison is decided by the newest letters.
                // A name that runs out first, as "load" against "loader", compares lower.
                if (comparison != 0) {
                    return comparison;
                } else if (file1Digits == true && file2Digits == false) {
                    // The comparision is not reverse here
                    return 1;
                } else if (file2Digits == true && file1Digits == false) {
                    // The comparision is not reverse here
                    return -1;
                } else if ( file1Int != file2Int ) {
                    // Equal letters with numbers compare by value: "load29.html" against
                    // "load125.html" gives 29 - 125 = -96, so load29 comes first.
                    return file1Int - file2Int;
                }
                // Otherwise keep going
                file1Int = 0;
                file2Int = 0;
                file1Digits = false;
                file2Digits = false;
            }
            return 0;
        }


        /**
         * Like AlphaFileComparator, equals always throws.
         */
        public boolean equals( Object obj )
        {
                throw new RuntimeException(
                    "attempt to use equals in AlphaNumericFileComparator");
        }
    }


    /**
     * A missing class surfaces as an Error, so the static i18n setup fails when the class is first
     * loaded.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}       // ==================== ImageFileFilter ===========================
