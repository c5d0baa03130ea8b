package com.dormelio.gui;

import javax.swing.AbstractButton;

/**
 * Reads labels that mark their mnemonic in the text: the character after an
 * ampersand is the mnemonic ("&amp;Save" gives "Save" with mnemonic 'S'),
 * and a doubled ampersand stands for a plain one.
 */
public class Mnemonic
{
    private static final char MARKER = '&';

    private Mnemonic()
    {
    }

    /**
     * Gives the text without its mnemonic marker.
     *
     * @param mixed the label with the mnemonic marked
     * @return the text to show
     */
    public static String getText(String mixed)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mixed.length(); i++)
        {
            char c = mixed.charAt(i);
            // A marker is dropped; the character it escapes (a letter or a second marker) is kept.
            if (c == MARKER && i + 1 < mixed.length())
                c = mixed.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Gives the marked mnemonic character.
     *
     * @param mixed the label with the mnemonic marked
     * @return the mnemonic, or 0 if none is marked
     */
    public static char getMnemonic(String mixed)
    {
        int idx = getMarkerIndex(mixed);
        return idx < 0 ? 0 : mixed.charAt(idx + 1);
    }

    /**
     * Sets the text and the mnemonic of a button from a marked label.
     *
     * @param button the button
     * @param mixed the label with the mnemonic marked
     */
    public static void setTextAndMnemonic(AbstractButton button, String mixed)
    {
        String text = getText(mixed);
        button.setText(text);
        int idx = getMarkerIndex(mixed);
        if (idx >= 0)
        {
            button.setMnemonic(mixed.charAt(idx + 1));
            // Each marker before it removed one character from the shown text.
            button.setDisplayedMnemonicIndex(getText(mixed.substring(0, idx)).length());
        }
    }

    /**
     * Finds the marker that precedes the mnemonic, skipping doubled markers.
     *
     * @return its index, or -1
     */
    private static int getMarkerIndex(String mixed)
    {
        for (int i = 0; i + 1 < mixed.length(); i++)
        {
            if (mixed.charAt(i) == MARKER)
            {
                if (mixed.charAt(i + 1) != MARKER)
                    return i;
                i++;
            }
        }
        return -1;
    }
}
