package com.dormelio.groupware.appshare.module;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A keystroke that the controller of a shared session sends to the host
 * without typing it, either from the menu or when a local trigger key is
 * pressed (for keys the local system keeps for itself). Lists of keystrokes
 * are kept in the preferences as text: entries separated by ";", each
 * "code:modifiers" or "code:modifiers=triggerCode:triggerModifiers".
 */
public class SimulatedKeyStroke {

    private final int keyCode;
    private final int keyModifiers;
    private final int triggerKeyCode;
    private final int triggerKeyModifiers;

    /**
     * Creates a keystroke without a trigger key.
     *
     * @param keyCode the key code sent
     * @param keyModifiers the modifiers sent, as in <code>InputEvent</code>
     */
    public SimulatedKeyStroke(int keyCode, int keyModifiers) {
        this(keyCode, keyModifiers, KeyEvent.VK_UNDEFINED, 0);
    }

    /**
     * Creates a keystroke.
     *
     * @param keyCode the key code sent
     * @param keyModifiers the modifiers sent
     * @param triggerKeyCode the local key that sends it, or VK_UNDEFINED
     * @param triggerKeyModifiers the modifiers of the local key
     */
    public SimulatedKeyStroke(int keyCode, int keyModifiers,
                              int triggerKeyCode, int triggerKeyModifiers) {
        this.keyCode = keyCode;
        this.keyModifiers = keyModifiers;
        this.triggerKeyCode = triggerKeyCode;
        this.triggerKeyModifiers = triggerKeyModifiers;
    }

    /**
     * @return the key code sent
     */
    public int getKeyCode() {
        return keyCode;
    }

    /**
     * @return the modifiers sent
     */
    public int getKeyModifiers() {
        return keyModifiers;
    }

    /**
     * @return true when a local trigger key sends this keystroke
     */
    public boolean isTriggerKeyDefined() {
        return triggerKeyCode != KeyEvent.VK_UNDEFINED;
    }

    /**
     * @return the trigger key code
     */
    public int getTriggerKeyCode() {
        return triggerKeyCode;
    }

    /**
     * @return the trigger key modifiers
     */
    public int getTriggerKeyModifiers() {
        return triggerKeyModifiers;
    }

    /**
     * Returns a readable form such as "Ctrl+Alt+Delete".
     *
     * @param code the key code
     * @param mods the modifiers
     * @return the text
     */
    public static String describe(int code, int mods) {
        String m = KeyEvent.getKeyModifiersText(mods);

        return (m.length() > 0 ? m + "+" : "") + KeyEvent.getKeyText(code);
    }

    /**
     * @return the readable form of the key sent
     */
    public String toString() {
        String s = describe(keyCode, keyModifiers);

        if (isTriggerKeyDefined()) {
            s += " (" + describe(triggerKeyCode, triggerKeyModifiers) + ")";
        }

        return s;
    }

    /**
     * Reads a list from its preference text. Malformed entries are skipped.
     *
     * @param text the preference text, may be null
     * @return the keystrokes
     */
    public static List parseList(String text) {
        List list = new ArrayList();

        if (text == null) {
            return list;
        }

        StringTokenizer entries = new StringTokenizer(text, ";");

        while (entries.hasMoreTokens()) {
            String entry = entries.nextToken().trim();
            int eq = entry.indexOf('=');

            try {
                int[] key = parseKey(eq < 0 ? entry : entry.substring(0, eq));

                if (eq < 0) {
                    list.add(new SimulatedKeyStroke(key[0], key[1]));
                }
                else {
                    int[] trig = parseKey(entry.substring(eq + 1));

                    list.add(new SimulatedKeyStroke(key[0], key[1], trig[0],
                                                    trig[1]));
                }
            }
            catch (RuntimeException ex) {
                // skip the entry
            }
        }

        return list;
    }

    private static int[] parseKey(String s) {
        int colon = s.indexOf(':');

        if (colon < 0) {
            return new int[] {Integer.parseInt(s.trim()), 0};
        }

        return new int[] {Integer.parseInt(s.substring(0, colon).trim()),
                          Integer.parseInt(s.substring(colon + 1).trim())};
    }

    /**
     * Writes a list as preference text.
     *
     * @param strokes the keystrokes
     * @return the text
     */
    public static String formatList(Collection strokes) {
        StringBuffer buf = new StringBuffer();
        Iterator it = strokes.iterator();

        while (it.hasNext()) {
            SimulatedKeyStroke k = (SimulatedKeyStroke)it.next();

            if (buf.length() > 0) {
                buf.append(';');
            }

            buf.append(k.keyCode).append(':').append(k.keyModifiers);

            if (k.isTriggerKeyDefined()) {
                buf.append('=').append(k.triggerKeyCode).append(':')
                    .append(k.triggerKeyModifiers);
            }
        }

        return buf.toString();
    }
}
