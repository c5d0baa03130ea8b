package com.dormelio.platform;

import com.dormelio.platform.macos.MacAppUtils;
import com.dormelio.util.Debug;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JTextField;
import javax.swing.text.DefaultEditorKit;

/**
 * Services shared by the classic Mac OS and Mac OS X platforms: the Carbon
 * lock that serializes calls into the native toolbox, the translation of
 * Java key codes and modifiers into Carbon ones, the Mac text key bindings
 * and the application menu.
 */
public abstract class MacCommonBase extends GenericPlatform
{
    /** Carbon modifier bit of the command key. */
    private static final int CARBON_CMD_KEY = 0x0100;
    /** Carbon modifier bit of the shift key. */
    private static final int CARBON_SHIFT_KEY = 0x0200;
    /** Carbon modifier bit of the option key. */
    private static final int CARBON_OPTION_KEY = 0x0800;
    /** Carbon modifier bit of the control key. */
    private static final int CARBON_CONTROL_KEY = 0x1000;

    /** Java modifier bits that have a Carbon equivalent. */
    private static final int MAPPED_MODIFIERS =
        InputEvent.META_MASK | InputEvent.SHIFT_MASK | InputEvent.ALT_MASK |
        InputEvent.CTRL_MASK | InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK |
        InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;

    /**
     * Text field bindings using the command key, alternating the keystroke
     * text and the action name.
     */
    public static final Object[] fieldKeymap = new Object[]
    {
        "meta C", DefaultEditorKit.copyAction,
        "meta V", DefaultEditorKit.pasteAction,
        "meta X", DefaultEditorKit.cutAction,
        "COPY", DefaultEditorKit.copyAction,
        "PASTE", DefaultEditorKit.pasteAction,
        "CUT", DefaultEditorKit.cutAction,
        "meta A", DefaultEditorKit.selectAllAction,
        "LEFT", DefaultEditorKit.backwardAction,
        "RIGHT", DefaultEditorKit.forwardAction,
        "KP_LEFT", DefaultEditorKit.backwardAction,
        "KP_RIGHT", DefaultEditorKit.forwardAction,
        "shift LEFT", DefaultEditorKit.selectionBackwardAction,
        "shift RIGHT", DefaultEditorKit.selectionForwardAction,
        "alt LEFT", DefaultEditorKit.previousWordAction,
        "alt RIGHT", DefaultEditorKit.nextWordAction,
        "shift alt LEFT", DefaultEditorKit.selectionPreviousWordAction,
        "shift alt RIGHT", DefaultEditorKit.selectionNextWordAction,
        "meta LEFT", DefaultEditorKit.beginLineAction,
        "meta RIGHT", DefaultEditorKit.endLineAction,
        "shift meta LEFT", DefaultEditorKit.selectionBeginLineAction,
        "shift meta RIGHT", DefaultEditorKit.selectionEndLineAction,
        "HOME", DefaultEditorKit.beginLineAction,
        "END", DefaultEditorKit.endLineAction,
        "shift HOME", DefaultEditorKit.selectionBeginLineAction,
        "shift END", DefaultEditorKit.selectionEndLineAction,
        "BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "shift BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "DELETE", DefaultEditorKit.deleteNextCharAction,
        "ENTER", JTextField.notifyAction,
    };

