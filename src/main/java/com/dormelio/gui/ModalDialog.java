package com.dormelio.gui;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A wrapper for Swing's {@code JOptionPane} that incorporates the following
 * features.
 * <ul>
 * <li>Drop-in replacement through static methods.
 * <li>Utilities:<ul>
 * <li>Centers the dialog on the showing ancestor of the caller's component,
 * keeping it within the bounds of the display.
 * <li>Automatically shows a multi-line label for string messages.
 * <li>Optional timeout that hides the dialog after a given number of
 * seconds.
 * <li>Provides a {@code Runnable} execution facility to serialize a set of
 * actions through the dialog queue.
 * <li>Provides a mechanism for shifting a showing dialog to a new parent
 * window.
 * </ul>
 * <li>Queued Dialog Execution
 * <p>
 * When the various {@code showMessageDialog}, {@code showCustomDialog}
 * and {@code showConfirmDialog} wrappers are called, the request is passed
 * to a processing thread which ensures that only one dialog appears at a time
 * in queue order. Requests made from the Swing event thread that wait for
 * their result are run directly instead.
 * <p>
 * When the user closes the dialog, that request is marked as complete and
 * a new dialog can be displayed.
 * </ul>
 * On some platforms a short pause is inserted between modal dialogs to avoid
 * "phantom" dialogs.
 */
