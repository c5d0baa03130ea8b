// Stand-in for Apple's QuickTime for Java (Mac and Windows only, withdrawn, not available here).
// QuickTime is absent on this host: opening a session throws QTException, as QuickTime for
// Java does where QuickTime is not installed, so callers fall back to their "not supported" path.
package quicktime.util;

/** A block of data handed to QuickTime. */
public class QTHandle
{
    private byte[] data;

    public QTHandle(byte[] data)
    {
        this.data = data;
    }
}