    /**
     * Text area bindings using the command key, alternating the keystroke
     * text and the action name.
     */
    public static final Object[] areaKeymap = new Object[]
    {
        "meta C", DefaultEditorKit.copyAction,
        "meta V", DefaultEditorKit.pasteAction,
        "meta X", DefaultEditorKit.cutAction,
        "COPY", DefaultEditorKit.copyAction,
        "PASTE", DefaultEditorKit.pasteAction,
        "CUT", DefaultEditorKit.cutAction,
        "meta A", DefaultEditorKit.selectAllAction,
        "LEFT", DefaultEditorKit.backwardAction,
        "RIGHT", DefaultEditorKit.forwardAction,
        "UP", DefaultEditorKit.upAction,
        "DOWN", DefaultEditorKit.downAction,
        "KP_LEFT", DefaultEditorKit.backwardAction,
        "KP_RIGHT", DefaultEditorKit.forwardAction,
        "KP_UP", DefaultEditorKit.upAction,
        "KP_DOWN", DefaultEditorKit.downAction,
        "shift LEFT", DefaultEditorKit.selectionBackwardAction,
        "shift RIGHT", DefaultEditorKit.selectionForwardAction,
        "shift UP", DefaultEditorKit.selectionUpAction,
        "shift DOWN", DefaultEditorKit.selectionDownAction,
        "alt LEFT", DefaultEditorKit.previousWordAction,
        "alt RIGHT", DefaultEditorKit.nextWordAction,
        "shift alt LEFT", DefaultEditorKit.selectionPreviousWordAction,
        "shift alt RIGHT", DefaultEditorKit.selectionNextWordAction,
        "meta LEFT", DefaultEditorKit.beginLineAction,
        "meta RIGHT", DefaultEditorKit.endLineAction,
        "shift meta LEFT", DefaultEditorKit.selectionBeginLineAction,
        "shift meta RIGHT", DefaultEditorKit.selectionEndLineAction,
        "meta UP", DefaultEditorKit.beginAction,
        "meta DOWN", DefaultEditorKit.endAction,
        "shift meta UP", DefaultEditorKit.selectionBeginAction,
        "shift meta DOWN", DefaultEditorKit.selectionEndAction,
        "HOME", DefaultEditorKit.beginAction,
        "END", DefaultEditorKit.endAction,
        "shift HOME", DefaultEditorKit.selectionBeginAction,
        "shift END", DefaultEditorKit.selectionEndAction,
        "PAGE_UP", DefaultEditorKit.pageUpAction,
        "PAGE_DOWN", DefaultEditorKit.pageDownAction,
        "BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "shift BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "DELETE", DefaultEditorKit.deleteNextCharAction,
        "ENTER", DefaultEditorKit.insertBreakAction,
        "TAB", DefaultEditorKit.insertTabAction,
    };

    /**
     * Password field bindings using the command key, alternating the
     * keystroke text and the action name. Word moves go to the line ends,
     * so they reveal nothing of the hidden text.
     */
    public static final Object[] passwordKeymap = new Object[]
    {
        "meta V", DefaultEditorKit.pasteAction,
        "PASTE", DefaultEditorKit.pasteAction,
        "meta A", DefaultEditorKit.selectAllAction,
        "LEFT", DefaultEditorKit.backwardAction,
        "RIGHT", DefaultEditorKit.forwardAction,
        "KP_LEFT", DefaultEditorKit.backwardAction,
        "KP_RIGHT", DefaultEditorKit.forwardAction,
        "shift LEFT", DefaultEditorKit.selectionBackwardAction,
        "shift RIGHT", DefaultEditorKit.selectionForwardAction,
        "alt LEFT", DefaultEditorKit.beginLineAction,
        "alt RIGHT", DefaultEditorKit.endLineAction,
        "shift alt LEFT", DefaultEditorKit.selectionBeginLineAction,
        "shift alt RIGHT", DefaultEditorKit.selectionEndLineAction,
        "meta LEFT", DefaultEditorKit.beginLineAction,
        "meta RIGHT", DefaultEditorKit.endLineAction,
        "shift meta LEFT", DefaultEditorKit.selectionBeginLineAction,
        "shift meta RIGHT", DefaultEditorKit.selectionEndLineAction,
        "HOME", DefaultEditorKit.beginLineAction,
        "END", DefaultEditorKit.endLineAction,
        "shift HOME", DefaultEditorKit.selectionBeginLineAction,
        "shift END", DefaultEditorKit.selectionEndLineAction,
        "BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "shift BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "DELETE", DefaultEditorKit.deleteNextCharAction,
        "ENTER", JTextField.notifyAction,
    };

    /** Routes the application menu to the application; kept while it runs. */
    private MacAppUtils appUtils = null;

