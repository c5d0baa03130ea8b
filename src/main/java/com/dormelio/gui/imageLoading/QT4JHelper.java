/*
 * Turns PICT image bytes into AWT Images through QuickTime for Java. getInstance creates at most
 * one helper, on its first call, and returns null on a 64-bit VM or when creation throws. The
 * constructor opens a QuickTime session only long enough to read the version numbers that
 * checkVersion and toString use. Each conversion opens its own session and closes it in a finally
 * block, whether or not the conversion succeeds.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/**
 * Convert PICT image using QuickTime if installed
 */
class QT4JHelper {
    /**
     * Computed once when the class loads; when true, getInstance returns null without calling any
     * QuickTime code.
     */
    private static final boolean IS_64_BIT = Platform.is64BitAddressable();

    /**
     * Stays true after the first call even if no helper was made, so a skipped or failed creation
     * is never retried.
     */
    private static boolean initialized = false;
    private static QT4JHelper instance = null;

    private int version = 0;
    private int major = 0;
    private int minor = 0;

    /**
     * Return QuickTime helper or null
     *
     * @return helper or null
     */
    static synchronized QT4JHelper getInstance() {
        if (!initialized) {
            // The flag is set before the checks, so a later call after a 64-bit skip or a thrown
            // constructor returns the cached null.
            initialized = true;
            if (IS_64_BIT) {
                // The class reference for the Debug call is resolved lazily and cached in
                // qt4jHelperClass.
                Debug.message(
                        qt4jHelperClass == null ?
                                qt4jHelperClass = loadClass("com.dormelio.gui.imageLoading.QT4JHelper") :
                                qt4jHelperClass, "isSupported",
                        "PICT import not supported in 64-bit VM");
                return null;
            }
            // Throwable is caught, so errors raised while loading or linking QuickTime leave
            // instance null, as a QTException does.
            try {
                instance = new QT4JHelper();
            } catch (Throwable tw) {
                Debug.exception(
                        qt4jHelperClass == null ?
                                qt4jHelperClass = loadClass("com.dormelio.gui.imageLoading.QT4JHelper") :
                                qt4jHelperClass, "getInstance", tw,
                        true, "Failed to create QT4JHelper instance");
            }
        }
        return (instance);
    }

    /**
     * Constructor.
     *
     * @throws QTException QuickTime failure
     */
    private QT4JHelper() throws QTException {
        // The finally block closes the session even if reading a version number throws.
        QTSession.open();
        try {
            version = QTSession.getQTVersion();
            major = QTSession.getMajorVersion();
            minor = QTSession.getMinorVersion();
        } finally {
            QTSession.close();
        }
    }

    /**
     * Check for 6.2+ version of QuickTime
     *
     * @return true if QuickTime version is 6.2+
     */
    boolean checkVersion() {
        // 6.1 gives false, 6.2 gives true and 7.0 gives true, since any major version above 6
        // passes.
        return (((major > 6) || ((major == 6) && (minor >= 2))));
    }

    /**
     * Convert bytes to an Image
     *
     * @param bytes bytes for a PICT image
     * @return Image
     */
    Image convertToImage(byte[] bytes) throws QTException {
        QTSession.open();
        try {

            //  Create image importer
            QTHandle pictHandle = new QTHandle(bytes);
            // The importer is created for the PICT type code and then pointed at the wrapped
            // bytes.
            GraphicsImporter importer =
                    new GraphicsImporter(QTUtils.toOSType("PICT"));
            importer.setDataHandle(pictHandle);
            GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(importer);

            //  Create image producer
            QDRect bounds = importer.getNaturalBounds();
            // The image keeps the picture's natural, unscaled size.
            Dimension dim = new Dimension(bounds.getWidth(), bounds.getHeight());
            QTImageProducer producer = new QTImageProducer(drawer, dim);

            //  Create image via a tool kit
            Image image = Toolkit.getDefaultToolkit().createImage(producer);

            return (image);

        } finally {
            QTSession.close();
        }
    }

    /**
     * Convert bytes to an image no larger than _maxSize_
     *
     * @param data    bytes for a PICT image
     * @param maxSize maximum size or null
     * @return Image
     */
    Image convertToImage(byte data[], Dimension maxSize) throws QTException {
        // A null limit falls back to the natural-size conversion.
        if (maxSize == null) {
            return (convertToImage(data));
        }

        QTSession.open();
        try {

            //  Create image importer
            QTHandle pictHandle = new QTHandle(data);
            GraphicsImporter importer =
                    new GraphicsImporter(QTUtils.toOSType("PICT"));
            importer.setDataHandle(pictHandle);
            GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(importer);

            //  Compute resizing
            QDRect bounds = importer.getNaturalBounds();
            Dimension dim = new Dimension(bounds.getWidth(), bounds.getHeight());
            // Scaling is skipped when any size is zero or negative, which avoids dividing by zero;
            // the natural size is then used.
            if ((dim.width > 0) && (dim.height > 0) && (maxSize.width > 0) && (maxSize.height > 0)) {
                // The smaller ratio is used so the aspect ratio holds. 400x200 within 100x100
                // gives min(0.25, 0.5) = 0.25, so 100x50. Smaller pictures are enlarged: 50x25
                // gives a scale of 2, so 100x50.
                double scale =
                        Math.min(
                                (double) maxSize.width / (double) dim.width,
                                (double) maxSize.height / (double) dim.height);
                // Adding 0.5 before the int cast rounds the non-negative result to the nearest
                // pixel.
                dim.width = (int) ((double) dim.width * scale + 0.5);
                dim.height = (int) ((double) dim.height * scale + 0.5);
            }

            //  Create image producer
            QTImageProducer producer = new QTImageProducer(drawer, dim);

            //  Create image via a tool kit
            Image image = Toolkit.getDefaultToolkit().createImage(producer);

            return (image);

        } finally {
            QTSession.close();
        }
    }

    /**
     * Return string representation
     *
     * @return string representation
     */
    public String toString() {
        StringBuffer rval;

        rval = new StringBuffer();
        rval.append(super.toString());
        rval.append(" QT ");
        rval.append(major);
        rval.append(".");
        rval.append(minor);
        rval.append(" (");
        // The combined version number is shown raw in hexadecimal, after the decimal major.minor.
        rval.append(Integer.toHexString(version));
        rval.append(")");
        return (rval.toString());
    }


	// Cached class
	static Class qt4jHelperClass;

	// Load class
	static Class loadClass(String name)
	{
		try {
			// The checked ClassNotFoundException is rethrown as NoClassDefFoundError, so callers
			// such as getInstance need no handler.
			return (Class.forName(name));
		}
		catch (ClassNotFoundException error) {
			throw new NoClassDefFoundError(error.getMessage());
		}
	}
}