public abstract class ModalDialog
    {
    /** Indicates that there was no set timeout on this dialog. */
    public static final int NEVER_TIMEOUT = -1;
    /** Indicates that a component has no initial value. */
    public static final Object UNINITIALIZED_VALUE
        = JOptionPane.UNINITIALIZED_VALUE;
    /** Used in the generation of this dialog's options. */
    public static final int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;
    /** Used in the generation of this dialog's options. */
    public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;
    /** Used in the generation of this dialog's options. */
    public static final int YES_NO_CANCEL_OPTION
        = JOptionPane.YES_NO_CANCEL_OPTION;
    /** Used in the generation of this dialog's options. */
    public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;
    /** A return value from a dialog box option. */
    public static final int YES_OPTION = JOptionPane.YES_OPTION;
    /** A return value from a dialog box option. */
    public static final int NO_OPTION = JOptionPane.NO_OPTION;
    /** A return value from a dialog box option. */
    public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;
    /** A return value from a dialog box option. */
    public static final int OK_OPTION = JOptionPane.OK_OPTION;
    /** Indicates that a dialog was closed without selecting an option. */
    public static final int CLOSED_OPTION = JOptionPane.CLOSED_OPTION;
    /** Used in the creation of a dialog box. */
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
    /** Used in the creation of a dialog box. */
    public static final int INFORMATION_MESSAGE
        = JOptionPane.INFORMATION_MESSAGE;
    /** Used in the creation of a dialog box. */
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
    /** Used in the creation of a dialog box. */
    public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;
    /** Used in the creation of a dialog box. */
    public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

    /** The internationalization support for this class. */
    private static I18n i18n =
        new I18n(ModalDialog.modalDialogClass == null ?
            (ModalDialog.modalDialogClass = loadClass("com.dormelio.gui.ModalDialog"))
            : ModalDialog.modalDialogClass);

    /**
     * Set of dialog requests not yet presented to the user.
     */
    private static final RequestList queue = new RequestList();

    /** The thread that actually does the dialog presentation. */
    private static final ProcessorThread processor = new ProcessorThread();

    /** The flag for a dialog that has no timeout. */
    private static final int DFT_TIMEOUT = -1;

    /**
     * Set true on the affected platform with Java 1.4.1 or later, where the
     * "phantom dialog" bug is most likely to be a problem.
     */
    private static final boolean PHANTOM_DIALOG_BUG =
        Platform.getOS() == 202
        && Platform.checkJavaVersion("1.4.1+");

    /** The delay in ms to use between modal dialogs due to phantom dialogs. */
    private static final int PHANTOM_DIALOG_DELAY = 65;

    /** Use the native mutex based mechanism for modal dialog reveal locks. */
    private static final boolean useRevealLock =
        Platform.getOS() == 202
        && Platform.checkJVMVersion("1.4+");

    /**
     * Mutex to prevent modal dialog window reveals from overlapping.
     */
    private static final Object revealLock =
        useRevealLock ? Platform.createNativeMutex() : null;

    /**
     * The delay in ms after a modal dialog's window is opened before
     * releasing the reveal lock.
     */
    public static final int REVEAL_LOCK_RELEASE_DELAY = 500;

    /**
     * The window whose dialogs are given a different parent before showing.
     */
    static Window remapFrom = null;

    /**
     * The parent window to remap to for any dialogs whose first showing parent
     * is in the {@link #remapFrom} window.
     */
    static Window remapTo = null;

    /**
     * Filled lazily by loadClass(). It has no initializer, so the value stored by the i18n
     * initializer during class setup is kept. Its monitor guards remapFrom, remapTo and each
     * request's dialog swap.
     */
    static Class modalDialogClass;

    /**
     * Filled lazily and used only as the source class of debug messages.
     */
    static Class queuedRequestClass;

    /**
     * Pause the calling thread for long enough to avoid the "phantom dialog"
     * bug, where it applies.
     */
    public static void phantomDialogDelay()
        {
        // Sleeps only where PHANTOM_DIALOG_BUG holds; an interrupt ends the pause early and is not
        // re-asserted.
        if (PHANTOM_DIALOG_BUG)
            {
            try { Thread.sleep(PHANTOM_DIALOG_DELAY); }
            catch (InterruptedException ix) {}
            }
        }

    /**
     * Return the native mutex used to keep modal dialog window reveals from
     * overlapping.
     * <p>
     * When reveal locking is not in use, this method returns null.
     *
     * @return  the reveal lock, or null
     */
    public static Object getRevealLock()
        {
        // Null whenever useRevealLock is false; callers must allow for that.
        return revealLock;
        }

    /**
     * Acquire the {@link #revealLock} on the behalf of a modal dialog about
     * to be shown. This method should be called just before showing the dialog
     * and {@link #releaseRevealLock} should be called a short time later, once
     * the {@code WindowOpened} event is available.
     *
     * @return  id that can only be used once to unlock, or 0 if no lock
     *          was obtained
     */
    public static int acquireRevealLock()
        {
        // With reveal locking off this returns 0 without locking; callers treat 0 as nothing to
        // release.
        if (!useRevealLock)
            return 0;
        int result = Platform.lockNativeMutex(revealLock);
        // A negative result is logged with a stack trace and reported as 0, so the dialog is still
        // shown without the lock.
        if (result < 0)
            {
            Debug.message(modalDialogClass == null ?
                (modalDialogClass
                    = loadClass("com.dormelio.gui.ModalDialog"))
                : modalDialogClass,
                "acquireRevealLock",
                "Failed to acquire modal dialog reveal lock: " + result
                    + "\n" + Debug.getStackTrace(new Exception()));
            return 0;
            }
        // Positive results are lock ids; only those are logged.
        if (result > 0 && GUIDebug.MODAL_REVEAL.show())
            {
            Debug.message(modalDialogClass == null ?
                (modalDialogClass
                    = loadClass("com.dormelio.gui.ModalDialog"))
                : modalDialogClass,
                "acquireRevealLock",
                "Aquired modal dialog reveal lock: " + result);
            }
        return result;
        }

    /**
     * Release a lock on the {@link #revealLock} that was previously obtained
     * with {@link #acquireRevealLock}.
     *
     * @param   id      id for the lock to release
     */
    public static void releaseRevealLock(int id)
        {
        // With locking off there is nothing to unlock, whatever id is passed.
        if (!useRevealLock)
            return;
        int result = Platform.unlockNativeMutex(revealLock, id);
        // Results -3 and -4 are tolerated alongside 0. Any other result throws a RuntimeException
        // to the caller.
        if (result != 0 && result != -4
            && result != -3)
            {
            throw new RuntimeException(
                "Failed to release modal dialog reveal lock: " + result);
            }
        // Only a plain success (0) is logged.
        if (result == 0 && GUIDebug.MODAL_REVEAL.show())
            {
            Debug.message(modalDialogClass == null ?
                (modalDialogClass
                    = loadClass("com.dormelio.gui.ModalDialog"))
                : modalDialogClass,
                "releaseRevealLock",
                "Released modal dialog reveal lock for: " + id);
            }
        }

    /**
     * Set the {@code Window} whose new modal dialogs are to be given a
     * different parent, and the {@code Window} to use as that parent.
     * <p>
     * If both {@code from} and {@code to} are non-null, the currently
     * showing dialog request is asked to move its dialog to the new parent.
     *
     * @param   from    the window to remap, or null to turn off remapping
     * @param   to      the new parent window
     */
    public static synchronized void setParentRemapping(Window from,
        Window to)
        {
        // The method is static synchronized and already holds this same monitor; the nested block
        // re-enters it. Writing both fields under it keeps run() and reparentDialog() from seeing
        // one updated and not the other.
        Class c = modalDialogClass == null ?
            (modalDialogClass
                = loadClass("com.dormelio.gui.ModalDialog"))
            : modalDialogClass;
        synchronized (c)
            {
            remapFrom = from;
            remapTo = to;
            }
        // Passing a null from only stops future remapping; the dialog currently shown stays where
        // it is.
        if (from != null && to != null)
            {
            // Only the request now running is moved, and it goes to the new parent regardless of
            // its current window. Queued requests pick up the remapping when run() creates their
            // dialogs.
            QueuedRequest.reparentShowingDialog(from, to);
            }
        }

    /**
     * Creates a {@code JDialog} with a given message. The dialog
     * is displayed as soon as it gets to the top of the queue. There
     * is no timeout for this dialog.
     *
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     */
    public static void showMessageDialog(
        Component parent,
        Object message)
        {
        showDialogTimeout(DFT_TIMEOUT, parent, message,
            i18n.getString("ModalDialog.dftMessageTitle"),
            JOptionPane.INFORMATION_MESSAGE, false, JOptionPane.DEFAULT_OPTION,
            null, null, null, null);
        }

    /**
     * Creates a {@code JDialog} with a given message. The dialog
     * is displayed as soon as it gets to the top of the queue. The
     * dialog will automatically close after a given number of seconds.
     *
     * @param   timeout             time (seconds) to show the dialog; a value
     *                              not greater than zero indicates that there
     *                              is no timeout.
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     */
    public static void showMessageDialogTimeout(
        int timeout,
        Component parent,
        Object message)
        {
        showDialogTimeout(timeout, parent, message,
            i18n.getString("ModalDialog.dftMessageTitle"),
            JOptionPane.INFORMATION_MESSAGE, false, JOptionPane.DEFAULT_OPTION,
            null, null, null, null);
        }

    /**
     * Creates a {@code JDialog} with a given message. The dialog
     * is displayed as soon as it gets to the top of the queue. The
     * dialog will automatically close after a given number of seconds.
     * This method does not wait for the dialog to close before returning.
     *
     * @param   timeout             time (seconds) to show the dialog; a value
     *                              not greater than zero indicates that there
     *                              is no timeout.
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     */
    public static void showMessageDialogAsync(
        int timeout,
        Component parent,
        Object message)
        {
        showDialogAsync(timeout, parent, message,
            i18n.getString("ModalDialog.dftMessageTitle"),
            JOptionPane.INFORMATION_MESSAGE, false, JOptionPane.DEFAULT_OPTION,
            null, null, null, null);
        }

   /**
    * Creates a {@code JDialog} with a given message.
    * The dialog is displayed as soon as it gets to the top of the queue. A
    * custom title and message type can be associated with the dialog. The
    * allowed values for {@code messageType} are enumerated values in
    * {@code JOptionPane} (e.g., {@code ERROR_MESSAGE},
    * {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
    * {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE}).
     *
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   messageType         message type - controls icon displayed
     */
    public static void showMessageDialog(
        Component parent,
        Object message,
        String title,
        int messageType)
        {
        showDialogTimeout(DFT_TIMEOUT, parent, message, title,
            messageType, false, JOptionPane.DEFAULT_OPTION, null, null, null,
            null);
        }

   /**
    * Creates a {@code JDialog} with a given message.
    * The dialog will automatically close after a given number of seconds.
    * A custom title and message type can be associated with the dialog. The
    * allowed values for {@code messageType} are enumerated values in
    * {@code JOptionPane} (e.g., {@code ERROR_MESSAGE},
    * {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
    * {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE}).
     *
     * @param   timeout             time (seconds) to show the dialog; a value
     *                              not greater than zero indicates that there
     *                              is no timeout.
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   messageType         message type - controls icon displayed
     */
    public static void showMessageDialogTimeout(
        int timeout,
        Component parent,
        Object message,
        String title,
        int messageType)
        {
        showDialogTimeout(timeout, parent, message, title,
            messageType, false, JOptionPane.DEFAULT_OPTION, null, null, null,
            null);
        }

   /**
    * Creates a {@code JDialog} with a given message.
    * The dialog will automatically close after a given number of seconds.
    * A custom title and message type can be associated with the dialog. The
    * allowed values for {@code messageType} are enumerated values in
    * {@code JOptionPane} (e.g., {@code ERROR_MESSAGE},
    * {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
    * {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE}).
    * This method does not wait for the dialog to close before returning.
     *
     * @param   timeout             time (seconds) to show the dialog; a value
     *                              not greater than zero indicates that there
     *                              is no timeout.
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   messageType         message type - controls icon displayed
     */
    public static void showMessageDialogAsync(
        int timeout,
        Component parent,
        Object message,
        String title,
        int messageType)
        {
        showDialogAsync(timeout, parent, message, title,
            messageType, false, JOptionPane.DEFAULT_OPTION, null, null, null,
            null);
        }

   /**
    * Creates a {@code JDialog} with a given message.
    * The dialog is displayed as soon as it gets to the top of the queue. A
    * custom title, message type, and icon can be associated with the dialog.
    * The allowed values for {@code messageType} are enumerated values in
    * {@code JOptionPane} (e.g., {@code ERROR_MESSAGE},
    * {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
    * {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE}). The icon is shown
    * instead of the one provided with the message type.
     *
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   messageType         message type - controls icon displayed
     * @param   icon                the icon to be displayed on the dialog;
     *                              overrides any icon provided by the message
     *                              type
     */
    public static void showMessageDialog(
        Component parent,
        Object message,
        String title,
        int messageType,
        Icon icon)
        {
        showDialogTimeout(DFT_TIMEOUT, parent, message, title,
            messageType, false, JOptionPane.DEFAULT_OPTION, icon, null, null,
            null);
        }

   /**
    * Creates a {@code JDialog} with a given message.
    * The dialog will automatically close after a given number of seconds.
    * A custom title, message type, and icon can be associated with the dialog.
    * The allowed values for {@code messageType} are enumerated values in
    * {@code JOptionPane} (e.g., {@code ERROR_MESSAGE},
    * {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
    * {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE}). The icon is shown
    * instead of the one provided with the message type.
     *
     * @param   timeout             time (seconds) to show the dialog; a value
     *                              not greater than zero indicates that there
     *                              is no timeout.
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   messageType         message type - controls icon displayed
     * @param   icon                the icon to be displayed on the dialog;
     *                              overrides any icon provided by the message
     *                              type
     */
    public static void showMessageDialogTimeout(
        int timeout,
        Component parent,
        Object message,
        String title,
        int messageType,
        Icon icon)
        {
        showDialogTimeout(timeout, parent, message, title,
            messageType, false, JOptionPane.DEFAULT_OPTION, icon, null, null,
            null);
        }

   /**
    * Creates a {@code JDialog} with a given message. The dialog
    * is displayed as soon as it gets to the top of the queue. The title of the
    * dialog is the default confirmation title, the message type is
    * {@code QUESTION_MESSAGE} and the option type is
    * {@code YES_NO_CANCEL_OPTION}.
    *
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @return  the option selected, or -1 if none was selected
     */
    public static int showConfirmDialog(
        Component parent,
        Object message)
        {
        return showDialogTimeout(DFT_TIMEOUT, parent, message,
                                        i18n.getString("ModalDialog.dftConfirmTitle"),
                                        JOptionPane.QUESTION_MESSAGE, true,
                                        JOptionPane.YES_NO_CANCEL_OPTION, null,
                                        null, null, null);
        }

   /**
    * Creates a {@code JDialog} with a given message. The dialog
    * is displayed as soon as it gets to the top of the queue. With this
    * method the title of the dialog and option type can be specified. The
    * message type of the dialog is {@code QUESTION_MESSAGE}.
    * <p>
    * The returned value is one of the following integers defined in the
    * {@code JOptionPane} class: {@code YES_OPTION}, {@code NO_OPTION},
    * {@code CANCEL_OPTION}, {@code OK_OPTION}, {@code CLOSED_OPTION}.
    *
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   optionType          an int designating the options available on
     *                              the dialog: {@code YES_NO_OPTION}, {@code YES_NO_CANCEL_OPTION},
     *                              or {@code OK_CANCEL_OPTION}
     * @return  the option selected
     */
    public static int showConfirmDialog(
        Component parent,
        Object message,
        String title,
        int optionType)
        {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title,
            JOptionPane.QUESTION_MESSAGE, true, optionType, null, null, null,
            null);
        }

   /**
    * Creates a {@code JDialog} with a given message. The dialog
    * is displayed as soon as it gets to the top of the queue. With this
    * method, the title of the dialog, option type, and message type can be
    * specified. The icon used for the dialog is dictated
    * by the messageType parameter.
    * <p>
    * The returned value is one of the following integers defined in the
    * {@code JOptionPane} class: {@code YES_OPTION}, {@code NO_OPTION},
    * {@code CANCEL_OPTION}, {@code OK_OPTION}, {@code CLOSED_OPTION}.
    *
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   optionType          an int designating the options available on
     *                              the dialog: {@code YES_NO_OPTION}, {@code YES_NO_CANCEL_OPTION},
     *                              or {@code OK_CANCEL_OPTION}
     * @param   messageType         an int designating the message type.
     *                              (e.g, {@code ERROR_MESSAGE},
     *                              {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
     *                              {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE}).
     * @return  the option selected
     */
    public static int showConfirmDialog(
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType)
        {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title,
            messageType, true, optionType, null, null, null, null);
        }

   /**
    * Creates a {@code JDialog} with a given message. The dialog
    * is displayed as soon as it gets to the top of the queue. With this
    * method, the title of the dialog, option type, and message type can be
    * specified, in addition to the icon. The icon is shown
    * instead of the one provided with the message type.
    * <p>
    * The returned value is one of the following integers defined in the
    * {@code JOptionPane} class: {@code YES_OPTION}, {@code NO_OPTION},
    * {@code CANCEL_OPTION}, {@code OK_OPTION}, {@code CLOSED_OPTION}.
    *
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   optionType          an int designating the options available on
     *                              the dialog: {@code YES_NO_OPTION}, {@code YES_NO_CANCEL_OPTION},
     *                              or {@code OK_CANCEL_OPTION}
     * @param   messageType         an int designating the message type.
     *                              (e.g, {@code ERROR_MESSAGE},
     *                              {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
     *                              {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE})
     * @param   icon                the icon to be displayed on the dialog;
     *                              overrides any icon provided by the message
     *                              type
     * @return  the option selected
     */
    public static int showConfirmDialog(
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon)
        {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title,
            messageType, true, optionType, icon, null, null, null);
        }

   /**
    * Creates a {@code JDialog} with a given message. The dialog
    * is displayed as soon as it gets to the top of the queue. With this
    * method, the title of the dialog, option type, and message type can be
    * specified, in addition to the icon. The icon is shown
    * instead of the one provided with the message type, and the dialog will
    * automatically close after a given number of seconds.
    * <p>
    * The returned value is one of the following integers defined in the
    * {@code JOptionPane} class: {@code YES_OPTION}, {@code NO_OPTION},
    * {@code CANCEL_OPTION}, {@code OK_OPTION}, {@code CLOSED_OPTION}.
    *
     * @param   timeout             time (seconds) to show the dialog; a value
     *                              not greater than zero indicates that there
     *                              is no timeout.
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   optionType          an int designating the options available on
     *                              the dialog: {@code YES_NO_OPTION}, {@code YES_NO_CANCEL_OPTION},
     *                              or {@code OK_CANCEL_OPTION}
     * @param   messageType         an int designating the message type.
     *                              (e.g, {@code ERROR_MESSAGE},
     *                              {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
     *                              {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE})
     * @param   icon                the icon to be displayed on the dialog;
     *                              overrides any icon provided by the message
     *                              type
     * @return  the option selected
     */
    public static int showConfirmDialogTimeout(
        int timeout,
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon)
        {
        return showDialogTimeout(timeout, parent, message, title,
            messageType, true, optionType, icon, null, null, null);
        }

    /**
    * Creates a {@code JDialog} with a given message. The dialog
    * is displayed as soon as it gets to the top of the queue. With this
    * method, the title of the dialog, option type, and message type can be
    * specified, in addition to the icon. The icon is shown
    * instead of the one provided with the message type, and the dialog will
    * automatically close after a given number of seconds.
    * <p>
    * The returned value is one of the following integers defined in the
    * {@code JOptionPane} class: {@code YES_OPTION}, {@code NO_OPTION},
    * {@code CANCEL_OPTION}, {@code OK_OPTION}, {@code CLOSED_OPTION}.
    * <p>
    * If 'alwaysOnTop' is true, attempt to make the modal dialog window
    * float above all other windows, where the platform supports it.
    *
     * @param   timeout             time (seconds) to show the dialog; a value
     *                              not greater than zero indicates that there
     *                              is no timeout.
     * @param   parent              parent component for this dialog
     * @param   message             message to display
     * @param   title               message title
     * @param   optionType          an int designating the options available on
     *                              the dialog: {@code YES_NO_OPTION}, {@code YES_NO_CANCEL_OPTION},
     *                              or {@code OK_CANCEL_OPTION}
     * @param   messageType         an int designating the message type.
     *                              (e.g, {@code ERROR_MESSAGE},
     *                              {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
     *                              {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE})
     * @param   icon                the icon to be displayed on the dialog;
     *                              overrides any icon provided by the message
     *                              type
     * @param   alwaysOnTop         force modal dialog to be on top of all
     *                              other windows
     * @return  the option selected
    */
    public static int showConfirmDialogTimeout(
        int timeout,
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        boolean alwaysOnTop)
        {
        return showDialogTimeout(timeout, parent, message, title,
            messageType, true, optionType, icon, null, null, null,
            alwaysOnTop);
        }

    /**
     * Shows a question-message dialog requesting input from the user. The
     * dialog has no parent component.
     *
     * @param   message             the {@code Object} to display
     * @return  user's input, or {@code null} meaning the user canceled the input
     */
    public static String showInputDialog(Object message)
        {
        Object result = null;
        result = showInputDialogTimeout(DFT_TIMEOUT, null,
                                        message,
                                        i18n.getString("ModalDialog.dftInputTitle"),
                                        JOptionPane.QUESTION_MESSAGE, true,
                                        JOptionPane.OK_CANCEL_OPTION, null,
                                        null, null, null);
        // Either marker means no input was accepted, and both become null.
        if (result == null)
            return null;
        if (result == ModalDialog.UNINITIALIZED_VALUE)
            return null;
        else
            return result.toString();
        }

    /**
     * Shows a question-message dialog requesting input from the user,
     * parented to {@code parent}, with no initial value.
     *
     * @param   parent              the parent <code>Component</code> for
     *                              the dialog
     * @param   message             the <code>Object</code> to display
     * @return  user's input, or {@code null} meaning the user canceled the input
     */
    public static String showInputDialog(
        Component parent,
        Object message)
        {
        return showInputDialog(parent, message, null);
        }

    /**
     * Shows a question-message dialog requesting input from the user,
     * parented to {@code parent}, with the given initial value.
     *
     * @param   parent              the parent <code>Component</code> for
     *                              the dialog
     * @param   message             the <code>Object</code> to display
     * @param   initValue           the initial input value, or null
     * @return  user's input, or {@code null} meaning the user canceled the input
     */
    public static String showInputDialog(
        Component parent,
        Object message,
        String initValue)
        {
        Object result = null;

        result = showInputDialogTimeout(DFT_TIMEOUT, parent, message,
            i18n.getString("ModalDialog.dftInputTitle"),
            JOptionPane.QUESTION_MESSAGE, true, JOptionPane.OK_CANCEL_OPTION,
            null, null, initValue, null);
        if (result == null)
            return null;
        if (result == ModalDialog.UNINITIALIZED_VALUE)
            return null;
        else
            return result.toString();
        }

    /**
     * Shows a dialog requesting input from the user, with the given title
     * and message type and no initial value.
     *
     * @param   parent              the parent <code>Component</code> for
     *                              the dialog
     * @param   message             the <code>Object</code> to display
     * @param   title               the <code>String</code> to display in the
     *                              dialog title bar
     * @param   messageType         the type of message to be displayed:
     *                              {@code ERROR_MESSAGE},
     *                              {@code INFORMATION_MESSAGE},
     *                              {@code WARNING_MESSAGE},
     *                              {@code QUESTION_MESSAGE},
     *                              or {@code PLAIN_MESSAGE}
     * @return  user's input, or {@code null} meaning the user canceled the input
     * @see     #showInputDialog(java.awt.Component, java.lang.Object)
     */
    public static String showInputDialog(
        Component parent,
        Object message,
        String title,
        int messageType)
        {
        return showInputDialog(parent, message, title, messageType, null);
        }

    /**
     * Shows a dialog requesting input from the user, with the given title,
     * message type and initial value.
     *
     * @param   parent              the parent <code>Component</code> for
     *                              the dialog
     * @param   message             the <code>Object</code> to display
     * @param   title               the <code>String</code> to display in the
     *                              dialog title bar
     * @param   messageType         the type of message to be displayed:
     *                              {@code ERROR_MESSAGE},
     *                              {@code INFORMATION_MESSAGE},
     *                              {@code WARNING_MESSAGE},
     *                              {@code QUESTION_MESSAGE},
     *                              or {@code PLAIN_MESSAGE}
     * @param   initValue           the initial input value, or null
     * @return  user's input, or {@code null} meaning the user canceled the input
     * @see     #showInputDialog(java.awt.Component, java.lang.Object)
     */
    public static String showInputDialog(
        Component parent,
        Object message,
        String title,
        int messageType,
        String initValue)
        {
        Object result = null;

        result = showInputDialogTimeout(DFT_TIMEOUT, parent, message, title,
            messageType, true, JOptionPane.OK_CANCEL_OPTION, null, null,
            initValue, null);
        if (result == null)
            return null;
        if (result == ModalDialog.UNINITIALIZED_VALUE)
            return null;
        else
            return result.toString();
        }

    /**
     * Brings up a dialog with a specified icon, where the initial
     * choice is determined by the
     * {@code initialValue} parameter and
     * the number of choices is determined by the
     * {@code optionType} parameter.
     * <p>
     * If {@code optionType} is {@code YES_NO_OPTION}, or
     * {@code YES_NO_CANCEL_OPTION}
     * and the {@code options} parameter is {@code null},
     * then the options are
     * supplied by the look and feel.
     * <p>
     * The {@code messageType} parameter is primarily used to supply
     * a default icon from the look and feel.
     *
     * @param   parent          the parent <code>Component</code> for the
     *                          dialog
     * @param   message         the <code>Object</code> to display
     * @param   title           the <code>String</code> to display in
     *                          the dialog title bar
     * @param   optionType      an int designating the options available on the dialog:
     *                          {@code YES_NO_OPTION},
     *                          {@code YES_NO_CANCEL_OPTION},
     *                          or {@code OK_CANCEL_OPTION}
     * @param   messageType     an int designating the message type:
     *                          {@code ERROR_MESSAGE},
     *                          {@code INFORMATION_MESSAGE},
     *                          {@code WARNING_MESSAGE},
     *                          {@code QUESTION_MESSAGE},
     *                          or {@code PLAIN_MESSAGE}
     * @param   icon            the <code>Icon</code> image to display
     * @param   options         an array of objects indicating the possible
     *                          choices the user can make; if this parameter is
     *                          <code>null</code>, the options are determined
     *                          by the Look and Feel
     * @param   initialValue    the object that represents the default selection
     *                          for the dialog; can be
     *                          <code>null</code>
     * @return  an integer indicating the option chosen by the user,
     *          or -1 if none was chosen
     */
    public static int showOptionDialog(
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        Object[] options,
        Object initialValue)
        {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title,
            messageType, true, optionType, icon, options, initialValue, null);
        }

    /**
     * Brings up a dialog with a specified icon, where the initial
     * choice is determined by the
     * {@code initialValue} parameter and
     * the number of choices is determined by the
     * {@code optionType} parameter.
     * <p>
     * If {@code optionType} is {@code YES_NO_OPTION}, or
     * {@code YES_NO_CANCEL_OPTION}
     * and the {@code options} parameter is {@code null},
     * then the options are
     * supplied by the look and feel.
     * <p>
     * The {@code messageType} parameter is primarily used to supply
     * a default icon from the look and feel.
     *
     * @param   parent          the parent <code>Component</code> for the
     *                          dialog
     * @param   message         the <code>Object</code> to display
     * @param   title           the <code>String</code> to display in
     *                          the dialog title bar
     * @param   optionType      an int designating the options available on the dialog:
     *                          {@code YES_NO_OPTION},
     *                          {@code YES_NO_CANCEL_OPTION},
     *                          or {@code OK_CANCEL_OPTION}
     * @param   messageType     an int designating the message type:
     *                          {@code ERROR_MESSAGE},
     *                          {@code INFORMATION_MESSAGE},
     *                          {@code WARNING_MESSAGE},
     *                          {@code QUESTION_MESSAGE},
     *                          or {@code PLAIN_MESSAGE}
     * @param   icon            the <code>Icon</code> image to display
     * @param   options         an array of objects indicating the possible
     *                          choices the user can make; if this parameter is
     *                          <code>null</code>, the options are determined
     *                          by the Look and Feel
     * @param   initialValue    the object that represents the default selection
     *                          for the dialog; can be
     *                          <code>null</code>
     * @param   focus           the initially focused object - if
     *                          non-null, an instance of {@code Component}
     *                          denotes an explicit object to focus on, and an
     *                          instance of {@code Class} indicates a
     *                          subclass of {@code Component} to search
     *                          for.
     * @return  an integer indicating the option chosen by the user,
     *          or -1 if none was chosen
     */
    public static int showOptionDialog(
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        Object[] options,
        Object initialValue,
        Object focus)
        {
        return showDialogTimeout(DFT_TIMEOUT, parent, message, title,
            messageType, true, optionType, icon, options, initialValue, focus);
        }

    /**
     * Prompts user for a password, which is returned as an array of characters.
     * The <code>parent</code> is used to position the dialog window.  The
     * <code>prompt</code> parameter is included in the dialog.
     *
     * @param   parent  Who we're asking for a password on behalf of; identifies
     *                  the main window we belong to.
     * @param   prompt  Tells the user what to fill in
     * @return  the password the user filled in, or null if the dialog was
     *          not accepted with OK
     */
    public static char[] showPasswordDialog(
        Component parent,
        String prompt,
        String title)
        {
        return showPasswordDialog(parent, prompt, title, null);
        }

    /**
     * Prompts user for a password, which is returned as an array of characters.
     * The <code>parent</code> is used to position the dialog window.  The
     * <code>prompt</code> parameter is included in the dialog, followed by
     * the entries of the extraMessages array.
     *
     * @param   parent  Who we're asking for a password on behalf of; identifies
     *                  the main window we belong to.
     * @param   prompt  Tells the user what to fill in
     * @param   extraMessages  An array of message objects that
     *                  are included in the message part of the dialog,
     *                  after the main message.
     * @return  the password the user filled in, or null if the dialog was
     *          not accepted with OK
     */
    public static char[] showPasswordDialog(
        Component parent,
        String prompt,
        String title,
        Object[] extraMessages)
        {
            final CPasswordField pw = new CPasswordField(20);
            // Removes the field's own Enter binding so that keystroke is not handled by the field.
            pw.getKeymap().removeKeyStrokeBinding(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

            // Prompt and field come first, then the extras in order; two extra messages give a
            // four-entry array.
            int count = 2 + (extraMessages != null ? extraMessages.length : 0);
            Object[] message = new Object[count];
            message[0] = prompt;
            message[1] = pw;
            if (extraMessages != null)
                {
                for (int ix = 0; ix < extraMessages.length; ix++)
                    message[2 + ix] = extraMessages[ix];
                }
            // pw is both the initial value and the focus target, so the field has focus when the
            // dialog opens.
            int which = showDialogTimeout(DFT_TIMEOUT, parent, message,
                title, JOptionPane.QUESTION_MESSAGE, true,
                JOptionPane.OK_CANCEL_OPTION, null, null, pw, pw);
            // Any result other than OK, including -1 for a closed dialog, returns null.
            if (which != JOptionPane.OK_OPTION)
                return null;
            return pw.getPassword();
        }

    /**
     * Prompts user for a password, which is returned as an array of characters.
     * The <code>parent</code> is used to position the dialog window.  The
     * <code>prompt1</code> parameter is included in the dialog, and the dialog
     * prompts twice for the password to thwart typos.  An empty password or
     * mismatch will cause the dialog to be shown again.
     *
     * @param   parent  Who we're asking for a password on behalf of; identifies
     *                  the main window we belong to.
     * @param   prompt1 The password prompt
     * @param   prompt2 The repeat-password prompt
     * @return  the password the user filled in, or null if the dialog was
     *          not accepted with OK
     */
    public static char[] showNewPasswordDialog(
        Component parent,
        String prompt1,
        String prompt2,
        String title)
        {
        return showNewPasswordDialog(parent, prompt1, prompt2, title, null,
            true);
        }

    /**
     * Prompts user for a password, which is returned as an array of characters.
     * The <code>parent</code> is used to position the dialog window.  The
     * <code>prompt1</code> parameter is included in the dialog, and the dialog
     * prompts twice for the password to thwart typos.  An empty password or
     * mismatch will cause the dialog to be shown again.
     *
     * @param   parent  Who we're asking for a password on behalf of; identifies
     *                  the main window we belong to.
     * @param   prompt1 The password prompt
     * @param   prompt2 The repeat-password prompt
     * @return  the password the user filled in, or null if the dialog was
     *          not accepted with OK
    */
    public static char[] showNewPasswordDialog(
        Component parent,
        String prompt1,
        String prompt2,
        String title,
        Object[] extraMessages)
        {
        return showNewPasswordDialog(parent, prompt1, prompt2, title,
            extraMessages, true);
        }

    /**
     * Prompts user for a password, which is returned as an array of characters.
     * The <code>parent</code> is used to position the dialog window.  The
     * <code>prompt1</code> parameter is included in the dialog, and the dialog
     * prompts twice for the password to thwart typos.  An empty password or
     * mismatch will cause the dialog to be shown again.
     *
     * @param   parent  Who we're asking for a password on behalf of; identifies
     *                  the main window we belong to.
     * @param   prompt1 The password prompt
     * @param   prompt2 The repeat-password prompt
     * @param   allowBlank currently not consulted
     * @return  the password the user filled in, or null if the dialog was
     *          not accepted with OK
     */
    public static char[] showNewPasswordDialog(
        Component parent,
        String prompt1,
        String prompt2,
        String title,
        Object[] extraMessages,
        boolean allowBlank)
        {
        final CPasswordField pw1 = new CPasswordField(20);
        pw1.getKeymap().removeKeyStrokeBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        final CPasswordField pw2 = new CPasswordField(20);
        pw2.getKeymap().removeKeyStrokeBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        // Each component takes the rest of its row, so every item sits on its own line, stretched
        // horizontally and anchored left.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;

        content.add(new JLabel(prompt1), gbc);
        // 3 pixels above each field ties it to its label, and 6 pixels separate the groups and the
        // extra messages.
        gbc.insets.top = 3;
        content.add(pw1, gbc);
        gbc.insets.top = 6;
        content.add(new JLabel(prompt2), gbc);
        gbc.insets.top = 3;
        content.add(pw2, gbc);

        gbc.insets.top = 6;
        if (extraMessages != null)
            {
            for (int ix = 0; ix < extraMessages.length; ix++)
                {
                if (extraMessages[ix] != null)
                    {
                    Component c = null;
                    // Components are added as given, icons are wrapped in a label, and anything
                    // else is shown through toString(). Null entries are skipped.
                    if (extraMessages[ix] instanceof Component)
                        c = (Component)extraMessages[ix];
                    else if (extraMessages[ix] instanceof Icon)
                        c = new JLabel((Icon)extraMessages[ix]);
                    else
                        c = new JLabel(extraMessages[ix].toString());
                    content.add(c, gbc);
                    }
                }
            }

        // This is resolved now because the verifier's error dialogs need a parent; run() resolves
        // it again from this component when the request is shown.
        final Component parentComponent = findShowingAncestor(parent);
        // The panel is passed as the message, so formatMessage() is skipped; pw1 receives the
        // initial focus.
        QueuedRequest req = makeRequest(DFT_TIMEOUT, parentComponent, content,
            title, JOptionPane.QUESTION_MESSAGE, true,
            JOptionPane.OK_CANCEL_OPTION, null, null, null, false, pw1, false);
        // The verifier runs after each show() returns, while this request is still current.
        // Returning false shows the same dialog again.
        req.setVerifier(
            new Verifier()
                {
                public boolean verify(Object selection, Object context)
                    {
                    // A closed dialog (null) and any choice other than OK are accepted without
                    // checks, so Cancel always ends the dialog.
                    if (selection == null)
                        return true;
                    int which = ((Number)selection).intValue();
                    if (which != JOptionPane.OK_OPTION)
                        return true;
                    char[] pass1 = pw1.getPassword();
                    char[] pass2 = pw2.getPassword();
                    boolean match = true;
                    boolean blank = true;
                    // Blank means every character is a space. An empty array runs no iterations
                    // and stays blank, so an empty password is rejected as well.
                    for (int ix = 0; ix < pass1.length; ix++)
                        {
                        if (pass1[ix] != ' ')
                            {
                            blank = false;
                            break;
                            }
                        }
                    // Lengths must match before characters are compared; "abc" against "abcd"
                    // fails here.
                    if (pass1.length == pass2.length)
                        {
                        for (int i = 0; i < pass1.length; i++)
                            {
                            if (pass1[i] != pass2[i])
                                {
                                match = false;
                                break;
                                }
                            }
                        }
                    else
                        match = false;
                    // Zero the fetched arrays once compared so the typed characters do not stay in
                    // them. The returned password is read again from pw1 after the dialog closes.
                    for (int ix = 0; ix < pass1.length; ix++)
                        pass1[ix] = 0;
                    for (int ix = 0; ix < pass2.length; ix++)
                        pass2[ix] = 0;
                    // Mismatch is reported before blankness, so two different entries get the
                    // mismatch message even when the first is all spaces.
                    if (!match)
                        {
                        // Phantom pauses bracket this extra dialog just as the processor brackets
                        // queued ones.
                        try { if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY); }
                        catch (InterruptedException iex) {}
                        // The error is shown with JOptionPane directly rather than through this
                        // class. When the verifier runs on the processor thread, a queued dialog
                        // waited for here would sit behind the very request that is running it.
                        JOptionPane.showMessageDialog(parentComponent,
                            i18n.getString("ModalDialog.passwordMismatch"),
                            title, JOptionPane.ERROR_MESSAGE);
                        try { if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY); }
                        catch (InterruptedException iex) {}
                        return false;
                        }
                    if (blank)
                        {
                        try { if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY); }
                        catch (InterruptedException iex) {}
                        JOptionPane.showMessageDialog(parentComponent,
                            i18n.getString("ModalDialog.passwordBlank"),
                            title, JOptionPane.ERROR_MESSAGE);
                        try { if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY); }
                        catch (InterruptedException iex) {}
                        return false;
                        }
                    return true;
                    }
                },
            null);

        // OK comes back only after the verifier accepted it, so at that point the fields matched
        // and were not blank.
        int which = req.queueRequestIntResult();
        if (which != JOptionPane.OK_OPTION)
            return null;
        return pw1.getPassword();
        }

    /**
     * Shows a modal dialog using the supplied optionPane as the content.
     *
     * @param   parent  the parent <code>Component</code> for the
     *                  dialog
     * @param   optionPane the option pane to display
     * @param   title   the <code>String</code> to display in
     *                  the dialog title bar
     */
    public static void showCustomDialog(
        Component parent,
        JOptionPane optionPane,
        String title)
        {
        QueuedRequest req = makeRequest(DFT_TIMEOUT, parent, title,
                                        optionPane, null, false);
        // Waits until the dialog closes; the answer stays in optionPane for the caller to read.
        req.queueRequest();
        }

    /**
     * Shows a modal dialog using the supplied optionPane as the content.
     *
     * @param   parent  the parent <code>Component</code> for the
     *                  dialog
     * @param   optionPane the option pane to display
     * @param   title   the <code>String</code> to display in
     *                  the dialog title bar
     * @param   focus           the initially focused object - if
     *                          non-null, an instance of {@code Component}
     *                          denotes an explicit object to focus on, and an
     *                          instance of {@code Class} indicates a
     *                          subclass of {@code Component} to search
     *                          for.
     */
    public static void showCustomDialog(
        Component parent,
        JOptionPane optionPane,
        String title,
        Object focus)
        {
        QueuedRequest req = makeRequest(DFT_TIMEOUT, parent, title, optionPane,
            focus, false);
        req.queueRequest();
        }

    /**
     * Shows a modal dialog using the supplied optionPane as the content.
     *
     * @param   timeout         timeout time in seconds for the dialog
     * @param   parent          the parent <code>Component</code> for the
     *                          dialog
     * @param   optionPane      the option pane to display
     * @param   title           the <code>String</code> to display in
     *                          the dialog title bar
     */
    public static void showCustomDialogTimeout(
        int timeout,
        Component parent,
        JOptionPane optionPane,
        String title)
        {
        showCustomDialogTimeout(timeout, parent, optionPane, title, null);
        }

    /**
     * Shows a modal dialog using the supplied optionPane as the content.
     *
     * @param   timeout         timeout time in seconds for the dialog
     * @param   parent          the parent <code>Component</code> for the
     *                          dialog
     * @param   optionPane      the option pane to display
     * @param   title           the <code>String</code> to display in
     *                          the dialog title bar
     * @param   focus           the initially focused object - if
     *                          non-null, an instance of {@code Component}
     *                          denotes an explicit object to focus on, and an
     *                          instance of {@code Class} indicates a
     *                          subclass of {@code Component} to search
     *                          for.
     */
    public static void showCustomDialogTimeout(
        int timeout,
        Component parent,
        JOptionPane optionPane,
        String title,
        Object focus)
        {
        QueuedRequest req =
            makeRequest(timeout, parent, title, optionPane, focus, false);
        req.queueRequest();
        }

    /////////////////////////////////////////////////////////////////////////
    // Backend methods

    /**
     * Make the appropriate type of dialog request that is part of a message
     * display operation. Display the dialog and return its result.
     *
     * @param   timeout         timeout time in seconds for the dialog
     * @param   parent          the parent <code>Component</code> for the
     *                          dialog
     * @param   message         the <code>Object</code> to display
     * @param   title           the <code>String</code> to display in
     *                          the dialog title bar
     * @param   msgType         an int designating the message type.
     *                          (e.g, {@code ERROR_MESSAGE},
     *                          {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
     *                          {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE})
     * @param   useOptType      when true, use optType; otherwise no options
     * @param   optType         an int designating the options available on the dialog:
     *                          {@code YES_NO_OPTION},
     *                          {@code YES_NO_CANCEL_OPTION},
     *                          or {@code OK_CANCEL_OPTION}
     * @param   icon            the <code>Icon</code> image to display
     * @param   options         an array of objects indicating the possible
     *                          choices the user can make; if this parameter is
     *                          <code>null</code>, the options are determined
     *                          by the Look and Feel
     * @param   initValue       the initial selection value; can be
     *                          <code>null</code>
     * @param   focus           the initially focused object - if
     *                          non-null, an instance of {@code Component}
     *                          denotes an explicit object to focus on, and an
     *                          instance of {@code Class} indicates a
     *                          subclass of {@code Component} to search
     *                          for.
     * @return  an integer indicating the option chosen by the user,
     *          or -1 if none was chosen
     */
    private static int showDialogTimeout(
        int timeout,
        Component parent,
        Object message,
        String title,
        int msgType,
        boolean useOptType,
        int optType,
        Icon icon,
        Object[] options,
        Object initValue,
        Object focus)
        {
        QueuedRequest req = makeRequest(timeout, parent, message, title,
            msgType, useOptType, optType, icon, options, initValue, false,
            focus, false);
        // Blocks until the dialog is answered, or runs directly on the event thread, and converts
        // the result to an int.
        return req.queueRequestIntResult();
        }

    /**
     * Make the appropriate type of dialog request that is part of a message
     * display operation. Display the dialog and return its result.
     *
     * @param   timeout         timeout time in seconds for the dialog
     * @param   parent          the parent <code>Component</code> for the
     *                          dialog
     * @param   message         the <code>Object</code> to display
     * @param   title           the <code>String</code> to display in
     *                          the dialog title bar
     * @param   msgType         an int designating the message type.
     *                          (e.g, {@code ERROR_MESSAGE},
     *                          {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
     *                          {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE})
     * @param   useOptType      when true, use optType; otherwise no options
     * @param   optType         an int designating the options available on the dialog:
     *                          {@code YES_NO_OPTION},
     *                          {@code YES_NO_CANCEL_OPTION},
     *                          or {@code OK_CANCEL_OPTION}
     * @param   icon            the <code>Icon</code> image to display
     * @param   options         an array of objects indicating the possible
     *                          choices the user can make; if this parameter is
     *                          <code>null</code>, the options are determined
     *                          by the Look and Feel
     * @param   initValue       the initial selection value; can be
     *                          <code>null</code>
     * @param   focus           the initially focused object - if
     *                          non-null, an instance of {@code Component}
     *                          denotes an explicit object to focus on, and an
     *                          instance of {@code Class} indicates a
     *                          subclass of {@code Component} to search
     *                          for.
     * @param   alwaysOnTop     force modal dialog to be on top of all
     *                          other windows
     * @return  an integer indicating the option chosen by the user,
     *          or -1 if none was chosen
     */
    private static int showDialogTimeout(
        int timeout,
        Component parent,
        Object message,
        String title,
        int msgType,
        boolean useOptType,
        int optType,
        Icon icon,
        Object[] options,
        Object initValue,
        Object focus,
        boolean alwaysOnTop)
        {
        QueuedRequest req = makeRequest(timeout, parent, message, title,
            msgType, useOptType, optType, icon, options, initValue, false,
            focus, alwaysOnTop);
        return req.queueRequestIntResult();
        }

    /**
     * Make a dialog request that is part of a message display operation and
     * queue it without waiting for the dialog to close.
     */
    private static void showDialogAsync(
        int timeout,
        Component parent,
        Object message,
        String title,
        int msgType,
        boolean useOptType,
        int optType,
        Icon icon,
        Object[] options,
        Object initValue,
        Object focus)
        {
        QueuedRequest req = makeRequest(timeout, parent, message, title,
            msgType, useOptType, optType, icon, options, initValue, false,
            focus, false);
        // Queued without waiting, even from the event thread, so this returns before the dialog is
        // shown and its result is discarded.
        req.queueRequest(false);
        }

    /**
     * Make an input dialog request, display the dialog and return its
     * input value.
     */
    private static Object showInputDialogTimeout(
        int timeout,
        Component parent,
        Object message,
        String title,
        int msgType,
        boolean useOptType,
        int optType,
        Icon icon,
        Object[] options,
        Object initValue,
        Object focus)
        {
        QueuedRequest req = makeRequest(timeout, parent, message, title,
            msgType, useOptType, optType, icon, options, initValue, true,
            focus, false);
        // Returns the raw input value; callers map null and UNINITIALIZED_VALUE to a null string.
        return req.queueRequest();
        }

    /**
     * Make a dialog request that is part of a message display operation.
     * The request is not queued; the caller queues it.
     *
     * @param   timeout         timeout time in seconds for the dialog
     * @param   parent          the parent <code>Component</code> for the
     *                          dialog
     * @param   message         the <code>Object</code> to display
     * @param   title           the <code>String</code> to display in
     *                          the dialog title bar
     * @param   msgType         an int designating the message type.
     *                          (e.g, {@code ERROR_MESSAGE},
     *                          {@code INFORMATION_MESSAGE}, {@code WARNING_MESSAGE},
     *                          {@code QUESTION_MESSAGE}, or {@code PLAIN_MESSAGE})
     * @param   useOptType      when true, use optType; otherwise no options
     * @param   optType         an int designating the options available on the dialog:
     *                          {@code YES_NO_OPTION},
     *                          {@code YES_NO_CANCEL_OPTION},
     *                          or {@code OK_CANCEL_OPTION}
     * @param   icon            the <code>Icon</code> image to display
     * @param   options         an array of objects indicating the possible
     *                          choices the user can make; if this parameter is
     *                          <code>null</code>, the options are determined
     *                          by the Look and Feel
     * @param   initValue       the initial selection value; can be
     *                          <code>null</code>
     * @param   input           true when the value is an input value; selection
     *                          otherwise
     * @param   focus           the initially focused object - if
     *                          non-null, an instance of {@code Component}
     *                          denotes an explicit object to focus on, and an
     *                          instance of {@code Class} indicates a
     *                          subclass of {@code Component} to search
     *                          for.
     * @return  a {@code QueuedRequest} object whose {@code result}
     *          field holds the dialog's value once the request has been
     *          processed.
     */
    private static QueuedRequest makeRequest(
        int timeout,
        Component parent,
        Object message,
        String title,
        int msgType,
        boolean useOptType,
        int optType,
        Icon icon,
        Object[] options,
        Object initValue,
        boolean input,
        Object focus,
        boolean alwaysOnTop)
        {
        Object msg = message;
        // Only String messages are wrapped; arrays, components and other objects reach the pane
        // unchanged.
        if (msg instanceof String)
            msg = formatMessage((String)message);

        JOptionPane opt = new JOptionPane(msg, msgType);
        opt.setWantsInput(input);
        // Without useOptType the pane keeps its default option type.
        if (useOptType)
            opt.setOptionType(optType);
        if (icon != null)
            opt.setIcon(icon);
        if (options != null)
            opt.setOptions(options);
        // A null initValue leaves the pane's initial selection untouched.
        if (initValue != null)
            opt.setInitialSelectionValue(initValue);
        QueuedRequest req
            = makeRequest(timeout, parent, title, opt, focus, alwaysOnTop);
        // Options are also stored on the request so queueRequestIntResult() can map the chosen
        // object back to its index.
        if (options != null)
            req.setOptions(options);
        return req;
        }

    /**
     * Make a dialog request that shows the given option pane.
     * The request is not queued; the caller queues it.
     *
     * @param   timeout         timeout time in seconds for the dialog
     * @param   parent          the parent <code>Component</code> for the
     *                          dialog
     * @param   title           the <code>String</code> to display in
     *                          the dialog title bar
     * @param   opt             the option pane to display
     * @param   focus           the initially focused object - if
     *                          non-null, an instance of {@code Component}
     *                          denotes an explicit object to focus on, and an
     *                          instance of {@code Class} indicates a
     *                          subclass of {@code Component} to search
     *                          for.
     * @param   alwaysOnTop     force modal dialog to be on top of all
     *                          other windows
     * @return  a {@code QueuedRequest} object whose {@code result}
     *          field holds the dialog's value once the request has been
     *          processed.
     */
    private static QueuedRequest makeRequest(
        int timeout,
        Component parent,
        String title,
        JOptionPane opt,
        Object focus,
        boolean alwaysOnTop)
        {
        // Checked at creation, so a bad focus argument fails on the caller's thread instead of on
        // the processor.
        if (!(focus instanceof Component) && !(focus instanceof Class)
            && focus != null)
            {
            throw new IllegalArgumentException("Invalid initial focus: "
                + focus);
            }

        // Passing false runs the request on the processor thread, so its modal show() blocks that
        // thread rather than the event thread. The anonymous class reads makeRequest's parameters,
        // so they must stay unassigned in this method.
        QueuedRequest req = new QueuedRequest(false)
            {
            Component initFocus;
            private Class initFocusClass;
            private int focusWeight;
            volatile JDialog dlg;
            private boolean reparented;
            private WindowListener wListener;

            // Releases the reveal lock after the post-open delay, unless run() has already
            // released it. Scheduled when a window opens, and again when a dialog is reshown.
            LightweightTimer revealer
                = new LightweightTimer((byte)2,
                new Runnable()
                {
                public void run()
                    {
                    // Same read-clear-release step as in run(); the id may already be released
                    // and cleared there if show() returned first.
                    int tmp = revealLockID;
                    if (tmp != 0)
                        {
                        revealLockID = 0;
                        releaseRevealLock(tmp);
                        }
                    }
                });

            {
            // An explicit component wins. A Class starts a search for its first instance, and with
            // neither, the search picks by getInputPriority().
            initFocus = focus instanceof Component ? (Component)focus : null;
            initFocusClass = focus instanceof Class ? (Class)focus : null;
            // Starts at the maximum. The first component visited by the weighted search replaces
            // it anyway through the initFocus == null test.
            focusWeight = Integer.MAX_VALUE;
            dlg = null;
            reparented = false;

            // One listener serves every dialog this request shows, including reshows after a
            // rejected verification and replacements made by reparenting, so its flags span all of
            // them.
            wListener = new WindowAdapter()
                {
                // Set while a timeout is pending, and cleared when it fires or the window closes.
                volatile LightweightTimer watchdog = null;
                volatile boolean gotFocus = false;

                LightweightTimer focusizer
                    = new LightweightTimer((byte)2,
                    new Runnable()
                    {
                    public void run()
                        {
                        if (gotFocus)	// If focus already assigned, ignore req
                            return;
                        gotFocus = true;

                        // Without an explicit target, search the option pane. If a given Class has
                        // no instance in the pane, initFocus stays null and the pane's own initial
                        // value gets focus.
                        if (initFocus == null)
                            findInitFocusComponent(opt);
                        if (initFocus != null)
                            initFocus.requestFocus();
                        else
                            opt.selectInitialValue();
                        }
                    });

                // Focus is assigned on the first activation only. Later activations, including
                // those of a reshown or reparented dialog, do nothing.
                public void windowActivated(WindowEvent we)
                    {
                    if (gotFocus || focusizer == null)
                        return;
                        // Fire a delayed timer to focusize to the appropriate
                        // component:
                        Debug.swingInvokeLater(new Runnable()
                        { public void run() {
                        // Scheduled through the event queue and then 133 ms later, rather than
                        // inside the activation event itself.
                        if (focusizer != null)
                            focusizer.scheduleIn(133);
                        }
                        });
                    }

                public void windowOpened(WindowEvent we)
                {
                    // Fire a delayed timer to release the reveal lock.
                    Debug.swingInvokeLater(new Runnable()
                    {
                    public void run()
                        {
                        // The lock stays held for REVEAL_LOCK_RELEASE_DELAY ms (500) after the
                        // window opened.
                        revealer.scheduleIn(REVEAL_LOCK_RELEASE_DELAY);
                        // Floating is applied after opening and only where the platform supports
                        // it; elsewhere alwaysOnTop has no effect.
                        if (alwaysOnTop && Platform.isFloatingSupported())
                            Platform.setFloating(dlg, true);
                        }
                    });

                // Only a positive timeout starts a watchdog, and only when none is pending; 0 and
                // -1 (DFT_TIMEOUT, NEVER_TIMEOUT) never do.
                if (timeout > 0 && watchdog == null)
                    {
                    watchdog = new LightweightTimer(
                        (byte)2,
                        new Runnable()
                        {
                        public void run()
                            {
                            // Hiding ends the modal show() in run() without a user choice. The
                            // pane's value is left as it was, which for an untouched pane is
                            // UNINITIALIZED_VALUE; queueRequestIntResult() turns that into -1.
                            JDialog d = dlg;
                            watchdog = null;
                            if (d != null && d.isVisible())
                                d.setVisible(false);
                            }
                        });
                    // Seconds to milliseconds: a 30 second timeout is scheduled at 30000.
                    watchdog.scheduleIn(timeout * 1000);
                    }
                    }

                // Closing the window cancels a pending watchdog, so it cannot hide a later dialog
                // that reuses this listener.
                public void windowClosed(WindowEvent we)
                    {
                    if (watchdog != null)
                        {
                        watchdog.cancel();
                        watchdog = null;
                        }
                    }
                };
            }

            // Reached only when no explicit focus component was given.
            final void findInitFocusComponent(Component cmp)
                {
                if (initFocusClass == null)
                    findInitFocusComponentByWeight(cmp);
                else
                    findInitFocusComponentByClass(cmp);
                }

            private void findInitFocusComponentByWeight(Component cmp)
                {
                int cur = getInputPriority(cmp);
                // The test is strictly greater, so among equal priorities the first component
                // found depth-first keeps the focus. A pane holding a label (1), a button (3) and
                // an editable text field (10) focuses the text field.
                if (cur > focusWeight || initFocus == null)
                    {
                    initFocus = cmp;
                    focusWeight = cur;
                    }
                // Every descendant is visited, including children of invisible or disabled
                // containers; each is ranked by its own state only.
                if (cmp instanceof Container)
                    {
                    Component[] list = ((Container)cmp).getComponents();
                    for (int ix = 0; ix < list.length; ix++)
                        findInitFocusComponentByWeight(list[ix]);
                    }
                }

            private void findInitFocusComponentByClass(Component cmp)
                {
                // The first instance in depth-first order wins. focusWeight set to the maximum is
                // the "found" marker checked below.
                if (initFocusClass.isInstance(cmp))
                    {
                    initFocus = cmp;
                    focusWeight = Integer.MAX_VALUE;
                    return;
                    }
                if (cmp instanceof Container)
                    {
                    Component[] list = ((Container)cmp).getComponents();
                    for (int ix = 0; ix < list.length; ix++)
                        {
                        findInitFocusComponentByClass(list[ix]);
                        // Stop scanning siblings once a match has been recorded deeper down.
                        if (initFocus != null
                            && focusWeight == Integer.MAX_VALUE)
                            break;
                        }
                    }
                }

            public void run()
                {
                // curRequest is restored in the finally block. When a request runs directly on the
                // event thread while another is showing, the outer one becomes current again
                // afterwards, and reparentShowingDialog() targets it.
                QueuedRequest savedRequest = curRequest;
                curRequest = this;
                if (UtilDebug.MODAL_DIALOG.show())
                    Debug.message(this, "run", "Executing request: " + this);
                try
                    {
                    // Find the parent for the dialog, applying any parent
                    // remapping, and create the dialog.
                    Class c;
                    // Parent lookup, remapping and dialog creation happen under the ModalDialog
                    // class monitor. setParentRemapping() and reparentDialog() hold the same
                    // monitor, because loadClass() returns the same Class object, so remapFrom,
                    // remapTo and dlg are always seen together.
                    synchronized (c = modalDialogClass == null ?
                        (modalDialogClass = loadClass(
                            "com.dormelio.gui.ModalDialog"))
                            : modalDialogClass)
                        {
                        Component parentComponent = findShowingAncestor(parent);
                        Window w = findWindow(parentComponent);
                        // Remapping applies only when the showing ancestor's window is remapFrom
                        // itself. If nothing is showing, the window is null and no remap happens.
                        if (remapFrom != null && w == remapFrom)
                            parentComponent = remapTo;
                        dlg = opt.createDialog(parentComponent, title);
                        // pack() comes before positionWindow() so the bounds being centred are the
                        // dialog's preferred size.
                        dlg.pack();
                        dlg.addWindowListener(wListener);
                        positionWindow(dlg, parentComponent);
                        // Cleared here so a stale flag from an earlier pass cannot make the loop
                        // below reshow.
                        reparented = false;
                        if (UtilDebug.MODAL_DIALOG.show())
                            Debug.message(this, "run", "Created dialog: " + dlg);
                        }

                    // Each pass shows dlg modally, and show() blocks until the dialog is hidden or
                    // disposed. The loop repeats when reparentDialog() swapped the dialog or when
                    // the verifier rejects the result. It exits only through the return after
                    // dispose().
                    // The dialog of the previous pass; showing the same dialog again reports no
                    // new windowOpened event.
                    JDialog shownDialog = null;
                    while (true)
                        {
                        // The reveal lock is taken just before the window appears. The revealer
                        // timer releases it REVEAL_LOCK_RELEASE_DELAY ms after windowOpened, and
                        // the finally block releases it if that has not happened by the time
                        // show() returns. An id of 0 means no lock is held.
                        revealLockID = acquireRevealLock();
                        // A dialog shown before may not report a new windowOpened event, so its
                        // release is timed from here instead.
                        if (dlg == shownDialog)
                            revealer.scheduleIn(REVEAL_LOCK_RELEASE_DELAY);
                        shownDialog = dlg;
                        try { dlg.show(); }
                        finally
                            {
                            // Read, clear, then release, so that whichever of this block and the
                            // revealer timer runs second sees 0 and skips the release; an id is
                            // meant for one unlock only.
                            int tmp = revealLockID;
                            if (tmp != 0)
                                {
                                revealLockID = 0;
                                releaseRevealLock(tmp);
                                }
                            }

                        // If the dialog was replaced by one on a new parent,
                        // show the replacement.
                        synchronized (c = modalDialogClass == null ?
                            (modalDialogClass = loadClass(
                                "com.dormelio.gui.ModalDialog"))
                                : modalDialogClass)
                            {
                            // Set by reparentDialog() after it swapped dlg for a dialog on the new
                            // parent and disposed the old one. The old show() returning is not a
                            // user answer, so the new dlg is shown without reading a result.
                            if (reparented)
                                {
                                reparented = false;
                                if (UtilDebug.MODAL_DIALOG.show())
                                    Debug.message(this, "run",
                                        "Detected reparenting, reshowing: "
                                        + this);
                                continue;
                                }
                            }

                        // Fetch the results of the dialog presentation,
                        // then loop if the configured verifier precludes us
                        // from accepting the dialog selection.
                        boolean invalid = false;
                        // Input dialogs report the input value; others report the chosen option,
                        // which queueRequestIntResult() converts.
                        if (opt.getWantsInput())
                            result = opt.getInputValue();
                        else
                            result = opt.getValue();
                        // On rejection the same dlg, not yet disposed, is shown again with the
                        // entries as the user left them.
                        if (verifier != null)
                            invalid = !verifier.verify(result, verifierContext);
                        if (!invalid)
                            {
                            // Disposed only once a result is accepted; hidden dialogs are reused
                            // across verifier retries.
                            dlg.dispose();
                            return;
                            }
                        }
                    }
                finally { curRequest = savedRequest; }
                }

            // Swap the showing dialog for one parented to newParent. The win argument is not
            // consulted, so the current request moves whatever its parent was. This runs on the
            // caller's thread while run() is blocked in show(); it only sets state and leaves the
            // reshowing to run().
            protected void reparentDialog(Window win, Component newParent)
                {
                Class c;
                synchronized (c = modalDialogClass == null ?
                    (modalDialogClass = loadClass(
                        "com.dormelio.gui.ModalDialog"))
                        : modalDialogClass)
                    {
                    // Replace the current dialog with one on the new parent;
                    // the run loop detects the change and shows the new one.
                    final JDialog oldDialog = dlg;
                    // With no dialog created yet there is nothing to move; that request applies
                    // the remapping itself when run() creates its dialog.
                    if (oldDialog != null)
                        {
                        Component parentComponent = findShowingAncestor(newParent);
                        Window w = findWindow(parentComponent);
                        if (remapFrom != null && w == remapFrom)
                            parentComponent = remapTo;
                        // createDialog() puts the same option pane into the new dialog. An AWT
                        // component has only one parent, so the pane leaves the old dialog and any
                        // input already typed into it carries over.
                        JDialog newDialog = opt.createDialog(parentComponent, title);
                        // The shared listener moves with the dialog, so focus, reveal-lock and
                        // watchdog state carry on rather than starting fresh.
                        oldDialog.removeWindowListener(wListener);
                        newDialog.addWindowListener(wListener);
                        // The old bounds are reused instead of packing and positioning again, so
                        // the dialog reappears at the same screen location.
                        newDialog.setBounds(oldDialog.getBounds());
                        dlg = newDialog;
                        // This is set under the class monitor that run() reads it under. Disposing
                        // the old dialog ends its show(), and run() then sees this flag.
                        reparented = true;
                        // Dispose of the old dialog on the Swing event thread.
                        Debug.swingInvokeLater(new Runnable()
                            {
                            public void run()
                                {
                                oldDialog.dispose();
                                }
                            });
                        if (UtilDebug.MODAL_DIALOG.show())
                            Debug.message(this, "reparentDialog",
                                "Reparented: " + this);
                        }
                    }

                }
            };
        return req;
        }

    /**
     * Wrap a string message in a MultilineLabel. It gets a fixed width when Platform.getOS() is
     * 202 or the text is 60 characters or longer.
     */
    private static Component formatMessage(String message)
        {
        MultilineLabel ml = new MultilineLabel(message);
        // A 59-character message keeps its natural width, while a 60-character one is fixed at 375
        // pixels.
        if (Platform.getOS() == 202
            || message.length() >= 60)
            {
            // The width is fixed at 375 while the preferred height is kept as reported.
            ml.setSize(375, Integer.MAX_VALUE);
            ml.setPreferredSize(
                new Dimension(375, ml.getPreferredSize().height));
            }
        return ml;
        }

    /**
     * Get the priority for default input focus on a component, interpreted
     * as follows:
     * <li>Higher priority (highest positive ranks) focusable, enabled components
     * <li>Zero always means not focusable
     * <li>Negative ranks are for disabled components
     * <li>Special negative priority used for invisibility
     */
    static int getInputPriority(Component c)
        {
        // Invisible ranks below disabled, and both rank below any enabled component, so the
        // weighted search picks them last.
        if (!c.isVisible())
            return -2;
        if (!c.isEnabled())
            return -1;
        if (c instanceof JLabel)
            return 1;
        if (c instanceof JToggleButton) // Check before general button
            return 4;
        if (c instanceof AbstractButton)
            return 3;
        if (c instanceof JList)
            return 5;
        if (c instanceof JTree)
            return 5;
        if (c instanceof JSlider)
            return 6;
        // Editable combo boxes rank above plain ones, and both rank above sliders.
        if (c instanceof JComboBox)
            {
            JComboBox cbox = (JComboBox)c;
            if (cbox.isEditable())
                return 8;
            return 7;
            }
        // Editable text ranks highest of all (10); read-only text ranks only 2, just above labels.
        if (c instanceof JTextComponent)
            {
            JTextComponent text = (JTextComponent)c;
            if (text.isEditable())
                return 10;
            return 2;
            }
        // Anything not listed, containers included, ranks 0.
        return 0;
        }

    /////////////////////////////////////////////////////////////////////////
    // General running method

    /**
     * Run a {@code Runnable} action through the queue, on the request
     * processor thread.
     * <p>
     * If the {@code waitFlag} parameter is true, wait for this action to
     * execute before returning; otherwise return immediately.
     *
     * @param   action  the action to run
     * @param   waitFlag whether or not to wait for this action to complete
     */
    public static void queueAction(Runnable action, boolean waitFlag)
        {
        // Runs on the processor thread in queue order with the dialogs. With waitFlag true on the
        // event thread it runs there immediately instead.
        QueuedRequest req = new QueuedRequest(false)
            {
            public void run()
                {
                // This captures action, so that parameter must stay unassigned in this method.
                action.run();
                }
            };
        req.queueRequest(waitFlag);
        }

    /////////////////////////////////////////////////////////////////////////
    // Window positioning

    /**
     * Position the window supplied according to the parent component given.
     * The window is centered on the parent and kept within the display.
     */
    public static void positionWindow(Window w, Component owner)
        {
        // A null window is ignored.
        if (w == null)
            return;
        Rectangle centreOn = new Rectangle();
        Rectangle bounds = w.getBounds();
        Rectangle display = null;
        boolean found = false;
        Component c = findShowingAncestor(owner);
        Window cw = findWindow(c);
        // With no showing owner window, centre on the bounds of the configuration
        // Compatibility.getDevice(0, 0, owner) returns.
        if (cw == null)
            {
            GraphicsConfiguration gconf = Compatibility.getDevice(0, 0, owner);
            display = gconf.getBounds();
            centreOn = display;
            }
        else
            {
            // A Window's bounds are already in screen coordinates. A component inside one is
            // converted to the window's space and then shifted by the window's screen position.
            centreOn.setBounds(c.getBounds());
            if (c != cw)
                {
                centreOn = SwingUtilities.convertRectangle(c.getParent(), centreOn, cw);
                centreOn.translate(cw.getX(), cw.getY());
                }
            display = Compatibility.getDeviceBounds(centreOn.x, centreOn.y, c);
            }
        // Centre first, then clamp. A 400-wide dialog over a component at x=900, width 100, on a
        // display spanning 0 to 1024 gets x = 900 + (100 - 400) / 2 = 750, and 750 + 400 > 1024
        // clamps it to 624.
        int x = centreOn.x + (centreOn.width - bounds.width) / 2;
        int y = centreOn.y + (centreOn.height - bounds.height) / 2;
        if (x + bounds.width > display.x + display.width)
            x = display.x + display.width - bounds.width;
        // The left and top clamps run after right and bottom, so a dialog larger than the display
        // is pinned to the display's origin.
        if (x < display.x)
            x = display.x;
        if (y + bounds.height > display.y + display.height)
            y = display.y + display.height - bounds.height;
        if (y < display.y)
            y = display.y;
        bounds.setLocation(x, y);
        // Only then is the size cut to fit; a 1200-wide dialog on that display ends at x=0 with
        // width 1024.
        if (bounds.x + bounds.width > display.x + display.width)
            bounds.width = display.x + display.width - bounds.x;
        if (bounds.y + bounds.height > display.y + display.height)
            bounds.height = display.y + display.height - bounds.y;
        w.setBounds(bounds);
        }

    /**
     * Find a showing component that is a match or an ancestor of the specified
     * component. This method can be used to find the first showing parent
     * component of a component that might not be showing itself.
     * <p>
     * If a showing, valid component cannot be found the result will be null.
     *
     * @param	cmp		any component to test; null returns null
     * @return	a showing parent, or null if none was found to be showing
     * @see #checkShowing
     * @see #findWindow
     */
    public static Component findShowingAncestor(Component cmp)
        {
        // Uses the current desktop bounds, so a component lying wholly off the desktop does not
        // count as showing.
        return findShowingAncestor(cmp,
            Compatibility.getDesktopBounds());
        }

    /**
     * Find a showing component that is a match or an ancestor of the specified
     * component. This method can be used to find the first showing parent
     * component of a component that might not be showing itself.
     * <p>
     * If a showing, valid component cannot be found the result will be null.
     *
     * @param	cmp		any component to test; null returns null
     * @param	desktopBounds	the bounds representing the presentation area
     * @return	a showing parent, or null if none was found to be showing
     * @see #checkShowing
     */
    private static Component findShowingAncestor(Component cmp, Rectangle desktopBounds)
        {
        // Walks from cmp up through getParent() and returns the nearest showing match; a null
        // argument gives null.
        for (Component c = cmp; c != null; c = c.getParent())
            if (checkShowing(c, desktopBounds))
                return c;
        return null;
        }

    /**
     * Is a given component actually showing at the moment? The component and
     * its window must be showing, the window must not be iconified, and the
     * component must lie at least partly within the desktop bounds.
     * <p>
     * This can be used to determine if a component is a valid parent
     * component.
     *
     * @param	c	any component to test; null returns false
     * @return	whether the specified component is showing
     * @see #findShowingAncestor
     */
    private static boolean checkShowing(Component c, Rectangle desktopBounds)
        {
        if (c == null)
            return false;
        if (!c.isShowing())
            return false;
        Window w = findWindow(c);
        if (w == null)
            return false;
        if (!w.isShowing())
            return false;
        if (w instanceof Frame && Compatibility.getFrameState((Frame)w)
            == 1)
            {
            return false;
            }
        Point pos = null;
        // getLocationOnScreen() throws for a component not on screen; any failure counts as not
        // showing.
        try { pos = c.getLocationOnScreen(); }
        catch (Throwable t) { pos = null; }
        if (pos == null)
            return false;
        Rectangle bounds = c.getBounds();
        bounds.setLocation(pos);
        // Partial overlap with the desktop is enough.
        if (!bounds.intersects(desktopBounds))
            return false;

        return true;
        }

    /**
     * Find the parent window of a component that may be a child of any level.
     * If the component itself is a window, this returns itself. Otherwise
     * it returns the result of {@code SwingUtilities.windowForComponent}.
     *
     * @param	c	any component to test; null returns null
     * @return	the window to which the component belongs
     */
    static Window findWindow(Component c)
        {
        if (c == null)
            return null;
        // windowForComponent() returns an enclosing window rather than its argument, so a Window
        // is returned directly.
        if (c instanceof Window)
            return (Window)c;
        return SwingUtilities.windowForComponent(c);
        }

    /**
     * Class loader utility
     */
    static Class loadClass(String name)
        {
        // Turns the checked ClassNotFoundException into an unchecked error so this can be used in
        // field initializers and conditional expressions.
        try { return Class.forName(name); }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }

    /**
     * Thread to process dialog requests.
     */
    private static class ProcessorThread extends WorkerThread
        {
        /**
         * Construct the processor thread. There should only be one of these in
         * the ModalDialog state.
         */
        public ProcessorThread()
            {
            super("ModalDialog Request Processor", 6);
            // A daemon, so a pending or showing dialog request does not keep the JVM from exiting.
            setDaemon(true);
            // Started from the constructor. The single instance is created by the static processor
            // field, declared after queue, which this thread reads.
            start();
            }

        /**
         * Loop looking for requests to handle.
         */
        public void run()
            {
            while (!isInterrupted())
                {
                QueuedRequest req = null;
                try
                    {
                    req = queue.getNextEntry();
                    if (req == null)
                        continue;
                    if (UtilDebug.MODAL_DIALOG.show())
                        Debug.message(this, "run",
                            "Processing queued request: " + req.hashCode());
                    Debug.lockEnter(this, "run", "Current Request", req);
                    try
                        {
                        // The request's monitor is held while it runs and until notify();
                        // queueRequest() on the requesting thread waits on this same monitor.
                        synchronized (req)
                            {
                            try
                                {
                                // Requests built with the no-argument constructor run on the Swing
                                // event thread while this thread blocks until they finish. Dialog
                                // requests and queueAction() pass false and run here, so a modal
                                // show() blocks this thread and keeps later requests queued until
                                // it returns.
                                if (req.isSwinger())
                                    {
                                    try { Debug.swingInvokeAndWait(req); }
                                    catch (InterruptedException iex) { return; }
                                    }
                                else
                                    req.run();
                                }
                            catch (Throwable t)
                                {
                                Debug.exception(this, "run", t, true,
                                    req.toString());
                                }
                            finally
                                {
                                // The pause comes before markDone(), so both the waiting caller
                                // and the next queued dialog are held back by PHANTOM_DIALOG_DELAY
                                // wherever that delay applies.
                                try { if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY); }
                                catch (InterruptedException iex) { break; }
                                // markDone() precedes notify() so the woken caller's isDone()
                                // check sees the flag. Being in this finally block, it is also
                                // reached when the request threw.
                                req.markDone();
                                req.notify();
                                }
                            }
                        }
                    finally { Debug.lockLeave(this, "run", "Current Request", req); }
                    }
                // Hide the exception to ensure we don't die because of a
                // single request failure.
                catch (Throwable t) { Debug.exception(this, "run", t, true, req.toString()); }
                }
            }
        }

    /** The queue of requests waiting to be processed. */
    private static class RequestList extends LinkedList
        {
        /** Add a request and wake a waiting reader. */
        public void addLast(final QueuedRequest req)
            {
            // This overloads LinkedList.addLast(Object) rather than overriding it. Only calls
            // whose argument has the static type QueuedRequest come here, take the list's monitor
            // and wake the reader.
            Debug.lockEnter(this, "addLast", "Request Queue", this);
            try
                {
                synchronized (this)
                    {
                    super.addLast(req);
                    // Only the change from empty to one entry notifies. The single reader, the
                    // processor thread, waits only while the list is empty.
                    if (size() == 1)
                        notify();
                    }
                }
            finally { Debug.lockLeave(this, "addLast", "Request Queue", this); }
            }

        /**
         * Wait for another item to exist in this queue, then remove and
         * return it.
         *
         * @return  the queue entry that was fetched
         */
        public QueuedRequest getNextEntry()
            {
            QueuedRequest result = null;
            Debug.lockEnter(this, "getFirst", "Request Queue", this);
            try
                {
                synchronized (this)
                    {
                    while (isEmpty())
                        {
                        // This is a timed wait of 1320 ms, and isEmpty() is re-checked on every
                        // wake. Interrupts are swallowed, so the wait simply continues.
                        try { wait(1320); }
                        catch (InterruptedException iex) {}
                        }
                    // remove(Object) drops the first occurrence, which is the head just read, so
                    // entries leave in FIFO order.
                    result = (QueuedRequest)super.getFirst();
                    super.remove(result);
                    }
                }
            finally { Debug.lockLeave(this, "getFirst", "Request Queue", this); }
            return result;
            }
        }

    /** Note that subclasses should override the {@code run()} method. */
    abstract static class QueuedRequest implements Runnable
        {
        /**
         * Only the request currently being processed can move its dialog. The base
         * reparentDialog() does nothing, so non-dialog requests ignore this.
         */
        static void reparentShowingDialog(final Window win,
            final Component newParent)
            {
            QueuedRequest cur = curRequest;
            if (UtilDebug.MODAL_DIALOG.show())
                Debug.message(queuedRequestClass == null ?
                    (queuedRequestClass
                        = loadClass("com.dormelio.gui.ModalDialog"
                        + "$QueuedRequest"))
                    : queuedRequestClass,
                    "reparentShowingDialog", "Current request: " + cur);
            // curRequest is read once into cur so a change between the test and the call cannot
            // hand it null.
            if (cur != null)
                cur.reparentDialog(win, newParent);
            }

        /**
         * The current request being processed. Note: having a single
         * {@code curRequest} implies that multi-request processing will
         * not be allowed.
         */
        protected static volatile QueuedRequest curRequest = null;

        // Instance variables
        private volatile boolean done = false;
        /**
         * When set, results are reported as indexes into this array, matched by identity.
         */
        private Object[] optionSet = null;
        /**
         * Written by run() on the processing thread and read by the waiting caller after isDone().
         */
        protected volatile Object result = null;
        private final boolean doOnSwing;
        /**
         * The thread that constructed the request.
         */
        private final Thread requestor = Thread.currentThread();
        /**
         * Stack trace taken at construction and included in toString(), so failures logged by the
         * processor show where the request came from.
         */
        private final String trace
            = Debug.getStackTrace(new RuntimeException());
        protected Verifier verifier = null;
        protected Object verifierContext = null;
        /**
         * Nonzero only while this request holds the reveal lock.
         */
        protected int revealLockID = 0;

        ///////////////////////////////////////////////////////////////////////
        // Constructors

        public QueuedRequest()
            {
            // The no-argument form runs the request on the Swing event thread through
            // invokeAndWait.
            doOnSwing = true;
            }

        public QueuedRequest(boolean useSwingThread)
            {
            doOnSwing = useSwingThread;
            }

        ///////////////////////////////////////////////////////////////////////
        // Instance accessors

        public void setOptions(Object[] options)
            {
            optionSet = options;
            }

        public void setVerifier(Verifier vfr, Object context)
            {
            verifier = vfr;
            verifierContext = context;
            }

        public boolean isSwinger()
            {
            return doOnSwing;
            }

        public Object getResult()
            { return result; }

        public Thread getRequestor()
            { return requestor; }

        public void markDone()
            { done = true; }

        public boolean isDone()
            { return done; }

        // Runnable overrides

        public abstract void run();

        /**
         * No-op by default; dialog requests override it.
         */
        protected void reparentDialog(Window win, Component newParent)
            {}

        public String toString()
            {
            return super.toString() + " on behalf of " + requestor + ":\n"
                + trace;
            }

        ///////////////////////////////////////////////////////////////////////
        // Queue control

        public Object queueRequest()
            {
            return queueRequest(true);
            }

        public Object queueRequest(boolean waitFlag)
            {
            // Waiting on the event thread for the processor would stall both. A Swing-run request
            // needs this thread through invokeAndWait, and a modal dialog shown by the processor
            // needs it to process events. So a waited request made from the event thread runs here
            // directly, outside the queue and its ordering, with the same phantom pauses the
            // processor applies around it. Requests from the event thread that do not wait are
            // still queued.
            if (waitFlag && SwingUtilities.isEventDispatchThread())
                {
                if (GUIDebug.DIALOG_THREAD.show())
                    {
                    Debug.message(this, "queueRequest",
                        "WARNING: queued from Swing thread w/wait");
                    Thread.dumpStack();
                    }
                try
                    {
                    try { if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY); }
                    catch (InterruptedException iex) {}
                    run();
                    try { if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY); }
                    catch (InterruptedException iex) {}
                    }
                catch (Throwable t)
                    {
                    Debug.exception(this, "queueRequest", t, true,
                        toString());
                    }
                finally
                    {
                    // Marked done even when run() threw; the result is whatever run() had stored
                    // by then.
                    markDone();
                    }

                return result;
                }
            else
                {
                Debug.lockEnter(this, "queueRequest", "New Request", this);
                try
                    {
                    // Hold this request's monitor from before it is queued until wait() releases
                    // it. The processor thread must take the same monitor to mark the request done
                    // and notify, so it cannot finish and notify before this thread is waiting,
                    // and the notification is not lost.
                    synchronized (this)
                        {
                        queue.addLast(this);
                        // The timed wait re-checks isDone() every 1500 ms, so a missed wake-up
                        // costs at most that interval. Interrupts are swallowed, and waiting
                        // continues until the request is done.
                        while (waitFlag && !isDone())
                            {
                            try { wait(1500); }
                            catch (InterruptedException iex) { /* - silent */ }
                            }
                        }
                    }
                finally
                    {
                    Debug.lockLeave(this, "queueRequest", "New Request", this);
                    }
                // A request queued without waiting returns null, since its result is not known
                // yet.
                return waitFlag ? result : null;
                }
            }

        /**
         * Queue a request, wait for it and return the result of the dialog
         * as an integer selection value.
         *
         * @return  if options were set, the index of the selected option;
         *          otherwise the numeric value of the result. Returns -1 when
         *          nothing was selected or the result is not a number.
         * @see     #queueRequest
         */
        public int queueRequestIntResult()
            {
            queueRequest(); // Ignore extraneous return value
            // No answer, or UNINITIALIZED_VALUE left by a dialog hidden without a choice, gives
            // -1.
            if (result == null || result == ModalDialog.UNINITIALIZED_VALUE)
                return -1;
            if (optionSet != null)
                {
                for (int ix = 0; ix < optionSet.length; ix++)
                    {
                    // Identity comparison, so an equal but distinct object does not match. With
                    // options {"Save", "Discard"} and "Discard" chosen, this returns 1.
                    if (result == optionSet[ix])
                        return ix;
                    }
                // A result not among the options, such as a standard Integer, gives -1.
                return -1;
                }
            // Standard option panes report an Integer such as OK_OPTION.
            if (result instanceof Number)
                return ((Number)result).intValue();
            try
                {
                // Any other value is parsed from its trimmed text: " 2 " gives 2, while "two" is
                // logged and gives -1.
                int val = Integer.parseInt(result.toString().trim());
                return val;
                }
            catch (Throwable t)
                {
                Debug.message(this, "queueRequestIntResult",
                    "Invalid selection type: " + result.getClass()
                        + " (" + result + ")");
                return -1;
                }
            }
        }

    /** Interface for Verifying optionPane results */
    interface Verifier
        {
        /** Verify the option pane selection */
        boolean verify(Object selection, Object context);
        }
    }
