package com.dormelio.gui.textparser.attributeset;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/** Base of the attribute sets the TextParser gives to parsed text (links
 * and smileys).  Each set records its text type under the attribute
 * "ParsedTextAttributeSet_TextType" and keeps the attributes the text had
 * before, so they can be restored when the text is no longer parsed as that
 * type.
 */
public abstract class ParsedTextAttributeSet extends SimpleAttributeSet
{
    /** The attributes the text had before it was parsed, or null if unknown */
    protected AttributeSet defaultAttributeSet;

    /** Returns a new set of the same kind that restores to the given
     * default attributes.
     * @param defaultAttributeSet the attributes to return to, or null
     */
    public abstract ParsedTextAttributeSet copy(AttributeSet defaultAttributeSet);

    /** Returns the text type of this set (1 hyperlink, 2 smiley) */
    public abstract int getParsedType();

    /** The standard AttributeSet copy, made through {@link #copy(AttributeSet)}
     * so the copy is a full set of the same kind.
     */
    public AttributeSet copyAttributes()
    {
        return copy(defaultAttributeSet);
    }
}
