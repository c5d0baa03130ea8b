package com.dormelio.vclass;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/** This class defines debugging flags used by the <code>VClass</code> package.
 * All the flags defined by this class are named <code>"vclass.xxx"</code>
 * in the flag database.
 * <p>
 * <b><u>Class Type:</u></b> Debugging flags for VClass.
 * @see Debug
 * @see DebugFlag
 */
public abstract class VClassFlags
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public constants
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public final static DebugFlag       ABOUT
            = Debug.getDebugFlag("vclass.about");
    public final static DebugFlag       AUXCON
            = Debug.getDebugFlag("vclass.auxCon");
    public final static DebugFlag       DEBUG
            = Debug.getDebugFlag("vclass.debug");
    public final static DebugFlag       DOCK
            = Debug.getDebugFlag("vclass.dock");
    public final static DebugFlag       FOCUS
            = Debug.getDebugFlag("vclass.focus");
    public final static DebugFlag       LAYOUT
            = Debug.getDebugFlag("vclass.layout");
    public final static DebugFlag       MODULE
            = Debug.getDebugFlag("vclass.module");
    public final static DebugFlag       RESHAPE
            = Debug.getDebugFlag("vclass.reshape");
}
