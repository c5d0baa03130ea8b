// Stand-in for Apple's QuickTime for Java (Mac and Windows only, withdrawn, not available here).
// QuickTime is absent on this host: opening a session throws QTException, as QuickTime for
// Java does where QuickTime is not installed, so callers fall back to their "not supported" path.
package quicktime.std.image;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.util.QTHandle;

/** Imports an image through QuickTime; cannot be created without QuickTime. */
public class GraphicsImporter
{
    public GraphicsImporter(int osType) throws QTException
    {
        throw new QTException("QuickTime is not installed on this host");
    }

    public void setDataHandle(QTHandle handle) throws QTException
    {
        throw new QTException("QuickTime is not installed on this host");
    }

    public QDRect getNaturalBounds() throws QTException
    {
        throw new QTException("QuickTime is not installed on this host");
    }
}
