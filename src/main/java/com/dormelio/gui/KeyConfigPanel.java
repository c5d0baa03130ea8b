package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * <P>JPanel used to configure a key and some modifiers.  A component to
 * configure a keybinding for some UI element.
 *
 */
public class KeyConfigPanel
    extends JPanel

{

    /**
     * Resolve the value of the specified key code name.
     *
     * @param name the name of the key code.
     *
     * @return the int value of the key code, or zero (0) if it cannot be
     *      resolved.
     */
    private static final int findKeyCode(String name)
    {
        // Looked up by reflection so that a constant the running KeyEvent class does not define
        // yields 0 instead of failing class initialization. The menu builders skip 0 entries, so
        // such keys simply do not appear.
        try {
            return KeyEvent.class.getField(name).getInt(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // --- Static Constants ---------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    private static final int[] KEY_CODES = {
        findKeyCode("VK_ACCEPT"),
        findKeyCode("VK_AGAIN"),
        KeyEvent.VK_BACK_SPACE,
        KeyEvent.VK_CANCEL,
        KeyEvent.VK_CLEAR,
        findKeyCode("VK_COPY"),
        findKeyCode("VK_CUT"),
        KeyEvent.VK_DELETE,
        KeyEvent.VK_END,
        KeyEvent.VK_ENTER,
        KeyEvent.VK_ESCAPE,
        KeyEvent.VK_FINAL,
        KeyEvent.VK_HELP,
        KeyEvent.VK_HOME,
        KeyEvent.VK_INSERT,
        KeyEvent.VK_PAGE_DOWN,
        KeyEvent.VK_PAGE_UP,
        findKeyCode("VK_PASTE"),
        KeyEvent.VK_PAUSE,
        KeyEvent.VK_PRINTSCREEN,
        KeyEvent.VK_SCROLL_LOCK,
        KeyEvent.VK_TAB,
        findKeyCode("VK_UNDO"),
        KeyEvent.VK_UP,
        KeyEvent.VK_DOWN,
        KeyEvent.VK_LEFT,
        KeyEvent.VK_RIGHT
    };

    /**
     * Listed in menu order. Entries that resolve to 0 are left out of the function key submenu,
     * and if every entry is 0 the submenu is not added at all.
     */
    private static final int[] PF_KEY_CODES = {
        KeyEvent.VK_F1,
        KeyEvent.VK_F2,
        KeyEvent.VK_F3,
        KeyEvent.VK_F4,
        KeyEvent.VK_F5,
        KeyEvent.VK_F6,
        KeyEvent.VK_F7,
        KeyEvent.VK_F8,
        KeyEvent.VK_F9,
        KeyEvent.VK_F10,
        KeyEvent.VK_F11,
        KeyEvent.VK_F12,
        findKeyCode("VK_F13"),
        findKeyCode("VK_F14"),
        findKeyCode("VK_F15"),
        findKeyCode("VK_F16"),
        findKeyCode("VK_F17"),
        findKeyCode("VK_F18"),
        findKeyCode("VK_F19"),
        findKeyCode("VK_F20"),
        findKeyCode("VK_F21"),
        findKeyCode("VK_F22"),
        findKeyCode("VK_F23"),
        findKeyCode("VK_F24")
    };

    /**
     * Same rule as the function keys: 0 entries are skipped, and an all-zero list adds no submenu.
     */
    private static final int[] NUMPAD_KEY_CODES = {
        KeyEvent.VK_NUMPAD0,
        KeyEvent.VK_NUMPAD1,
        KeyEvent.VK_NUMPAD2,
        KeyEvent.VK_NUMPAD3,
        KeyEvent.VK_NUMPAD4,
        KeyEvent.VK_NUMPAD5,
        KeyEvent.VK_NUMPAD6,
        KeyEvent.VK_NUMPAD7,
        KeyEvent.VK_NUMPAD8,
        KeyEvent.VK_NUMPAD9,
        KeyEvent.VK_ADD,
        KeyEvent.VK_SUBTRACT,
        KeyEvent.VK_MULTIPLY,
        KeyEvent.VK_DIVIDE,
        KeyEvent.VK_DECIMAL,
        findKeyCode("VK_SEPARATOR"),
        findKeyCode("VK_KP_DOWN"),
        findKeyCode("VK_KP_LEFT"),
        findKeyCode("VK_KP_RIGHT"),
        findKeyCode("VK_KP_UP"),
        KeyEvent.VK_NUM_LOCK
    };

    /**
     * Offered only when the panel is built with includeModKeyMenu. Choosing one from the menu is
     * the only way to make a modifier the primary key, since the key listener ignores a modifier
     * pressed alone.
     */
    private static final int[] MODIFIER_KEY_CODES = {
        KeyEvent.VK_ALT,
        KeyEvent.VK_ALT_GRAPH,
        KeyEvent.VK_CONTROL,
        KeyEvent.VK_META,
        KeyEvent.VK_SHIFT
    };

    /**
     * Determine if the specified key code corresponds to a modifier key,
     * as opposed to an action key or function key.
     *
     * @param code the key code to be tested.
     *
     * @return true if the key code identifies a modifier key; otherwise,
     *      false.
     */
    public static boolean isModifierKey(int code)
    {
        // Only these four count as modifiers. The key listener ignores presses of them alone, so
        // they can be held down while the main key is typed.
        if (code == KeyEvent.VK_SHIFT) return true;
        if (code == KeyEvent.VK_CONTROL) return true;
        if (code == KeyEvent.VK_ALT) return true;
        if (code == KeyEvent.VK_META) return true;
        return false;
    }

    ////////////////////////////////////////////////////////////////////////
    // --- Constructors -------------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /**
     * Create a new key configuration panel for the specified key code,
     * modifier mask, with an option to include menu entries for configuring
     * modifier keys.
     *
     * @param code the key code for the initial configuration state of the
     *      panel, or zero (0) if the panel is to be intialized without a
     *      fixed key code.
     * @param mods the modifier mask bit value (a logical OR of the modifiers)
     *      for the initial configuration state of the panel.
     * @param includeModKeyMenu true if the key popup menu is to include
     *      entries for configuring the modifier keys as the primary key
     *      code.
     *
     * @see #setKeyCode(int)
     * @see #setKeyMods(int)
     */
    public KeyConfigPanel(int code,
                          int mods,
                          boolean includeModKeyMenu)
    {
        // Field initializers have already run by now, in declaration order. i18n is declared first
        // because keyMenuBtn's initializer reads its icon through it.
        super.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Must come before setKeyCode and setKeyMods. The modifier check boxes stay null until
        // initKeyConfigPanel creates them, and setKeyMods dereferences them.
        initKeyConfigPanel(includeModKeyMenu);
        setKeyCode(code);
        setKeyMods(mods);
    }

    /**
     * Create a new key configuration panel for the specified key code and
     * modifier mask.
     *
     * @param code the key code for the initial configuration state of the
     *      panel, or zero (0) if the panel is to be intialized without a
     *      fixed key code.
     * @param mods the modifier mask bit value (a logical OR of the modifiers)
     *      for the initial configuration state of the panel.
     *
     * @see #setKeyCode(int)
     * @see #setKeyMods(int)
     */
    public KeyConfigPanel(int code,
                          int mods)
    {
        this(code, mods, false);
    }

    /**
     * Create a new key configuration panel, configured for no key code and
     * no modifiers, and includes an option to set whether the popup menu
     * will include entries to configure modifier keys.
     *
     * @param includeModKeyMenu true if the key popup menu will include entries
     *      for modifier keys.
     */
    public KeyConfigPanel(boolean includeModKeyMenu)
    {
        // A zero code shows the no-key name, and zero mods clears every check box.
        this(0,
             0,
             includeModKeyMenu);
    }

    /**
     * Create a new key configuration panel, configured for no key code and
     * no modifiers.
     */
    public KeyConfigPanel()
    {
        this(0,
             0,
             false);
    }

    ////////////////////////////////////////////////////////////////////////
    // --- Panel resource i18n ------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /** Access to panel's I18n resources */
    protected I18n i18n = new I18n(this);

    ////////////////////////////////////////////////////////////////////////
    // --- Protected state ----------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /** Text field showing the name of the currently configured key */
    protected JTextField keyField = new JTextField();
    /** Button to show popup menu for selecting a key */
    protected JButton keyMenuBtn = new JButton(i18n.getIcon("KeyConfigPanel.keyMenuIcon"));
    /** Popup menu for selecting a key */
    protected JPopupMenu keyPopupMenu = new CPopupMenu("Select Key");
    /** Meta key modifier checkbox */
    protected JCheckBox metaKey = null;
    /** Shift key modifier checkbox */
    protected JCheckBox shiftKey = null;
    /** Control key modifier checkbox */
    protected JCheckBox controlKey = null;
    /** Alt key modifier checkbox */
    protected JCheckBox altKey = null;

    /** Currently configured key code */
    protected int keyCode = 0;

    ////////////////////////////////////////////////////////////////////////
    // --- Public methods -----------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /**
     * Get the primary component of the panel, such as the key configuration
     * text field.
     *
     * @return the key configuartion text field component.
     */
    public Component getPrimaryComponent()
    {
        return keyField;
    }

    /**
     * Get the key code configured by the panel.
     *
     * @return the configured key code, or zero (0) if no code is configured.
     *
     * @see #setKeyCode(int)
     */
    public int getKeyCode()
    {
        return keyCode;
    }

    /**
     * Get the modifier mask configured by the panel.
     *
     * @return the modifier mask value (a logical OR of the modifiers).
     *
     * @see #setKeyMods(int)
     */
    public int getKeyModifiers()
    {
        // Only the four check boxes contribute. For example, Shift and Control checked gives
        // SHIFT_MASK | CTRL_MASK = 1 | 2 = 3.
        int mods = 0;

        if (metaKey.isSelected()) mods |= KeyEvent.META_MASK;
        if (shiftKey.isSelected()) mods |= KeyEvent.SHIFT_MASK;
        if (controlKey.isSelected()) mods |= KeyEvent.CTRL_MASK;
        if (altKey.isSelected()) mods |= KeyEvent.ALT_MASK;

        return (mods);
    }

    /**
     * Set the configured key code for the panel.  If the code value is
     * zero (0), then the text field is configured with the description for
     * no key code.
     *
     * @param code the key code to be configured, or zero (0) if no
     *      key code is to be configured.
     *
     * @see #getKeyCode()
     */
    public void setKeyCode(int code)
    {
        // Stored as given, without checking it against the menu lists, so a typed key outside them
        // is accepted.
        keyCode = code;

        String keyName = null;

        if (code == 0) {
            keyName = i18n.getString("KeyConfigPanel.noKeyName");
        } else {
            keyName = Platform.getKeyName(code);
        }

        keyField.setText(keyName);
        // Moving the caret to the end keeps the end of a long key name visible in the 12-column
        // field.
        keyField.setCaretPosition(keyName.length());
    }

    /**
     * Set the configured modifier mask value, represented by the check
     * boxes for Meta, Shift, Control, and Alt modifier keys.
     *
     * @param mods the new modifier mask value (a logical OR of the modifiers)
     *      or zero (0) for no modifiers.
     *
     * @see #getKeyModifiers()
     */
    public void setKeyMods(int mods)
    {
        // Bits other than these four masks are ignored, so getKeyModifiers() can return less than
        // was passed in. For example, 3 | BUTTON1_MASK (16) = 19 reads back as 3.
        metaKey.setSelected((mods & KeyEvent.META_MASK) != 0);
        shiftKey.setSelected((mods & KeyEvent.SHIFT_MASK) != 0);
        controlKey.setSelected((mods & KeyEvent.CTRL_MASK) != 0);
        altKey.setSelected((mods & KeyEvent.ALT_MASK) != 0);
    }

    ////////////////////////////////////////////////////////////////////////
    // --- Panel Implementation -----------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /**
     * Initialize the panel.
     *
     * @param includeModKeyMenu true if the popup menu is to include entries
     *      for modifier keys as the primary configured key.
     */
    private void initKeyConfigPanel(final boolean includeModKeyMenu)
    {
        shiftKey = new JCheckBox(i18n.getString("KeyConfigPanel.shiftKeyCheckbox"));
        shiftKey.setToolTipText(i18n.getString("KeyConfigPanel.shiftKeyCheckboxTip"));
        controlKey = new JCheckBox(i18n.getString("KeyConfigPanel.controlKeyCheckbox"));
        controlKey.setToolTipText(i18n.getString("KeyConfigPanel.controlKeyCheckboxTip"));

        // Each branch picks its own label and tooltip keys for the Meta and Alt boxes, and any
        // other platform value falls back to the generic keys. Shift and Control use one label set
        // everywhere.
        if (Platform.getPlatform() == 2) {
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.Mac.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.Mac.metaKeyCheckboxTip"));
            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.Mac.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.Mac.altKeyCheckboxTip"));
        } else if (Platform.getPlatform() == 1) {
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.Win.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.Win.metaKeyCheckboxTip"));
            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.altKeyCheckboxTip"));
        } else{
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.metaKeyCheckboxTip"));
            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.altKeyCheckboxTip"));
        }

        if (Platform.getLAF() == 502) {
            keyMenuBtn.setMargin(new Insets(7, 6, 7, 6));
        } else {
            keyMenuBtn.setMargin(new Insets(1, 1, 1, 1));
        }

        keyMenuBtn.setFocusPainted(true);
        keyMenuBtn.setToolTipText(i18n.getString("KeyConfigPanel.KeyMenuTip"));

        keyMenuBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                ButtonModel mod = keyMenuBtn.getModel();
                // Opens only while the button is armed and the menu is hidden, so clicking while
                // the menu is open does not show it again. The anchor is near the button's right
                // edge at half its height; a 24x20 button shows the menu at (22, 10).
                if ((mod.isArmed()) && (!keyPopupMenu.isVisible())) {
                    int x = keyMenuBtn.getWidth() - 2;
                    int y = keyMenuBtn.getHeight() / 2;
                    keyPopupMenu.show(keyMenuBtn, x, y);
                }
            }
        });

        // Captures key presses typed into the field.  Plain Enter and
        // Escape are passed on unconsumed; modifier keys alone are ignored.
        KeyListener keyHandler = new KeyAdapter() {
            // Every key press in the field reaches this, because the field's keymap is null.
            public void keyPressed(final KeyEvent e) {
                if (GUIDebug.KEY_CFG_EVENT.show()) {
                    Debug.message(this, "keyPressed", e.paramString());
                }

                final int key = e.getKeyCode();
                final int mod = e.getModifiers();

                // VK_UNDEFINED (0) carries no usable key, so it clears both the key and the
                // modifiers.
                if (key == 0) {
                    setKeyCode(0);
                    setKeyMods(0);
                } else {
                    // With any modifier held, Enter and Escape are recorded like any other key.
                    if ((key == KeyEvent.VK_ENTER) && (mod == 0)) return;
                    if ((key == KeyEvent.VK_ESCAPE) && (mod == 0)) return;
                    if (!isModifierKey(key)) {
                        // key and mod are final copies, so the queued Runnable records this
                        // press's own values.
                        Debug.swingInvokeLater(new Runnable() {
                            public void run() {
                                setKeyCode(key);
                                setKeyMods(mod);
                            }
                        });
                    }
                }

                // Also reached for a modifier pressed alone, so that press is consumed even though
                // it changes nothing.
                e.consume();
            }
        };

        // Note: Default keymap set to null so that key presses in the
        //   field are handled only by the key listener.
        //
        keyField.setKeymap(null);
        keyField.setColumns(12);
        keyField.setToolTipText(i18n.getString("KeyConfigPanel.keyFieldTip"));
        keyField.addKeyListener(keyHandler);

        // Both press and release are checked because platforms differ in which of the two is the
        // popup trigger.
        keyField.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent ev) {
                checkPopup(ev);
            }

            public void mouseReleased(MouseEvent ev) {
                checkPopup(ev);
            }

            // The menu is anchored to keyMenuBtn, not to the click point in the field, so it opens
            // where the button would open it.
            private void checkPopup(MouseEvent ev) {
                if (Platform.isPopupTrigger(ev)) {
                    if (!keyPopupMenu.isVisible()) {
                        int x = keyMenuBtn.getWidth() - 2;
                        int y = keyMenuBtn.getHeight() / 2;
                        keyPopupMenu.show(keyMenuBtn, x, y);
                    }
                }
            }
        });

        // Action keys go directly into the popup, ahead of the submenus. A name lookup that throws
        // drops only that entry.
        for (int ix = 0; ix < KEY_CODES.length; ++ix) {
            final int itemKeyCode = KEY_CODES[ix];

            if (itemKeyCode != 0) {
                String nm = null;

                try {
                    nm = Platform.getKeyName(itemKeyCode);
                } catch (Throwable t) {
                    continue;
                }

                // Each item sets only the key code and leaves the modifier check boxes as they
                // are.
                JMenuItem item = keyPopupMenu.add(nm);

                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        setKeyCode(itemKeyCode);
                    }
                });
            }
        }

        // hasSep ensures one separator between the top-level action keys and the first submenu
        // added. Later submenus follow it with no separator of their own.
        boolean hasSep = false;
        boolean hasPFs = false;
        // Filled completely before deciding whether to attach it, so an empty submenu is never
        // added.
        JMenu pfKeyMenu = new CMenu(i18n.getString("KeyConfigPanel.functionKeyMenu"));

        for (int ix = 0; ix < PF_KEY_CODES.length; ++ix) {
            final int itemKeyCode = PF_KEY_CODES[ix];

            if (itemKeyCode != 0) {
                String nm = null;

                try {
                    nm = Platform.getKeyName(itemKeyCode);
                } catch (Throwable t) {
                    continue;
                }

                JMenuItem item = pfKeyMenu.add(nm);

                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        setKeyCode(itemKeyCode);
                    }
                });

                hasPFs = true;
            }
        }

        if (hasPFs) {
            if (!hasSep) {
                keyPopupMenu.addSeparator();
                hasSep = true;
            }

            keyPopupMenu.add(pfKeyMenu);
        }

        boolean hasPadKeys = false;
        JMenu padKeyMenu = new CMenu(i18n.getString("KeyConfigPanel.numPadKeyMenu"));

        for (int ix = 0; ix < NUMPAD_KEY_CODES.length; ++ix) {
            final int itemKeyCode = NUMPAD_KEY_CODES[ix];

            if (itemKeyCode != 0) {
                String nm = null;

                try {
                    nm = Platform.getKeyName(itemKeyCode);
                } catch (Throwable t) {
                    continue;
                }

                JMenuItem item = padKeyMenu.add(nm);

                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        setKeyCode(itemKeyCode);
                    }
                });

                hasPadKeys = true;
            }
        }

        if (hasPadKeys) {
            if (!hasSep) {
                keyPopupMenu.addSeparator();
                hasSep = true;
            }

            keyPopupMenu.add(padKeyMenu);
        }

        if (includeModKeyMenu) {
            boolean hasModKeys = false;
            JMenu modKeyMenu = new CMenu(i18n.getString("KeyConfigPanel.modKeyMenu"));

            for (int ix = 0; ix < MODIFIER_KEY_CODES.length; ++ix) {
                final int itemKeyCode = MODIFIER_KEY_CODES[ix];

                if (itemKeyCode != 0) {
                    String nm = null;

                    try {
                        // Modifier entries are named with getKeystrokeText(code, 0) rather than
                        // getKeyName.
                        nm = Platform.getKeystrokeText(itemKeyCode, 0);
                    } catch (Throwable t) {
                        continue;
                    }

                    JMenuItem item = modKeyMenu.add(nm);

                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ev) {
                            setKeyCode(itemKeyCode);
                        }
                    });

                    hasModKeys = true;
                }
            }

            if (hasModKeys) {
                if (!hasSep) {
                    keyPopupMenu.addSeparator();
                    hasSep = true;
                }

                keyPopupMenu.add(modKeyMenu);
            }
        }

        JPanel keyPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(8, 3, 12, 3);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0.0;

        keyPanel.add(keyMenuBtn, gbc);
        // REMAINDER ends the row after keyField. Because it stays set, each check box then gets a
        // row of its own. A weightx of 1 lets the field and the boxes stretch, while the button
        // keeps its preferred width.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        keyPanel.add(keyField, gbc);
        // The check box rows pack tighter than the 8/12 top and bottom insets around the key row.
        gbc.insets = new Insets(0, 3, 0, 3);
        keyPanel.add(metaKey, gbc);
        keyPanel.add(shiftKey, gbc);
        keyPanel.add(controlKey, gbc);
        keyPanel.add(altKey, gbc);

        add(keyPanel);
    }

}
