package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * The <code>GUIDebug</code> class declares all the debug flags used for
 * {@link com.dormelio.util.Debug debugging} from the GUI package.
 *
 * @see     com.dormelio.util.Debug
 * @see     com.dormelio.util.DebugFlag
 */
public class GUIDebug
{
    /** Enables AppSnap */
    public static final DebugFlag APP_SNAP =
        Debug.getDebugFlag("gui.appSnap");

    /** Enable hiding of the snapped app */
    public static final DebugFlag APP_SNAP_HIDE =
        Debug.getDebugFlag("gui.appSnap.enableHideApp");

    /** Logs the data flavors on copy and paste */
    public static final DebugFlag DATA_FLAVORS =
        Debug.getDebugFlag("gui.dataFlavors");

    /** Check the thread on which dialogs are created */
    public static final DebugFlag DIALOG_THREAD =
        Debug.getDebugFlag("gui.dialogThread", false);

    /** Trace key configuration events. */
    public static final DebugFlag KEY_CFG_EVENT =
        Debug.getDebugFlag("gui.keyConfigEvent");

    /** Trace modal dialogs being revealed */
    public static final DebugFlag MODAL_REVEAL =
        Debug.getDebugFlag("gui.modalDialogReveal");

    /** Enables mouse patching */
    public static final DebugFlag MOUSE_PATCH =
        Debug.getDebugFlag("gui.mousePatch");

    /** Trace handling of menu bar mnemonic support. */
    public static final DebugFlag MNEMONICS =
        Debug.getDebugFlag("gui.mnemonics");

    /** Logs info about calls to repaint() for showing components */
    public static final DebugFlag REPAINT_SHOW =
        Debug.getDebugFlag("gui.repaintShowing");

    /** Debug flag for the repaint thread */
    public static final DebugFlag REPAINT_THREAD =
        Debug.getDebugFlag("gui.repaintThread", false);
}
