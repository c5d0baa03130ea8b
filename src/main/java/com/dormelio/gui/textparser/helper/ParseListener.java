package com.dormelio.gui.textparser.helper;

import java.util.EventListener;

/**
 * <code>ParseListener</code> is told by the TextParser when a piece of text
 * has changed its text type (became or stopped being a hyperlink or smiley),
 * so it can apply the attributes carried by the event.
 */
public interface ParseListener
extends EventListener
{
    public void textTypeChanged(ParseEvent event);
}
