// Stand-in for Apple's QuickTime for Java (Mac and Windows only, withdrawn, not available here).
// QuickTime is absent on this host: opening a session throws QTException, as QuickTime for
// Java does where QuickTime is not installed, so callers fall back to their "not supported" path.
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import quicktime.QTException;

/** Produces AWT image pixels from QuickTime; cannot be created without QuickTime. */
public class QTImageProducer implements ImageProducer
{
    public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException
    {
        throw new QTException("QuickTime is not installed on this host");
    }

    public void addConsumer(ImageConsumer ic)
    {
    }

    public boolean isConsumer(ImageConsumer ic)
    {
        return false;
    }

    public void removeConsumer(ImageConsumer ic)
    {
    }

    public void startProduction(ImageConsumer ic)
    {
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
    }
}
