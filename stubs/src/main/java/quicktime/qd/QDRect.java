// Stand-in for Apple's QuickTime for Java (Mac and Windows only, withdrawn, not available here).
// QuickTime is absent on this host: opening a session throws QTException, as QuickTime for
// Java does where QuickTime is not installed, so callers fall back to their "not supported" path.
package quicktime.qd;

/** A QuickDraw rectangle. */
public class QDRect
{
    private int width;
    private int height;

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
