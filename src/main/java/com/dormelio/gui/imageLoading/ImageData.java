package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.sun.jimi.core.Jimi;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.ImageIcon;

//============ Class ImageData ============


/**
 * Holds an image together with additional information that we find
 * useful.
 */
public class ImageData
    implements Cloneable
{
    private byte[] imageBytes = null;
    private String pathname = "";
    private String suffixedFileName = "";
    private String name = "";
    private String sourceFile = "";
    private String url = "";
    private String mimeType = "";
    private ImageIcon imageIcon = null;
    private Image image = null;
    private String toolTipString = null;
    private int width = 0;
    private int height = 0;
    private int animationIndex = 0;
    private long animationTime = 0;


    /**
     * Construct the ImageData object as necessary to act as it needs.  As a
     * javaBean, all member variables are not accessible unless set via a get
     * method.
     * @param imageBytes - as the name implies
     * @param pathname - intended pathname of image (for determining extensions)
     * @param sourceFile - file where the pathname was obtained
     * @param url - the URL created for the image
     * @param suppliedImage - optional image to load so we don't have convert
     * it ourselves again.
     */
    public ImageData(byte[] imageBytes,
                     String pathname,
                     String sourceFile,
                     String url,
                     Image suppliedImage)
    {
        this.imageBytes = imageBytes;
        this.pathname = pathname;
        this.sourceFile = sourceFile;
        this.url = url;
        int startName;

        // Only the platform separator is searched, so on Unix "/tmp/pic.gif" gives startName 5,
        // suffixedFileName "pic.gif" and name "pic"; with no separator the whole pathname is the
        // file name.
        startName = pathname.lastIndexOf( File.separatorChar );
        if (startName < 0) {
            startName = 0;
        }
        else {
            startName++;
        }
        this.suffixedFileName = pathname.substring( startName );
        // A file name without a period makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException, so the pathname must carry an extension. A null
        // pathname fails earlier, at lastIndexOf.
        this.name = this.suffixedFileName.substring( 0,
            this.suffixedFileName.lastIndexOf( "." ) );
        this.toolTipString = this.name;

        // The type comes from the extension alone; an unknown extension yields
        // "application/x-octet-stream", which takes the Jimi branch below.
        this.mimeType = ImageFileFilter.getMimeType( this.pathname );

        this.imageIcon = null;

        if (suppliedImage == null) {

            if (this.mimeType.equals( "image/gif" )) {
                // Use this way to load animated GIFs
                this.image = Toolkit.getDefaultToolkit().createImage( imageBytes );
            }
            else {
                this.image = Jimi.getImage( new ByteArrayInputStream( imageBytes ),
                    this.mimeType );
            }
            // On failure the object keeps its bytes and names but has no image, width and height
            // stay 0, and hasImage() reports false.
            if (!Utils.waitForImage( this.image )) {
                // Failed to load image
                Debug.message( this, "<init>",
                               "image failed to load: " + suffixedFileName );
                this.image = null;
                return;
            }
        }
        else {
            // A supplied image is not waited on, so its width and height read as -1 if AWT does
            // not know them yet.
            this.image = suppliedImage;
        }
        // The size is read once; later changes to the image are not reflected in
        // getWidth()/getHeight().
        this.width = this.image.getWidth( null );
        this.height = this.image.getHeight( null );
    }


    /**
     * Override finallize to aid in finalization of object.
     */
    protected void finalize() throws Throwable
    {
        // Resources are flushed before the superclass finalizer runs.
        flushImageData();
        super.finalize();
    }


    /**
     * Release any resources held by this or owned in this object.
     */
    public void flushImageData()
    {
        if (this.image != null) {
            this.image.flush();
            // Do not set image to null here because isImageIconSet()
            // won't work properly.  Ideally, image should be hidden with
            // public getImage() and hasImage() methods that properly determine
            // validity when image is flushed (need to implement image observer
            // methods to allow for that.
        }
        if (this.imageIcon != null) {
            // The icon may hold a scaled copy, which is separate from this.image, so it is flushed
            // on its own.
            Image iconImage = this.imageIcon.getImage();
            if( iconImage != null ) {
                iconImage.flush();
                // No point in nulling the icon field:  we won't know if this was
                // defaulted or not
            }
        }
    }


    /**
     * Simple accessor for bean
     * @return int - pixel width of image
     */
    public int getWidth()
    {
        return this.width;
    }


    /**
     * Simple accessor for bean
     * @return int - pixel height of image
     */
    public int getHeight()
    {
        return this.height;
    }


    /**
     * Simple accessor for bean
     * @return String - the URL created for the image (similar to
     * getPathname/getSourceFile but it works for compressed files too.
     */
    public String getURL()
    {
        return this.url;
    }


    /**
     * Simple accessor for bean
     * @return String - the pathname of the file loaded (if this is truly due to
     * loading from a directory, this is just the same as the full path to the
     * file.  If these are obtained from a remote compressed file like zip or
     * gzip, I will most likely not set the field.
     */
    public String getPathname()
    {
        return this.pathname;
    }


    /**
     * Simple accessor for bean
     * @return String - the file name of the file loaded.
     */
    public String getSuffixedFileName()
    {
        return this.suffixedFileName;
    }


    /**
     * Simple accessor for bean
     * @return String - the file name of the file loaded less extension.
     */
    public String getName()
    {
        return this.name;
    }


    /**
     * Simple accessor for bean
     * @return String - the source file name of the file loaded.  If these are
     * obtained from a local directory, this field is just the same as the
     * pathname field.  Otherwise, I suppose I could set it to a compressed
     * file pathname like abc.gz.  I'm not sure about whether or not it would
     * be handy to know the full compressed name.
     */
    public String getSourceFile()
    {
        return this.sourceFile;
    }


    /**
     * Simple accessor for bean
     * @return String - the MIME type of the image data.
     */
    public String getMimeType()
    {
        return this.mimeType;
    }


    /**
     * Simple accessor for bean
     * @return byte[] - the image data bytes.  This is created in the
     * constructor and not again here, so this array should not be modified
     * in any way by the caller.
     */
    public byte[] getImageBytes()
    {
        return this.imageBytes;
    }


    /**
     * Simple accessor for bean
     * @return String - the tool tip string for the image.
     */
    public String getToolTipString()
    {
        return this.toolTipString;
    }


    /**
     * Simple mutator
     * @param toolTipString String - the tool tip text to set
     */
    public void setToolTipString( String toolTipString )
    {
        this.toolTipString = toolTipString;
    }


    /**
     * Simple accessor that provides standard icon.  If one is not available,
     * null is returned.
     * @return ImageIcon - the icon with the image in it.
     *
     * @param width maximum width of the icon
     * @param height maximum height of the icon
     */
    public ImageIcon getImageIcon( int width, int height )
    {
        // Both are null only when loading failed in the constructor.
        if (this.image == null && this.imageIcon == null) {
            return null;
        }
        // The icon is built on the first call and cached, so later calls get that same icon
        // whatever bounds they pass.
        if (this.imageIcon == null) {
            // A ratio above 1 means the image exceeds that bound; e.g. a 400x100 image in a
            // 200x200 box gives 2.0 and 0.5.
            float scaleWidth = (float)this.image.getWidth( null ) / width;
            float scaleHeight = (float)this.image.getHeight( null ) / height;
            if (scaleWidth > 1 || scaleHeight > 1) {
                // The larger ratio names the limiting side; -1 lets getScaledInstance keep the
                // aspect ratio, so 400x100 becomes 200x50.
                if (scaleWidth > scaleHeight) {
                    this.imageIcon = new ImageIcon( this.image.getScaledInstance( width,
                        -1, Image.SCALE_SMOOTH ) );
                }
                else {
                    this.imageIcon = new ImageIcon( this.image.getScaledInstance( -1,
                        height, Image.SCALE_SMOOTH ) );
                }
            }
            else {
                // Images that already fit are used as is and never enlarged.
                this.imageIcon = new ImageIcon( this.image );
            }
        }
        return this.imageIcon;
    }


    /**
     * Predicate
     * @return boolean - whether the icon has been set or not.
     */
    public boolean isImageIconSet()
    {
        return (this.imageIcon != null);
    }


    /**
     * Simple accessor that provides standard image.  If one is not
     * available, null is returned.
     * @return Image - the image
     */
    public Image getImage()
    {
        return this.image;
    }


    /**
     * Predicate
     * @return boolean - whether the image has been set or not.
     */
    public boolean hasImage()
    {
        // True also when only an icon exists; flushing does not clear image, so a flushed object
        // still reports true.
        return ! (this.image == null && this.imageIcon == null);
    }


    /**
     * Clone the object, resetting the animation state of the copy.  The image
     * data itself is shared with the original.
     * @return Object - the clone.
     * @exception CloneNotSupportedException - as required; it would be a bug if
     * this is thrown.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        // super.clone() is shallow: the byte array, image and icon are shared, so flushImageData()
        // on either copy flushes the other's images too.
        ImageData newData = (ImageData)super.clone();
        newData.animationIndex = 0;
        newData.animationTime = 0;
        return newData;
    }


    /**
     * Simple string representation
     * @return String - a summary of the image information.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // -1 marks a null byte array, distinct from an empty one.
        buf.append(
            "ImageData: bytes: "
            + (this.imageBytes == null ? -1 : this.imageBytes.length)
            + ", size: "
            + this.width
            + "x"
            + this.height
            + ", path: "
            + this.pathname
            + ", name: "
            + this.name
            + ", source: "
            + this.sourceFile
            + ", mime: "
            + this.mimeType
            + ", toolTip: "
            + this.toolTipString
        );
        return buf.toString();
    }

} // ====================== ImageData ===========================
