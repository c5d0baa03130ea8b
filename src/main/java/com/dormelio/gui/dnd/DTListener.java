package com.dormelio.gui.dnd;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * This class handles Drag and Drop from the OS to this Java Application. It whill check to see if a flavor is present in <code>DataFlavorManager</code>
 * and the data can be converted to a flavor by the <code>DropHelperInterface</code>.
 * <p>
 * Description: Facilitate the transfer of data to a JVM from an external application via drag and drop.</p>
 */

public class DTListener implements DropTargetListener
{
    /** Platform id 202 identifies the Mac platform. */
    private static final boolean isMac =
	Platform.getOS() == 202;

    /** comment Variable for taking care of flavors. */
    private DataFlavorManager dfManager;

    /** The currently supported drop actions. */
    private int dropActions = DnDConstants.ACTION_COPY;

    /** I18n for just this class. */
    private static I18n i18n = new I18n(new Object() {
    });

    /**
     * Creates a listener with its own, initially empty, <code>DataFlavorManager</code>.
     */
    protected DTListener()
    {
	dfManager = new DataFlavorManager();
    }

    /**
     * Gets the currently selected drop actions.
     *
     * @return int indicating the current drop actions.
     * @see java.awt.dnd.DnDConstants
     */
    public int getDropActions()
    {
	return dropActions;
    }

    /**
     * Sets the drop actions that should be used.
     *
     * @param actions new drop action
     * @see java.awt.dnd.DnDConstants
     */
    public void setDropActions(int actions)
    {
	dropActions = actions;
    }

    /**
     * Constucts a DTListener from a <code>DataFlavorManager</code>.
     *
     * @param dfManager <code>DataFlavorManager</code>.
     */
    public DTListener(DataFlavorManager dfManager)
    {
	this.dfManager = dfManager;
    }

    /*
     Called when a drag enters the target; logs the available flavors when debugging and accepts or rejects the drag. */
    public void dragEnter(DropTargetDragEvent dtde)
    {
	if (GUIDebug.DATA_FLAVORS.show()) {
	    Debug.message(DTListener.class, "dragEnter", "available DataFlavors:");

	    DataFlavor[] fl = dtde.getCurrentDataFlavors();

	    for (int i = 0; i < fl.length; i++) {
		Debug.message(DTListener.class, "dragEnter()", (i + 1) + ": " + fl[i].getMimeType());
	    }
	}

	// The same check runs on enter, over and action change, so the drag is re-judged whenever the
	// pointer moves or the user changes the action.
	if (!isDragOk(dtde)) {

	    if (GUIDebug.DATA_FLAVORS.show()) {
		Debug.message(DTListener.class, "dragEnter", "Flavour not suported");
	    }

	    dtde.rejectDrag();

	    return;
	}

	// Accepts with the action the user is asking for, not dropActions; dropActions is used only
	// when the drop itself is accepted.
	dtde.acceptDrag(dtde.getDropAction());
    }

    public void dragOver(DropTargetDragEvent dtde)
    {
	if (!isDragOk(dtde)) {
	    dtde.rejectDrag();

	    return;
	}

	dtde.acceptDrag(dtde.getDropAction());
    }

    public void dropActionChanged(DropTargetDragEvent dtde)
    {
	if (!isDragOk(dtde)) {
	    dtde.rejectDrag();

	    return;
	}

	dtde.acceptDrag(dtde.getDropAction());

    }

    /**
     * Nothing to undo here, since no state is kept between drag events.
     */
    public void dragExit(DropTargetEvent dte)
    {
    }

    /**
     * This method is called when somebone drops something on us.
     *
     * @param dtde the event.
     */
    public void drop(DropTargetDropEvent dtde)
    {
	@SuppressWarnings("unused")
	Point curPoint = dtde.getLocation();
	DataFlavor chosen = dfManager.chooseBestFlavor(dtde.getCurrentDataFlavors());

	if (GUIDebug.DATA_FLAVORS.show())
	{
	    Debug.message(DTListener.class, "drop", "Flavour: " + chosen);
	}

	// Rejected before acceptDrop, so no dropComplete call is owed on this path.
	if (chosen == null) {
	    // Common failure case ...
	    dtde.rejectDrop();

	    return;
	}

	// acceptDrop comes before any getTransferable call, and every path after it ends in exactly
	// one dropComplete so the drag source is not left waiting.
	try {
	    // we accept the drop
	    dtde.acceptDrop(dropActions);

	    // Get hold of the helper.
	    DropHelperInterface helper = dfManager.getDropHelper(chosen);

	    if (GUIDebug.DATA_FLAVORS.show())
	    {
		Debug.message(DTListener.class, "drop", "helper: " + helper);
	    }

	    // Let's force the helper to do data checks.
	    if (!helper.isDataValid(dtde.getTransferable(), chosen)) {
		// damn helper decided it didn't like the data, so let's give up with a user friendly Error modal.
		ModalDialog.showMessageDialog(dtde.getDropTargetContext().getComponent(),
			i18n.getString("DTListener.invalidDataTypeMessage"), i18n.getString(
				"DTListener.invalidDataTypeTitle"), JOptionPane.ERROR_MESSAGE);

		dtde.dropComplete(false);

		return;
	    }

	    // OK, so now the helper gave us the thumbs up, so we can let it do what ever.
	    if (helper.objectDropped(dtde.getTransferable(), chosen, new Point(dtde.getLocation()), null)) {
		dtde.dropComplete(true);
	    } else {
		dtde.dropComplete(false);
	    }
	} catch (Exception ex) {
	    // Any exception from the helper or the dialog counts as an unsuccessful drop.
	    Debug.exception(this, "drop", ex, true);
	    dtde.dropComplete(false);
	}
    }

    /**
     * Does a variety of checks to make sure the drage event is okay. These are : check that we can handler this type, check that the datta is valid does
     * this by asking the drop helper to check the data.
     *
     * @param dtde The drag event on which decision about validiy need to be made .
     * @return True of the event is something we can handle.
     */
    private boolean isDragOk(DropTargetDragEvent dtde)
    {
	// On Mac every drag is accepted here, and the flavor and data checks are left to drop().
	if ( isMac )
	{
	    return true;
	}
	
	// Check if the flavour is supported.
	if (!dfManager.isFlavorSupported(dtde.getCurrentDataFlavorsAsList())) {
	    return false;
	}

	try {
	    DataFlavor chosen;

	    if (null == (chosen = dfManager.chooseBestFlavor(dtde.getCurrentDataFlavors()))) {
		return false;
	    }

	    // If the flavor is OK, then is the data?
	    // Use the mojo of reflection
	    Transferable t = null;

	    try {
		// Looked up by reflection so this runs even where the drag event has no getTransferable.
		// In that case t stays null and the helper is asked to validate a null Transferable.
		Method gt = dtde.getClass().getMethod("getTransferable", (Class[]) null);

		if (gt != null) {
		    t = (Transferable) gt.invoke(dtde, (Object[]) null);
		}
	    } catch (Exception ex) {
		// Do nothing. Expected Failure.
	    }

	    // If the chosen flavor has no helper, the call throws, and the drag is rejected through
	    // the catch below.
	    if (dfManager.getDropHelper(chosen).isDataValid(t, chosen)) {
		return true;
	    } else {
		return false;
	    }
	} // If something bad happens, assume the data is invalid.
	catch (Exception ex) {
	    Debug.exception(this, "isDragOk", ex, true);
	    return false;
	}
    }
}
