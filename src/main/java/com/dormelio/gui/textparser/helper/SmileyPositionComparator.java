package com.dormelio.gui.textparser.helper;

import java.util.Comparator;

/**
 * Orders smileys by their start position, first to last.
 */
public class SmileyPositionComparator
implements Comparator<SmileyPosition>
{
    public int compare(SmileyPosition a, SmileyPosition b)
    {
        return Integer.compare(a.smileyStartPosition, b.smileyStartPosition);
    }
}
