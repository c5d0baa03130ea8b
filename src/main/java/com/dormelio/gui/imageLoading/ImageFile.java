package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import java.awt.Image;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class provides means to write image files of various formats
 * using helper classes.
 *
 * <B>Bugs/Notes</B>
 * <BR>
 * <OL>
 * <LI> The only supported data format is PNG.
 * </OL>
 */
public class ImageFile
{
	// ************** Fields ****************
    /**
     * Reference to Image object passed in the constructor
     */
    private Image image;
    private static String staticImageName = "ImageFile";
    /**
     * The counter is static and never reset, so setImageName() changes the prefix while numbering
     * continues across all callers.
     */
    private static int staticImageNumber = 1;

    /**
     * Constructor
     *
     */
    public ImageFile( Image image )
    {
        this.image = image;
    }

	/**
	 * Set root for all files created
	 */
	public static void setImageName( String name )
	{
		staticImageName = name;
	}

    /**
     * Writes the image of this object as a PNG file at a given location on
     * the local file system.
     *
     * @param name String base name of the file; empty for a generated name
     */
    public void writePNG( String name )
    {
		ImageFile.writePNG( name, image );
	}


    /**
     * Writes an image as a PNG file at a given location on the local
     * file system.
     *
     * @param name String base name of the file; empty for a generated name
     * @param image Image to write
     */
	public static void writePNG( String name, Image image )
	{
		String imageFile;

        if( name.equals( "" ) ) {
			// With the defaults the first generated name is "ImageFile.1.png", then
			// "ImageFile.2.png", and so on.
			imageFile = staticImageName + "." + staticImageNumber++ + ".png";
		}
		else {
			imageFile = name + ".png";
		}

		PngEncoder png = new PngEncoder( image, false, 0, 9 );
		try {
			// The name is relative to the working directory, and an existing file of that name is
			// truncated and overwritten.
			FileOutputStream fos = new FileOutputStream( imageFile );
			try {
				fos.write( png.pngEncode() );
			}
			finally {
				fos.close();
			}
		}
        catch (IOException ie) {
            // The Class object is looked up once and cached for Debug; after logging, the method
            // returns without the "Writing file" message.
            Debug.exception(imageFileClass == null
                ? (imageFileClass = classForName(
                    "com.dormelio.gui.imageLoading.ImageFile"))
                : imageFileClass, "writePNG", ie, true);
			return;
		}

		Debug.message( "Writing file: " + imageFile);
	}
    static Class imageFileClass;

	// ************* PRIVATE UTILS ***********


    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as an Error, not a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
