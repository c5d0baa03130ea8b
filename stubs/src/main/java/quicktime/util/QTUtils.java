// Stand-in for Apple's QuickTime for Java (Mac and Windows only, withdrawn, not available here).
// QuickTime is absent on this host: opening a session throws QTException, as QuickTime for
// Java does where QuickTime is not installed, so callers fall back to their "not supported" path.
package quicktime.util;

public final class QTUtils
{
    private QTUtils()
    {
    }

    /** Packs a four-character code such as "PICT" into an int. */
    public static int toOSType(String code)
    {
        int type = 0;
        for (int i = 0; i < 4; i++)
            type = (type << 8) | (i < code.length() ? (code.charAt(i) & 0xFF) : ' ');
        return type;
    }
}
