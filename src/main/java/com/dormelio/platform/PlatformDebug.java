package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/** This class defines debugging flags used by the <code>Platform</code> package.
 * All the flags defined by this class are named <code>"platform.xxx"</code>
 * in the flag database, except GENERAL, which is <code>"platform"</code>.
 * <p>
 * <b><u>Class Type:</u></b> Debugging flags for Platform.
 * @see Debug
 * @see DebugFlag
 */
public abstract class PlatformDebug
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public constants
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public final static DebugFlag       GENERAL
            = Debug.getDebugFlag("platform");
    public final static DebugFlag       FLOATING
            = Debug.getDebugFlag("platform.floating");
    public final static DebugFlag       FLOAT_LOCAL
            = Debug.getDebugFlag("platform.floatLocal");
    public final static DebugFlag       HOT_KEYS
            = Debug.getDebugFlag("platform.hotKeys");
    public final static DebugFlag       THEMES
            = Debug.getDebugFlag("platform.themes");
}
