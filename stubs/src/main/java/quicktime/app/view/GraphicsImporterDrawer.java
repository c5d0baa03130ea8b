// Stand-in for Apple's QuickTime for Java (Mac and Windows only, withdrawn, not available here).
// QuickTime is absent on this host: opening a session throws QTException, as QuickTime for
// Java does where QuickTime is not installed, so callers fall back to their "not supported" path.
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.image.GraphicsImporter;

/** Draws an imported image through QuickTime; cannot be created without QuickTime. */
public class GraphicsImporterDrawer
{
    public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException
    {
        throw new QTException("QuickTime is not installed on this host");
    }
}
