package com.dormelio.gui.textparser.attributeset;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/** An AttribteSet that represents Smileys in the StyledDocument */
public class SmileyAttributeSet extends ParsedTextAttributeSet
{
    /** Attribute used to identify Smileys */
    public final static String SMILEY_PATTERN_ATTRIBUTE_NAME =
        "SmileyAttributeSet_Pattern";

    private String smileyTextPattern;
    private ImageIcon image;

    /** Constructs a SmileyAttributeSet type object with the appropriate
     * attributes
     * @param pattern the text sequence of characters that represents the
     * smiley pattern (e.g. ">:-(")
     * @param image the ImageIcon representation of the smiley (there's no
     * good way to extrapolate this from the smiley pattern, although Toolkit
     * can be used to make the image of type ImageIcon).
     * @param defaultAttributeSet the default attributes to return to when a
     * smiley is no longer a smiley
     */
    public SmileyAttributeSet(String pattern, ImageIcon image,
        AttributeSet defaultAttributeSet)
    {
        this.smileyTextPattern = pattern;
        this.image = image;
        this.defaultAttributeSet = defaultAttributeSet;

        // add base attributes
        StyleConstants.setIcon(this, image);

        // This text type value must match getParsedType.
        addAttribute("ParsedTextAttributeSet_TextType",
            new Integer(2));
        // The pattern is stored as an attribute so getSmileyPositions and getRawText can recover
        // the original text from document elements.
        addAttribute(SMILEY_PATTERN_ATTRIBUTE_NAME, pattern);

        // The default attribute set can be null if it's unknown; the
        // default icon is only recorded when it is given.
        if (defaultAttributeSet != null) {
            // Only an icon in the default attributes is kept, so it can be restored if the smiley
            // reverts to text.
            Object defaultIcon = StyleConstants.getIcon(defaultAttributeSet);
            if (defaultIcon != null) {
                addAttribute("ParsedTextAttributeSet_Default_Icon", (Icon) defaultIcon);
            } else {
                removeAttribute("ParsedTextAttributeSet_Default_Icon");
            }
        }
    }

    /** Returns the text version of the smiley, e.g. ">:-(" which is smiley
     * pattern used to create this SmileyAttributeSet.
     */
    public String getTextPattern()
    {
        return smileyTextPattern;
    }

    /** Implementation of a method in the ParsedTextAttributeSet superclass
     * which is used to return a copy of this object via the AttributeSet's
     * more standard copy methods.
     */
    public ParsedTextAttributeSet copy(AttributeSet defaultAttributeSet)
    {
        // The copy keeps the pattern and image and replaces only the defaults.
        return new SmileyAttributeSet(smileyTextPattern, image,
            defaultAttributeSet);
    }

    /** Used to tell what type of AttributeSet this object is */
    public int getParsedType()
    {
        // Must match the text type attribute set in the constructor.
        return 2;
    }

}
