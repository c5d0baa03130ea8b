package com.dormelio.groupware.whiteboard;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/** This class defines debugging flags used by the <code>Whiteboard</code> package.
 * All the flags defined by this class are named <code>"whiteboard.xxx"</code>
 * in the flag database.
 * <p>
 * <b><u>Class Type:</u></b> Debugging flags for Whiteboard.
 * @see Debug
 * @see DebugFlag
 */
public abstract class WhiteboardDebug
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public constants
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public final static DebugFlag       STAROFFICE
            = Debug.getDebugFlag("whiteboard.starOffice");
}
