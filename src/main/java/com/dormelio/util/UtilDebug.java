/*
 * Declares the util package's debugging flags as public static final DebugFlag constants. Each
 * flag is fetched by name from Debug.getDebugFlag once, when the class is first initialized. Every
 * name begins with "util.", and the constants appear in alphabetical order of their Java names.
 * The class is abstract and has no instance members, so only its statics are used.
 */
package com.dormelio.util;

/** This class defines debugging flags used by the <code>Util</code> package.
 * All the flags defined by this class are named <code>"util.xxx"</code>
 * in the flag database.
 * <p>
 * <b><u>Class Type:</u></b> Debugging flags for util package.
 * @see Debug
 * @see DebugFlag
 */
public abstract class UtilDebug
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public constants
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public final static DebugFlag       BROWSER_EXTERN
            = Debug.getDebugFlag("util.browser.useExternal");
    /**
     * The three browser flags share the "util.browser." prefix, so their names sit together in the
     * flag database.
     */
    public final static DebugFlag       BROWSER_SERVICE
            = Debug.getDebugFlag("util.browser.useService");
    public final static DebugFlag       BROWSER_URL
            = Debug.getDebugFlag("util.browser.url");
    public final static DebugFlag       DEADLOCK_TEST
            = Debug.getDebugFlag("util.deadlockTest");
    public final static DebugFlag       JWS_CONSOLE
            = Debug.getDebugFlag("util.jwsConsole");
    public final static DebugFlag       MODAL_DIALOG
            = Debug.getDebugFlag("util.modalDialog");
    public final static DebugFlag       OBJECT_POOL
            = Debug.getDebugFlag("util.objectPool");
    public final static DebugFlag       PALETTE_LOAD
            = Debug.getDebugFlag("util.palette.load");
    public final static DebugFlag       PROCESS_OUTPUT
            = Debug.getDebugFlag("util.showProcessOutput");
    public final static DebugFlag       RESOURCE
            = Debug.getDebugFlag("util.resource");
    /**
     * The names "util.resourceLoad" and "util.resourceRead" are separate, not nested under
     * "util.resource", which is the name of RESOURCE above.
     */
    public final static DebugFlag       RESOURCE_LOAD
            = Debug.getDebugFlag("util.resourceLoad");
    public final static DebugFlag       RESOURCE_READ
            = Debug.getDebugFlag("util.resourceRead");
    public final static DebugFlag       SCREENS
            = Debug.getDebugFlag("util.screens");
    public final static DebugFlag       SERIALIZER_THREAD
            = Debug.getDebugFlag("util.serializerThread");
    public final static DebugFlag       SIGNED_URL
            = Debug.getDebugFlag("util.signedURL");
    /**
     * This name adds ".stateChange" to "util.stateMachine", the name used by STATE_MACHINE below.
     */
    public final static DebugFlag       STATE_CHANGE
            = Debug.getDebugFlag("util.stateMachine.stateChange");
    public final static DebugFlag       STATE_MACHINE
            = Debug.getDebugFlag("util.stateMachine");
    public final static DebugFlag       SWING_INVOKE
            = Debug.getDebugFlag("util.swingInvoke");
    public final static DebugFlag       THREAD_POOL
            = Debug.getDebugFlag("util.threadPool");
    public final static DebugFlag       TIMERS
            = Debug.getDebugFlag("util.timers");
    /**
     * Like the others, this lookup runs during class initialization. If Debug.getDebugFlag threw
     * here, UtilDebug would fail to initialize and none of its flags would be usable.
     */
    public final static DebugFlag       VERSION
            = Debug.getDebugFlag("util.version");
}