    /**
     * Serializes operations on the native toolbox. Subclasses supply the
     * locking; the result variants run a <code>RunnableResult</code> and
     * return its result.
     */
    public static abstract class CarbonLock
    {
        /**
         * Runs an operation while holding the lock.
         *
         * @param operation The operation to run.
         */
        public abstract void runCarbon(Runnable operation);

        /**
         * Runs an operation while holding the lock.
         *
         * @param operation The operation to run.
         *
         * @return Its <code>intResult()</code>.
         */
        public int runCarbonInt(RunnableResult operation)
        {
            runCarbon(operation);
            return operation.intResult();
        }

        /**
         * Runs an operation while holding the lock.
         *
         * @param operation The operation to run.
         *
         * @return Its <code>strResult()</code>.
         */
        public String runCarbonStr(RunnableResult operation)
        {
            runCarbon(operation);
            return operation.strResult();
        }
    }

    /**
     * An operation for a <code>CarbonLock</code> that leaves a result.
     * Subclasses override the result getter they fill.
     */
    public static abstract class RunnableResult implements Runnable
    {
        /**
         * @return The integer result; 0 by default.
         */
        public int intResult()
        {
            return 0;
        }

        /**
         * @return The text result; null by default.
         */
        public String strResult()
        {
            return null;
        }
    }

    /**
     * Sets the Mac platform ID.
     */
    public MacCommonBase()
    {
        platform = 2;
    }

    /**
     * Installs the Mac text key bindings of the running Mac OS version.
     */
    public static void setDefaultKeyBindings()
    {
        if (Platform.getOS() == 201)
            MacOSPlatform.setDefaultKeyBindings();
        else
            MacOSXPlatform.setDefaultKeyBindings();
    }

    /**
     * Gets the Carbon lock of the running platform.
     *
     * @return The lock shared by all native toolbox calls.
     *
     * @throws IllegalStateException if this is not a Mac.
     */
    public static CarbonLock getCarbonLock()
    {
        PlatformAPI current = Platform.getImplementation();
        if (!(current instanceof MacCommonBase))
            throw new IllegalStateException("No Carbon lock on " + Platform.getOSName());
        return ((MacCommonBase)current).getCarbonLockInstance();
    }

    /**
     * Converts a four character Mac file type or creator code, such as
     * "vCls", into its integer form.
     *
     * @param type The four character code.
     *
     * @return The code, first character in the high byte.
     */
    public static int convertFileType(String type)
    {
        if (type == null || type.length() != 4)
            throw new IllegalArgumentException("Not a four character code: " + type);
        int result = 0;
        for (int ix = 0; ix < 4; ix++)
            result = (result << 8) | (type.charAt(ix) & 0xFF);
        return result;
    }

