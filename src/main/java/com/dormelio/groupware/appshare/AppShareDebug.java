package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/** This class defines debugging flags used by the <code>AppShare</code> package.
 * All the flags defined by this class are named <code>"appShare.xxx"</code>
 * in the flag database.
 * <p>
 * <b><u>Class Type:</u></b> Debugging flags for AppShare.
 * @see Debug
 * @see DebugFlag
 */
public abstract class AppShareDebug
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public constants
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public final static DebugFlag       AOI
            = Debug.getDebugFlag("appShare.aoi");
    public final static DebugFlag       CURSOR
            = Debug.getDebugFlag("appShare.cursor");
    public final static DebugFlag       KEYS
            = Debug.getDebugFlag("appShare.keys");
    public final static DebugFlag       SCALE
            = Debug.getDebugFlag("appShare.scale");
    public final static DebugFlag       STATS
            = Debug.getDebugFlag("appShare.stats");
    public final static DebugFlag       TILE_INFO
            = Debug.getDebugFlag("appShare.tileInfo");
    public final static DebugFlag       UI
            = Debug.getDebugFlag("appShare.ui");
}
