package com.dormelio.gui.textparser.helper;

import com.dormelio.gui.textparser.attributeset.SmileyAttributeSet;

/**
 * <code>SmileyPosition</code> records one smiley found in a text: where it
 * starts, its text pattern and the attributes that show it.
 */
public class SmileyPosition
{
    /** Offset of the smiley in the searched text */
    public int smileyStartPosition;

    /** The text pattern of the smiley, e.g. ":-)" */
    public String smileyPattern;

    /** The attributes that show the smiley, or null if not known */
    public SmileyAttributeSet attr;

    /** The text that was searched */
    private String text;

    // -----------------------------------------------------------------------------------------------------------------------------------

    public SmileyPosition(int smileyStartPosition, String smileyPattern, SmileyAttributeSet attr, String text)
    {
        this.smileyStartPosition = smileyStartPosition;
        this.smileyPattern = smileyPattern;
        this.attr = attr;
        this.text = text;
    }
}