    /**
     * Translates a <code>KeyEvent</code> VK code into a Carbon virtual key
     * code.
     *
     * @param keyCode The Java key code.
     *
     * @return The Carbon key code, or -1 if there is none.
     */
    public static int translateKeyCode(int keyCode)
    {
        switch (keyCode)
        {
            case KeyEvent.VK_A: return 0x00;
            case KeyEvent.VK_S: return 0x01;
            case KeyEvent.VK_D: return 0x02;
            case KeyEvent.VK_F: return 0x03;
            case KeyEvent.VK_H: return 0x04;
            case KeyEvent.VK_G: return 0x05;
            case KeyEvent.VK_Z: return 0x06;
            case KeyEvent.VK_X: return 0x07;
            case KeyEvent.VK_C: return 0x08;
            case KeyEvent.VK_V: return 0x09;
            case KeyEvent.VK_B: return 0x0B;
            case KeyEvent.VK_Q: return 0x0C;
            case KeyEvent.VK_W: return 0x0D;
            case KeyEvent.VK_E: return 0x0E;
            case KeyEvent.VK_R: return 0x0F;
            case KeyEvent.VK_Y: return 0x10;
            case KeyEvent.VK_T: return 0x11;
            case KeyEvent.VK_1: return 0x12;
            case KeyEvent.VK_2: return 0x13;
            case KeyEvent.VK_3: return 0x14;
            case KeyEvent.VK_4: return 0x15;
            case KeyEvent.VK_6: return 0x16;
            case KeyEvent.VK_5: return 0x17;
            case KeyEvent.VK_EQUALS: return 0x18;
            case KeyEvent.VK_9: return 0x19;
            case KeyEvent.VK_7: return 0x1A;
            case KeyEvent.VK_MINUS: return 0x1B;
            case KeyEvent.VK_8: return 0x1C;
            case KeyEvent.VK_0: return 0x1D;
            case KeyEvent.VK_CLOSE_BRACKET: return 0x1E;
            case KeyEvent.VK_O: return 0x1F;
            case KeyEvent.VK_U: return 0x20;
            case KeyEvent.VK_OPEN_BRACKET: return 0x21;
            case KeyEvent.VK_I: return 0x22;
            case KeyEvent.VK_P: return 0x23;
            case KeyEvent.VK_ENTER: return 0x24;
            case KeyEvent.VK_L: return 0x25;
            case KeyEvent.VK_J: return 0x26;
            case KeyEvent.VK_QUOTE: return 0x27;
            case KeyEvent.VK_K: return 0x28;
            case KeyEvent.VK_SEMICOLON: return 0x29;
            case KeyEvent.VK_BACK_SLASH: return 0x2A;
            case KeyEvent.VK_COMMA: return 0x2B;
            case KeyEvent.VK_SLASH: return 0x2C;
            case KeyEvent.VK_N: return 0x2D;
            case KeyEvent.VK_M: return 0x2E;
            case KeyEvent.VK_PERIOD: return 0x2F;
            case KeyEvent.VK_TAB: return 0x30;
            case KeyEvent.VK_SPACE: return 0x31;
            case KeyEvent.VK_BACK_QUOTE: return 0x32;
            case KeyEvent.VK_BACK_SPACE: return 0x33;
            case KeyEvent.VK_ESCAPE: return 0x35;
            case KeyEvent.VK_F17: return 0x40;
            case KeyEvent.VK_DECIMAL: return 0x41;
            case KeyEvent.VK_MULTIPLY: return 0x43;
            case KeyEvent.VK_ADD: return 0x45;
            case KeyEvent.VK_CLEAR: return 0x47;
            case KeyEvent.VK_DIVIDE: return 0x4B;
            case KeyEvent.VK_SUBTRACT: return 0x4E;
            case KeyEvent.VK_F18: return 0x4F;
            case KeyEvent.VK_F19: return 0x50;
            case KeyEvent.VK_NUMPAD0: return 0x52;
            case KeyEvent.VK_NUMPAD1: return 0x53;
            case KeyEvent.VK_NUMPAD2: return 0x54;
            case KeyEvent.VK_NUMPAD3: return 0x55;
            case KeyEvent.VK_NUMPAD4: return 0x56;
            case KeyEvent.VK_NUMPAD5: return 0x57;
            case KeyEvent.VK_NUMPAD6: return 0x58;
            case KeyEvent.VK_NUMPAD7: return 0x59;
            case KeyEvent.VK_F20: return 0x5A;
            case KeyEvent.VK_NUMPAD8: return 0x5B;
            case KeyEvent.VK_NUMPAD9: return 0x5C;
            case KeyEvent.VK_F5: return 0x60;
            case KeyEvent.VK_F6: return 0x61;
            case KeyEvent.VK_F7: return 0x62;
            case KeyEvent.VK_F3: return 0x63;
            case KeyEvent.VK_F8: return 0x64;
            case KeyEvent.VK_F9: return 0x65;
            case KeyEvent.VK_F11: return 0x67;
            case KeyEvent.VK_F13: return 0x69;
            case KeyEvent.VK_F16: return 0x6A;
            case KeyEvent.VK_F14: return 0x6B;
            case KeyEvent.VK_F10: return 0x6D;
            case KeyEvent.VK_F12: return 0x6F;
            case KeyEvent.VK_F15: return 0x71;
            case KeyEvent.VK_HELP: return 0x72;
            case KeyEvent.VK_HOME: return 0x73;
            case KeyEvent.VK_PAGE_UP: return 0x74;
            case KeyEvent.VK_DELETE: return 0x75;
            case KeyEvent.VK_F4: return 0x76;
            case KeyEvent.VK_END: return 0x77;
            case KeyEvent.VK_F2: return 0x78;
            case KeyEvent.VK_PAGE_DOWN: return 0x79;
            case KeyEvent.VK_F1: return 0x7A;
            case KeyEvent.VK_LEFT: return 0x7B;
            case KeyEvent.VK_RIGHT: return 0x7C;
            case KeyEvent.VK_DOWN: return 0x7D;
            case KeyEvent.VK_UP: return 0x7E;
            default: return -1;
        }
    }

