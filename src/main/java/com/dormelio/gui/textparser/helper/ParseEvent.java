/*
 * Carries one parse result through the standard EventObject mechanism: the source that raised it,
 * the document offset where the parsed text begins, the text itself and the Swing attribute set
 * that goes with it. Every field has a setter, so an event can be changed after it has been
 * created.
 */
package com.dormelio.gui.textparser.helper;

import java.util.EventObject;

import javax.swing.text.AttributeSet;

/**
 * <code>ParseEvent</code> describes an event that is used to signal that a set of words have been parsed and are
 * ready to be processsed.
 */
public class ParseEvent
extends EventObject
{
    /**
     * Offset of the first character of origText; it is stored as given and no range is checked.
     */
    private int startPosition;
    private String origText;
    private AttributeSet formattingAttributeSet;

    // -----------------------------------------------------------------------------------------------------------------------------------

    public ParseEvent(Object source, int startPosition, String origText,AttributeSet formattingAttributeSet)
    {
        // EventObject's constructor throws IllegalArgumentException when source is null, so every
        // event needs a source.
        super(source);
        this.startPosition = startPosition;
        this.origText = origText;
        this.formattingAttributeSet = formattingAttributeSet;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    public int getStartPosition()
    {
        return startPosition;
    }


    public void setStartPosition(int startPosition)
    {
        this.startPosition = startPosition;
    }


    public String getOrigText()
    {
        return origText;
    }


    public void setOrigText(String origText)
    {
        this.origText = origText;
    }


    public AttributeSet getAttributeSet()
    {
        return formattingAttributeSet;
    }


    public void setAttributeSet(AttributeSet formattingAttributeSet)
    {
        this.formattingAttributeSet = formattingAttributeSet;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------

    public String toString()
    {
        // Builds a one-line description of the three fields; a null text or attribute set appears
        // as the word null.
        return new StringBuffer()
                    .append("ParseEvent=[startPosition=")
                    .append(startPosition)
                    .append("; origText=")
                    .append(origText)
                    .append("; styleAttributeSet=")
                    .append(formattingAttributeSet)
                    .append("]")
                    .toString();
    }

}
