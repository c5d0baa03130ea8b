// Stand-in for Apple's QuickTime for Java (Mac and Windows only, withdrawn, not available here).
// QuickTime is absent on this host: opening a session throws QTException, as QuickTime for
// Java does where QuickTime is not installed, so callers fall back to their "not supported" path.
package quicktime;

public final class QTSession
{
    private QTSession()
    {
    }

    /** Always fails: there is no QuickTime on this host. */
    public static void open() throws QTException
    {
        throw new QTException("QuickTime is not installed on this host");
    }

    public static void close()
    {
    }

    /** @return 0, no QuickTime version is installed */
    public static int getQTVersion()
    {
        return 0;
    }

    /** @return 0, no QuickTime version is installed */
    public static int getMajorVersion()
    {
        return 0;
    }

    /** @return 0, no QuickTime version is installed */
    public static int getMinorVersion()
    {
        return 0;
    }
}
