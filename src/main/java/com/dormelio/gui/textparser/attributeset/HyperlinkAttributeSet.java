package com.dormelio.gui.textparser.attributeset;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/** An AttribteSet that represents Text in the StyledDocument which is
 * a hyperlink.
 */
public class HyperlinkAttributeSet extends ParsedTextAttributeSet
{
    /** Color used for a hyperlink that has been selected */
    public final static Color SELECTED_COLOR = new Color(0x00, 0x40, 0x80);

    /** Color used for a hyperlink that has not been selected */
    public final static Color UNSELECTED_COLOR = Color.blue;

    /** Constructs a HyperlinkAttributeSet type object with the appropriate
     * attributes
     * @param defaultAttributeSet the default attributes to return to when a
     * hyperlink is no longer a hyperlink
     */
    public HyperlinkAttributeSet(AttributeSet defaultAttributeSet)
    {
        // The defaults are kept so the text can return to them when it stops being a hyperlink.
        this.defaultAttributeSet = defaultAttributeSet;

        // add base attributes
        StyleConstants.setUnderline(this, true);
        StyleConstants.setForeground(this, UNSELECTED_COLOR);
        // This text type value must match getParsedType.
        addAttribute("ParsedTextAttributeSet_TextType",
            new Integer(1));

        // The default attribute set can be null if it's unknown; the
        // defaults are only recorded when it is given.
        if (defaultAttributeSet != null) {
            // The default colour and underline are stored as attributes so they can be restored
            // later.
            addAttribute("ParsedTextAttributeSet_Default_Color",
                StyleConstants.getForeground(defaultAttributeSet));
            addAttribute("ParsedTextAttributeSet_Default_Underline",
                new Boolean(StyleConstants.isUnderline(defaultAttributeSet)));
        }
    }

    /** Implementation of a method in the ParsedTextAttributeSet superclass
     * which is used to return a copy of this object via the AttributeSet's
     * more standard copy methods.
     * @return returns a copy of this object
     */
    public ParsedTextAttributeSet copy(AttributeSet defaultAttributeSet)
    {
        // The copy takes the given defaults rather than this set's own.
        return new HyperlinkAttributeSet(defaultAttributeSet);
    }

    /** Used to tell what type of AttributeSet this object is */
    public int getParsedType()
    {
        // Must match the text type attribute set in the constructor.
        return 1;
    }

}
