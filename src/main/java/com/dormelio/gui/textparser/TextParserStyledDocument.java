package com.dormelio.gui.textparser;

import com.dormelio.gui.textparser.attributeset.SmileyAttributeSet;
import com.dormelio.gui.textparser.helper.ParseEvent;
import com.dormelio.gui.textparser.helper.ParseListener;
import com.dormelio.gui.textparser.helper.SmileyPosition;
import com.dormelio.gui.textparser.helper.SmileyPositionComparator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;

/** TextParserStyledDocument is an extension of DefaultStyledDocument that can
 * have text inserted (via insertString()) and it will parse the text and
 * automatically add the appropriate attributes (i.e. hyperlink attributes to
 * hyperlinks and smiley attributes to smileys).
 */
public class TextParserStyledDocument extends DefaultStyledDocument
    implements ParseListener
{
    private TextParser textParser = null;
    private boolean parseSmileys = true;

    /** Simple constructor that enables Smiley parsing */
    public TextParserStyledDocument() {
        this(true);
    }

    /** Constructor which accepts a flag to enable/disable Smiley parsing
     * @param parseSmileys if true, enables Smiley parsing, otherwise Smileys
     * are not picked up as they are inserted into the TextPane
     */
    public TextParserStyledDocument(boolean parseSmileys) {
        // The parser is bound to this document and reports changes back through textTypeChanged.
        textParser = new TextParser(this);
        textParser.addParseListener(this);
        this.parseSmileys = parseSmileys;
    }

    /** Overridden remove method that parses nearby characters to fix any
     * misapplied attributes
     */
    @Override
    public void remove(int offset, int length)
        throws BadLocationException
    {
        // The removal runs first, so every getText call below sees the text after the deletion.
        super.remove(offset, length);
        writeLock();
        try {
            // The parser is given the shortened text and the offset where the removed range began.
            textParser.normalizeAfterDelete(getText(0, getLength()), offset);

            // parse around edited spot
            String existingText = getText(0, getLength());

            String wordBefore =
                textParser.getWordBeforeOffset(existingText, offset);
            String wordAfter =
                textParser.getWordAfterOffset(existingText, offset);
            // The words on either side of the deletion now meet at offset. Parsing starts at the
            // first word's start. For example, removing "X" from "abcXdef" at 3 parses "abcdef"
            // from offset 0.
            textParser.processMultipleCharacters(offset -
                wordBefore.length(), wordBefore + wordAfter,
                getText(0, getLength()));
        } finally {
            writeUnlock();
        }
    }

    /** Calls the super.remove() method without parsing potential Smileys and
     * HyperLinks.
     * DO NOT use this method for normal deletions. This method is a workaround
     * for classes that extend a ParserTextPane and need to delete something
     * without the TextParser going hog wild. Only experienced Swing developers
     * should use this.
     */
    public void superRemove(int offset, int length)
        throws BadLocationException
    {
        super.remove(offset, length);
    }

    /** Overridden InsertString method. If the text is one character, the
     * word around it is parsed along with it; otherwise the inserted text is
     * parsed. Smileys are processed afterwards if Smiley parsing is enabled.
     */
    @Override
    public void insertString(int offset, String text, AttributeSet attr)
        throws BadLocationException
    {
        // A single typed character can join or extend a word, so the whole surrounding word is
        // reparsed. Longer inserts are parsed only over the inserted text.
        if (text.length() != 1) {
            // insert into document
            writeLock();
            try {
                // The attribute set is normalized before it is applied, because it is the set the
                // new text is inserted with.
                textParser.normalizeAttributeSet(attr);
            } finally {
                writeUnlock();
            }

            // The lock is released before this call because super.insertString takes its own write
            // lock.
            super.insertString(offset, text, attr);

            // parse around inserted spot
            writeLock();
            try {
                textParser.processMultipleCharacters(offset, text,
                    getText(0, getLength()));
            } finally {
                writeUnlock();
            }
        } else {
            // insert
            writeLock();
            try {
                textParser.normalizeAttributeSet(attr);
            } finally {
                writeUnlock();
            }

            super.insertString(offset, text, attr);


            // parse around inserted spot
            writeLock();
            try {
                String existingText = getText(0, getLength());
                String wordBefore =
                    textParser.getWordBeforeOffset(existingText, offset);
                // The word after is looked up past the inserted character, not at offset.
                String wordAfter =
                    textParser.getWordAfterOffset(existingText,
                    offset +
                    text.length());
                // Parsing starts at the beginning of the preceding word. For example, typing "w"
                // at 3 in "wwwww" (now "wwwwww") parses that word from 0.
                textParser.processMultipleCharacters(offset -
                    wordBefore.length(),
                    wordBefore + text + wordAfter,
                    getText(0, getLength()));
            } finally {
                writeUnlock();
            }
        }
        // Smileys are handled after the lock is released, because processSmileys edits the
        // document through super methods that lock for themselves.
        if (parseSmileys) {
            processSmileys(getText(0, getLength()), offset, text);
        }
    }

    /** Calls the super.insertString() method without parsing potential Smileys
     * and HyperLinks.
     * DO NOT use this method for normal insertions. This method is a workaround
     * for classes that extend a ParserTextPane and need to insert something
     * without the TextParser going hog wild. Only experienced Swing developers
     * should use this.
     */
    public void superInsertString(int offset, String text, AttributeSet attr)
        throws BadLocationException
    {
        super.insertString(offset, text, attr);
    }

    /** This method parses the document for hyperlinks and Smileys. Normally
     * not needed, but can be used if parsing of inserts and removes does not
     * work in a particular case.
     */
    public void parse()
        throws BadLocationException
    {
        // An empty document is left untouched.
        if (getLength() > 0) {
            String rawText = getText(0, getLength());

            // parse the whole text
            writeLock();
            try {
                // The document text, with existing smileys as icons, is reparsed starting at
                // offset 0.
                textParser.processMultipleCharacters(0, rawText, rawText, true);
            } finally {
                writeUnlock();
            }

            if (parseSmileys) {
                processSmileys(rawText, 0, rawText);
            }
        }
    }

    /** A convenience method to select or deselect a hyperlink based on
     * the position and new link text
     */
    public void setHyperlinkSelected(boolean isSelected, int offset,
        String newLinkText)
    {
        writeLock();
        try {
            // The parser receives the current attributes of the character at offset.
            AttributeSet attr = getCharacterElement(offset).getAttributes();
            textParser.setHyperlinkSelected(isSelected, offset, newLinkText,
                attr);
        } finally {
            writeUnlock();
        }
    }

    /** Helper method. Looks for all Smileys within a region.
     * @param existingText the existing text in the JTextPane
     * @param offset start position of the text to be searched
     * @param insertedText text that was inserted/removed.
     */
    private void processSmileys(String existingText, int offset,
        String insertedText)
    throws BadLocationException
    {
        String wordBefore =
            textParser.getWordBeforeOffset(existingText, offset);
        String wordAfter =
            textParser.getWordAfterOffset(existingText,
            offset + insertedText.length());
        String smileyCheckWord = wordBefore + insertedText + wordAfter;

        List<SmileyPosition> smileys =
            textParser.getAllSmileys(smileyCheckWord);

        // sort the smileys by position
        SmileyPosition sPos = null;
        // The list is sorted ascending and walked from the end. Replacing a later smiley changes
        // the document length, but earlier positions stay valid.
        Collections.sort(smileys, new SmileyPositionComparator());

        // move the offset backwards to the beginning of the word
        offset -= wordBefore.length();

        // process each smiley from end to beginning so offsets don't change
        for (int i = smileys.size() - 1; i >= 0; i--) {
            sPos = smileys.get(i);

            // ignore it if it's a potential hyperlink
            int smileyIndexInWord = sPos.smileyStartPosition;

            String smileyWordBefore =
                textParser.getWordBeforeOffset(smileyCheckWord,
                smileyIndexInWord);

            // Smiley patterns inside text that may be a hyperlink are left as text.
            if (!textParser.isPotentialHyperlink(smileyWordBefore)) {
                // determine offset position
                int smileyOffset = offset + smileyIndexInWord;

                // delete the old text
                AttributeSet defaultAttr =
                    getCharacterElement(smileyOffset).getAttributes();
                // The copy records the character's current attributes as its defaults.
                SmileyAttributeSet smileyAttr =
                    (SmileyAttributeSet)
                    (sPos.attr.copy(defaultAttr));
                String smileyPattern = smileyAttr.getTextPattern();
                // The pattern text is removed through super, so the removal does not trigger
                // reparsing.
                super.remove(smileyOffset, smileyPattern.length());

                // add the spaces before, if any
                int totalSpacePadding = getSmileySpacePadding(smileyPattern);
                // The padding is split with the extra space going after the icon. Padding 1 gives
                // 0 before and 1 after; padding 3 gives 1 before and 2 after.
                int spacesBefore = totalSpacePadding / 2;
                if (spacesBefore > 0) {
                    super.insertString(smileyOffset,
                        createSpacesString(spacesBefore), defaultAttr);
                    smileyOffset += spacesBefore;
                }

                // and add the image
                super.insertString(smileyOffset, " ", smileyAttr);

                // add the spaces after, at least one
                writeLock();
                try {
                    textParser.normalizeAttributeSet(defaultAttr);
                } finally {
                    writeUnlock();
                }
                // At least one space always follows the icon, even for padding 0.
                int spacesAfter = totalSpacePadding / 2 + totalSpacePadding % 2;
                if (spacesAfter < 1)
                    spacesAfter = 1;
                // smileyOffset + 1 is the position just past the single icon character.
                super.insertString(smileyOffset + 1,
                    createSpacesString(spacesAfter), defaultAttr);
            }
        }
    }

    /** Helper method used to create a string of any number of spaces
     * @param numberOfSpaces the number of spaces to be added to the string
     * @return the string that contains the number of desired spaces
     */
    private String createSpacesString(int numberOfSpaces)
    {
        String s = "";
        for (int i = 0; i < numberOfSpaces; i++) {
            s += " ";
        }
        return s;
    }

    /** Method which allows a subclass to specify the amount of "padding space"
     * to be applied to a smiley pattern. Normally one space is displayed
     * around a smiley, but with large sized smileys, it may be necessary to
     * have multiple spaces displayed around the smiley. A single space is
     * needed around it anyways so to center the smiley, an odd number of
     * spaces must be displayed.
     * The default method simply returns 1 space.
     * @param smileyPattern  the smiley pattern to be added
     * @return an odd number of space padding.
     */
    protected int getSmileySpacePadding(String smileyPattern)
    {
        // Overrides must return the same value for a pattern when smileys are inserted and when
        // raw text is read. getRawText uses it to work out how many padding spaces to strip.
        return 1;
    }

    /** Returns the hyperlink at a particular location in the document
     * @param offset the position where the user clicked
     * @return the text of the hyperlink, or null if there is no hyperlink at
     * the location.
     */
    public String getHyperlinkAtOffset(int offset)
    {
        try {
            String existingText = getText(0, getLength());
            AttributeSet attr;
            int linkStartOffset = -1;
            int linkEndOffset = -1;

            Element element = getCharacterElement(offset);
            attr = element.getAttributes();

            if (!textParser.isHyperlinkAttribute(attr))
                return null;

            // find beginning of link
            while ((attr != null) && (textParser.isHyperlinkAttribute(attr))) {
                attr = null;
                linkStartOffset = element.getStartOffset();
                if (linkStartOffset > 0) {
                    element = getCharacterElement(linkStartOffset - 1);
                    attr = element.getAttributes();
                }
            }

            // find end of link
            element = getCharacterElement(offset);
            attr = element.getAttributes();
            // Adjacent elements are walked forward the same way, up to the end of the text.
            while ((attr != null) && (textParser.isHyperlinkAttribute(attr))) {
                attr = null;
                linkEndOffset = element.getEndOffset();
                if (linkEndOffset < existingText.length()) {
                    element = getCharacterElement(linkEndOffset);
                    attr = element.getAttributes();
                }
            }

            // Any failure, such as an offset outside the document, returns null.
            return existingText.substring(linkStartOffset, linkEndOffset);
        } catch (Exception e) {
            /* Ignore */
        }
        return null;
    }

    /** Returns the raw text from the JTextPane, including smiley patterns
     * instead of image/icons. This is the text that should be saved to disk
     * and sent over the wire.
     * @return the raw text return the raw text from the JTextPane
     */
    public String getRawText()
    {
        return getRawText(0, getLength());
    }

    /** Returns the raw text from the JTextPane, including smiley patterns
     * instead of image/icons.
     * @return the raw text return the raw text from the JTextPane
     */
    public String getRawText(int startPos, int length)
    {
        String existingText = "";
        try {
            existingText = getText(startPos, length);

            // remove smiley images and insert patterns
            List<SmileyPosition> smileyPositions =
                (List<SmileyPosition>) getSmileyPositions(startPos, length,
                existingText);
            if ((smileyPositions != null) && (smileyPositions.size() > 0)) {
                // iterate through smileys from bottom to top
                for (int i = smileyPositions.size() - 1; i >= 0; i--) {
                    SmileyPosition sp = smileyPositions.get(i);
                    String pattern = sp.smileyPattern;

                    // adjust the padding based on the total space filler
                    int totalSpaceFiller = getSmileySpacePadding(pattern);
                    // This mirrors the layout built by processSmileys: spacesBefore spaces, one
                    // icon character, then at least one space after. All of these are replaced by
                    // the pattern.
                    int spacesBefore = totalSpaceFiller / 2;
                    int spacesAfter = totalSpaceFiller / 2 +
                            totalSpaceFiller % 2;
                    if (spacesAfter < 1)
                        spacesAfter = 1;

                    String textBefore =
                        existingText.substring(0,
                        sp.smileyStartPosition - startPos - spacesBefore);
                    String textAfter =
                        existingText.substring(sp.smileyStartPosition -
                        startPos + 1 + spacesAfter);
                    existingText = textBefore + pattern + textAfter;
                }
            }
            return existingText;
        } catch (Exception e) {
            /* Ignore */
        }
        // Any failure returns an empty string rather than partial text.
        return "";
    }

    /** A helper method used to determine a list of Smiley Positions in a
     * particular region (essentially, make documents with Smiley attributes
     * easily and redundantly visible).
     * @param startPos the position where parsing is to start
     * @param length the length of the string to be parsed
     * @param existingText the entire document, or a portion thereof. The
     * exact contents are not important, but the length should be close to
     * the length entered in the length parameter.
     * @return a List of SmileyPositions.
     */
    public List<SmileyPosition> getSmileyPositions(int startPos, int length,
        String existingText)
    {
        List<SmileyPosition> smileyPositions = new LinkedList<SmileyPosition>();

        int startOffset = startPos;
        int endOffset = startPos;

        // Each pass jumps to the end of the current character element. A region of one character
        // or less yields an empty list.
        while (endOffset < startPos + length - 1) {
            Element element = getCharacterElement(startOffset);
            startOffset = element.getStartOffset();
            endOffset = element.getEndOffset();
            MutableAttributeSet attr =
                (MutableAttributeSet) element.getAttributes();

            // process smileys
            if (attr.getAttribute(SmileyAttributeSet.SMILEY_PATTERN_ATTRIBUTE_NAME) !=
                null)
            {
                String pattern =
                    (String) (attr.getAttribute(SmileyAttributeSet.SMILEY_PATTERN_ATTRIBUTE_NAME));
                SmileyPosition sp =
                    new SmileyPosition(startOffset, pattern, null, existingText);
                smileyPositions.add(sp);
            }
            startOffset = endOffset;
        }
        return smileyPositions;
    }

    /** This method is called whenever the TextParser has decided the text
     * type has changed to another text type. The StyledDocument should
     * determine the appropriate action to be taken by applying updated
     * attributes to the document.
     * @param event the ParseEvent containing all information relevant to
     * processing the new text.
     */
    public void textTypeChanged(ParseEvent event)
    {
        AttributeSet attr = event.getAttributeSet();
        // A null attribute set leaves the text unchanged. Passing false merges the new attributes
        // into the existing ones instead of replacing them.
        if (attr != null) {
            setCharacterAttributes(event.getStartPosition(),
                event.getOrigText().length(), attr, false);
        }
    }
}