    /**
     * Translates <code>InputEvent</code> modifiers (either the old masks or
     * the <code>_DOWN_MASK</code> ones) into Carbon modifier bits.
     *
     * @param modifiers The Java modifiers.
     *
     * @return The Carbon modifiers, or -1 if a modifier has no Carbon
     *         equivalent.
     */
    public static int translateModifier(int modifiers)
    {
        if ((modifiers & ~MAPPED_MODIFIERS) != 0)
            return -1;

        int result = 0;
        if ((modifiers & (InputEvent.META_MASK | InputEvent.META_DOWN_MASK)) != 0)
            result |= CARBON_CMD_KEY;
        if ((modifiers & (InputEvent.SHIFT_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0)
            result |= CARBON_SHIFT_KEY;
        if ((modifiers & (InputEvent.ALT_MASK | InputEvent.ALT_DOWN_MASK)) != 0)
            result |= CARBON_OPTION_KEY;
        if ((modifiers & (InputEvent.CTRL_MASK | InputEvent.CTRL_DOWN_MASK)) != 0)
            result |= CARBON_CONTROL_KEY;
        return result;
    }

    /**
     * Gets the Carbon lock of this platform.
     *
     * @return The lock, created on first use.
     */
    public abstract CarbonLock getCarbonLockInstance();

    /**
     * Gets the Mac way of naming the modifier keys of a keystroke.
     *
     * @param javaKeyMod The <code>InputEvent</code> modifier masks.
     *
     * @return The modifier text, placed before the key name.
     */
    public abstract String getKeyModifierString(int javaKeyMod);

    /**
     * Builds the keystroke text the Mac way: the modifier text of
     * <code>getKeyModifierString()</code> followed by the key name.
     */
    public String getKeystrokeText(int keyCode, int keyMod)
    {
        return getKeyModifierString(keyMod) + getKeyName(keyCode);
    }

    /**
     * Routes the About, Preferences and Quit items of the Mac application
     * menu to the application set by <code>setApplication()</code>.
     */
    public void applicationInit()
    {
        if (application == null)
            return;

        try
        {
            MacAppUtils utils = new MacAppUtils();
            utils.setAboutHandler(application, PlatformApp.class.getMethod("doAbout"));
            utils.setPreferencesHandler(application, PlatformApp.class.getMethod("doPreferences"));
            utils.setQuitHandler(application, PlatformApp.class.getMethod("doQuit"));
            appUtils = utils;
        }
        catch (Throwable t)
        {
            Debug.exception(this, "applicationInit", t, true);
        }
    }

    /**
     * Finds a special Mac folder through <code>MRJFileUtils</code>.
     *
     * @param folderType The <code>MRJOSType</code> of the folder, such as
     *       <code>MRJFileUtils.kDesktopFolderType</code>.
     *
     * @return The folder, or null if it cannot be found.
     */
    public File findMacFolder(Object folderType)
    {
        if (folderType == null)
            return null;

        try
        {
            Class fileUtils = Class.forName("com.apple.mrj.MRJFileUtils");
            Method find = fileUtils.getMethod("findFolder", new Class[] { folderType.getClass() });
            return (File)find.invoke(null, new Object[] { folderType });
        }
        catch (Throwable t)
        {
            Debug.exception(this, "findMacFolder", t, true);
        }
        return null;
    }
}
