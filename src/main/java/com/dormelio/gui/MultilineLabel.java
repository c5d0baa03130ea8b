package com.dormelio.gui;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only label whose text wraps at word boundaries to the width it is
 * given.  Set a width with <code>setSize</code> first and
 * <code>getPreferredSize().height</code> gives the height the wrapped text
 * needs.
 */
public class MultilineLabel extends JTextArea
{
    /**
     * Constructs a label showing the given text.
     *
     * @param text the text, which may hold line breaks
     */
    public MultilineLabel(String text)
    {
        super(text);
        setEditable(false);
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }
}
