package com.dormelio.gui.textparser;

import com.dormelio.gui.textparser.attributeset.HyperlinkAttributeSet;
import com.dormelio.gui.textparser.attributeset.ParsedTextAttributeSet;
import com.dormelio.gui.textparser.attributeset.SmileyAttributeSet;
import com.dormelio.gui.textparser.helper.ParseEvent;
import com.dormelio.gui.textparser.helper.ParseListener;
import com.dormelio.gui.textparser.helper.SmileyPosition;
import com.dormelio.util.I18n;
import com.dormelio.util.VClassURI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Parser used for parsing text within a document. This parsing uses an algorithm
 * based on what was entered into the document by the user. The parser conceptually
 * breaks the document into small chunks (usually separated by whitespace) and then
 * builds the attribute set from scratch for that small chunk using information only
 * from the chunk. This lets the text be intelligently parsed (e.g., to check
 * if entered text is a hyperlink and should be parsed as such, it only needs to check
 * the chunk of text before whitespace and the chunk of text after the whitespace - no
 * need to check the whole string).
 */
public class TextParser
{
    /**
     * Static initializers run in textual order, so i18n must stay above SMILEY_ATTRIBUTES, which
     * calls it.
     */
    private static I18n i18n = new I18n(TextParser.textParserClass == null
                                        ? (TextParser.textParserClass =
                                               classForName("com.dormelio.gui.textparser.TextParser"))
                                        : TextParser.textParserClass);

    /** SmileyAttributes used by this parser */
    private static final SmileyAttributeSet[] SMILEY_ATTRIBUTES =
            {new SmileyAttributeSet(":-)", i18n.
                getIcon("TextParser" + ".smilies.laughingIcon"), null),
                new SmileyAttributeSet(":)",
                i18n.getIcon("TextParser" + ".smilies.laughingIcon"),
                null),
                new SmileyAttributeSet(":D",
                i18n.getIcon("TextParser" + ".smilies.laughingIcon"),
                null),
                new SmileyAttributeSet(":S",
                i18n.getIcon("TextParser" + ".smilies.confusedIcon"),
                null),
                new SmileyAttributeSet(":s",
                i18n.getIcon("TextParser" + ".smilies.confusedIcon"),
                null),
                new SmileyAttributeSet(":-o",
                i18n.getIcon("TextParser" + ".smilies.surpriseIcon"),
                null),
                new SmileyAttributeSet(":-O",
                i18n.getIcon("TextParser" + ".smilies.surpriseIcon"),
                null),
                new SmileyAttributeSet(":-0",
                i18n.getIcon("TextParser" + ".smilies.surpriseIcon"),
                null),
                new SmileyAttributeSet(":^)",
                i18n.getIcon("TextParser" + ".smilies.surpriseIcon"),
                null),
                new SmileyAttributeSet(":o",
                i18n.getIcon("TextParser" + ".smilies.surpriseIcon"),
                null),
                new SmileyAttributeSet(":O",
                i18n.getIcon("TextParser" + ".smilies.surpriseIcon"),
                null),
                new SmileyAttributeSet(";-)",
                i18n.getIcon("TextParser" + ".smilies.winkingIcon"),
                null),
                new SmileyAttributeSet(";)",
                i18n.getIcon("TextParser" + ".smilies.winkingIcon"),
                null),
                new SmileyAttributeSet(":-(",
                i18n.getIcon("TextParser" + ".smilies.sadIcon"), null),
                new SmileyAttributeSet(":(",
                i18n.getIcon("TextParser" + ".smilies.sadIcon"), null),
                new SmileyAttributeSet(":@",
                i18n.getIcon("TextParser" + ".smilies.angryIcon"),
                null),
                new SmileyAttributeSet(":-@",
                i18n.getIcon("TextParser" + ".smilies.angryIcon"),
                null)};

    /** punctuation list for trimming trailing punctuation from URLs */
    private static final char[] PUNCTUATION_ARRAY =
                               {'.', ',', ';', ':'};
    /** template hyperlink attributes */
    private static final ParsedTextAttributeSet LINK_ATTRIBUTES =
                                                new HyperlinkAttributeSet(null);

    private EventListenerList listeners = new EventListenerList();
    /**
     * All normalize and checkHyperlink calls read and walk this document, not the text passed to
     * the public methods.
     */
    private DefaultStyledDocument doc;


    /**
     * Construct a new TextParser for a StyledDocument
     *
     * @param doc StyledDocument that this TextParser will parse
     */
    public TextParser(DefaultStyledDocument doc)
    {
        this.doc = doc;
    }



    /**
     * Set the AttributeSet for a Hyperlink selected or deselected. The AttributeSet of the
     * link is updated and a ParseEvent is fired.
     *
     * @param isSelected If true, set the link selected. If false, deselect the link.
     * @param offset document position offset for the Hyperlink
     * @param text Hyperlink text
     * @param attr AttributeSet for the Hyperlink text
     */
    public void setHyperlinkSelected(boolean isSelected, int offset,
            String text, AttributeSet attr)
    {
        // A non-mutable attribute set is left unchanged, and no event is fired.
        if (attr instanceof MutableAttributeSet)
        {
            if (isSelected)
            {
                StyleConstants.setForeground((MutableAttributeSet) attr,
                        HyperlinkAttributeSet.SELECTED_COLOR);
            }
            else
            {
                StyleConstants.setForeground((MutableAttributeSet) attr,
                        HyperlinkAttributeSet.UNSELECTED_COLOR);
            }

            // The text is trimmed but offset is not moved, so leading whitespace shifts the event
            // text against its offset.
            ParseEvent eventLink =
                       new ParseEvent(this, offset, text.trim(), attr);
            fireParseEvent(eventLink);
        }
    }

    /**
     * Determine if a String is a potential hyperlink. A String is a potential hyperlink if
     * it begins with one of the scheme String's defined in the VClassURI class.
     *
     * @param text String to be examined
     * @return True if the String is a potential Hyperlink
     */
    public boolean isPotentialHyperlink(String text)
    {
        // This is a case-sensitive prefix test against each scheme. text must not be null.
        String[] linkSchemes = VClassURI.SCHEMES;

        for (int i = 0; i < linkSchemes.length; i++)
        {
            if (text.startsWith(linkSchemes[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Return a list of SmileyPosition objects by examining the text in the given String,
     * grouped by smiley pattern. If there are no Smiley's in the String, an empty List is
     * returned.
     *
     * @param text String to be searched for Smiley text
     * @return List of SmileyPositions representing the Smiley's in the String
     */
    public List getAllSmileys(String text)
    {
        List attrs = new ArrayList();

        for (int i = 0; i < SMILEY_ATTRIBUTES.length; i++)
        {
            // Each search restarts one character after the last match, so repeats are found. For
            // "x :) :)", the pattern ":)" is found at 2 and 5. Results are grouped by pattern
            // order, not sorted by position.
            for (int smileyIndex =
                     text.indexOf(SMILEY_ATTRIBUTES[i].getTextPattern());
                 smileyIndex > -1;
                 smileyIndex =
                         text.
                         indexOf(SMILEY_ATTRIBUTES[i].getTextPattern(),
                                 smileyIndex + 1))
            {
                attrs.add(new SmileyPosition(smileyIndex,
                        SMILEY_ATTRIBUTES[i].getTextPattern(),
                        SMILEY_ATTRIBUTES[i],
                        text));
            }
        }

        return attrs;
    }

    /**
     * Get the text that occurs before the offset into the String. The text is the
     * substring from just after the last whitespace before the offset up to but not
     * including the offset. If there is no whitespace before the offset, return
     * everything before the offset.
     *
     * @param existingText String that the offset applies to
     * @param offset Character offset into the String
     * @return Word up to the offset.
     */
    public String getWordBeforeOffset(String existingText, int offset)
    {
        // offset must be in 0..length or substring throws. For "see abc", offset 7 gives "abc",
        // while offset 4, just after the space, gives "".
        String textBefore = existingText.substring(0, offset);
        int lastSeparatorIndexBefore =
            getLastSeparatorIndexBeforeOffset(textBefore);
        String wordBefore = textBefore;

        if (lastSeparatorIndexBefore > -1)
        {
            wordBefore = textBefore.substring(lastSeparatorIndexBefore + 1);
        }

        return wordBefore;
    }

    /**
     * Determine if an AttributeSet represents a Hyperlink
     *
     * @param attr AttributeSet to be examined
     * @return True if the AttributeSet represents a Hyperlink
     */
    public boolean isHyperlinkAttribute(AttributeSet attr)
    {
        if (attr instanceof MutableAttributeSet)
        {
            MutableAttributeSet mAttr = (MutableAttributeSet) attr;

            // Text type 1 marks hyperlink text, the same rule as in isLink.
            if (mAttr.getAttribute("ParsedTextAttributeSet_TextType") != null)
            {
                // text type 1 marks hyperlink text
                return (((Integer) mAttr.
                    getAttribute("ParsedTextAttributeSet_TextType")).intValue()
                    == 1);
            }
        }

        return false;
    }

    /**
     * Get the text that occurs after the offset into the String. The text is the
     * substring from the offset up to but not including the first Whitespace after the
     * offset. If there is no Whitespace after the offset, return the rest of the
     * String after the offset.
     *
     * @param existingText String that the offset applies to
     * @param offset Character offset into the String
     * @return String from the offset up to but not including the first Whitespace after the offset.
     */
    public String getWordAfterOffset(String existingText, int offset)
    {
        // An offset equal to the length gives an empty word.
        String textAfter = existingText.substring(offset);
        int firstSpaceIndexAfter = textAfter.indexOf(" ");
        int firstNewLineIndexAfter = textAfter.indexOf("\n");
        // Math.min alone would pick -1 when one separator is missing, so in that case the larger
        // index is taken. For "ab\ncd", space is -1 and newline is 2, which gives 2. When both are
        // -1 the result is -1, and the whole remainder is used.
        int firstSeparatorIndexAfter =
            Math.min(firstSpaceIndexAfter, firstNewLineIndexAfter);

        if ((firstSpaceIndexAfter == -1) || (firstNewLineIndexAfter == -1))
        {
            firstSeparatorIndexAfter =
                Math.max(firstSpaceIndexAfter, firstNewLineIndexAfter);
        }

        String wordAfter = textAfter;

        if (firstSeparatorIndexAfter > -1)
        {
            wordAfter = textAfter.substring(0, firstSeparatorIndexAfter);
        }

        return wordAfter;
    }

    /**
     * Remove the ParsedTextAttributeSet attributes from an AttributeSet, leaving just the
     * regular attributes behind (such as Alignment, Font, etc.). The default color and
     * underline are restored first, if present.
     *
     * @param attr AttributeSet to be processed
     */
    public void normalizeAttributeSet(AttributeSet attr)
    {
        if (attr instanceof MutableAttributeSet)
        {
            MutableAttributeSet mAttr = (MutableAttributeSet) attr;

            // The defaults are restored before their keys are removed below, because they are read
            // from those same keys.
            if (attr.getAttribute("ParsedTextAttributeSet_Default_Color") != null)
            {
                StyleConstants.setForeground(mAttr,
                        (Color) attr.getAttribute("ParsedTextAttributeSet_Default_Color"));
            }

            if (attr.getAttribute("ParsedTextAttributeSet_Default_Underline") != null)
            {
                StyleConstants.setUnderline(mAttr,
                        ((Boolean) attr.getAttribute("ParsedTextAttributeSet_Default_Underline")).booleanValue());
            }

            // After this, isHyperlinkAttribute reports false for this set.
            mAttr.removeAttribute("ParsedTextAttributeSet_TextType");
            mAttr.removeAttribute("ParsedTextAttributeSet_Default_Color");
            mAttr.removeAttribute("ParsedTextAttributeSet_Default_Icon");
            mAttr.removeAttribute("ParsedTextAttributeSet_Default_Underline");
            mAttr.removeAttribute("SmileyAttributeSet_Pattern");
        }
    }

    /**
     * Will process a String and determine if a hyperlink should be inserted. Assumes that the
     * String begins with a potential hyperlink and ends with a potential hyperlink.
     *
     * @param offset Document position offset for the potentialHyperlink String
     * @param insertedText String that was inserted into the document to trigger this parsing
     * @param existingText The entire Text to the document before the insert
     * @throws BadLocationException When a bad offset is specified
     */
    public void processMultipleCharacters(int offset, String insertedText,
            String existingText)
            throws BadLocationException
    {
        processMultipleCharacters(offset, insertedText, existingText, false);
    }

    /**
     * Will process a String and determine if a hyperlink should be inserted. Assumes that the
     * String begins with a potential hyperlink and ends with a potential hyperlink.
     *
     * @param offset Document position offset for the potentialHyperlink String
     * @param insertedText String that was inserted into the document to trigger this parsing
     * @param existingText The entire Text to the document before the insert
     * @param forceEvent If true, then force the processing of hyperlinks even if the link
     *          is currently marked as a hyperlink.
     * @throws BadLocationException When a bad offset is specified
     */
    public void processMultipleCharacters(int offset, String insertedText,
            String existingText, boolean forceEvent)
            throws BadLocationException
    {
        // Delimiters are returned as tokens, so spaces and newlines advance tokenOffset too. For
        // "a b" the tokens are "a", " ", "b".
        StringTokenizer st =
            new StringTokenizer(insertedText, " \n", true);
        int tokenIndex = 0;
        int tokenOffset = offset;

        while (st.hasMoreTokens())
        {
            String token = st.nextToken();

            if (tokenIndex == 0)
            {
                // The first token is widened backward to the whole word it continues, and
                // tokenOffset moves back by the same length.
                String wordBefore = getWordBeforeOffset(existingText, offset);
                token =
                        new StringBuffer().append(wordBefore).append(token).toString();
                tokenOffset -= wordBefore.length();
            }

            // the last token is joined with the word following the insertion
            if (st.countTokens() == 0)
            {
                // Precondition: offset + insertedText.length() must lie within existingText, or
                // substring throws.
                String wordAfter =
                    getWordAfterOffset(existingText,
                        offset + insertedText.length());
                token =
                        new StringBuffer().append(token).append(wordAfter).toString();
            }

            // A token that is not a valid link has its whole span reset to plain attributes.
            if (!checkHyperlink(token, tokenOffset, forceEvent))
            {
                normalize(tokenOffset, tokenOffset + token.length());
            }

            // Because wordBefore was subtracted earlier, the first advance nets out to the
            // inserted piece's own length.
            tokenOffset += token.length();
            tokenIndex++;
        }
    }

    /**
     * Method to clean up a Hyperlink in the document after a delete event occurs.
     *
     * @param existingText All the text in the document before the delete.
     * @param deleteOffset Document offset for the text delete position (usually represents
     *      the text cursor's new position).
     * @exception  BadLocationException Causes this Document to prohibit
     *            setting location to positions less than zero or
     *            exceeding the length of the Document.
     */
    public void normalizeAfterDelete(String existingText, int deleteOffset)
            throws BadLocationException
    {
        String wordBefore = getWordBeforeOffset(existingText, deleteOffset);
        String wordAfter = getWordAfterOffset(existingText, deleteOffset);
        // The span covers the whole word around the delete point, so a broken link is un-marked as
        // a unit.
        normalize(deleteOffset - wordBefore.length(),
                deleteOffset + wordAfter.length());
    }

    /**
     * Add a ParseListener to this parser. Listeners are fired when a Parse Event occurs.
     *
     * @param listener ParseListener to be added
     */
    public void addParseListener(ParseListener listener)
    {
        // Listeners are keyed by the ParseListener class object, and fireParseEvent matches that
        // key by identity.
        listeners.add((parseListenerClass == null
                       ? (parseListenerClass =
                              classForName("com.dormelio.gui.textparser.helper.ParseListener"))
                       : parseListenerClass), listener);
    }

    /**
     * Get Smiley associated with the pattern.
     *
     * @param pattern see SmileyAttributeSet
     * @return the matching SmileyAttributeSet, or null if there is none
     */
    public static SmileyAttributeSet getSmiley(String pattern)
    {
        // The match is exact and case-sensitive. An unknown pattern gives null.
        for (int i = 0; i < SMILEY_ATTRIBUTES.length; i++)
        {
            if (SMILEY_ATTRIBUTES[i].getTextPattern().equals(pattern))
            {
                return SMILEY_ATTRIBUTES[i];
            }
        }

        return null;
    }


    /**
     * Remove a ParseListener from this parser. Listeners are fired when a Parse Event occurs.
     * @param listener ParseListener to be removed
     */
    public void removeParseListener(ParseListener listener)
    {
        listeners.remove((parseListenerClass == null
                          ? (parseListenerClass =
                                 classForName("com.dormelio.gui.textparser.helper.ParseListener"))
                          : parseListenerClass), listener);
    }

    /**
     * Fire a ParseEvent.
     * @param event Parse event
     */
    private void fireParseEvent(ParseEvent event)
    {
        Object[] listenersArray = listeners.getListenerList();

        // The list holds (class, listener) pairs, so the step is 2. Walking backward notifies the
        // most recently added listener first.
        for (int i = listenersArray.length - 2; i >= 0; i -= 2)
        {
            if ((listenersArray[i] == (parseListenerClass == null
                                       ? (parseListenerClass =
                                              classForName("com.dormelio.gui.textparser.helper.ParseListener"))
                                       : parseListenerClass)))
            {
                ((ParseListener) listenersArray[i + 1]).textTypeChanged(event);
            }
        }
    }

    /**
     * Get the offset where the last separator (whitespace or newline) occurs in the String.
     *
     * @param textBeforeOffset String to be examined
     * @return offset Marks beginning of separator, or -1 if there is none
     */
    private int getLastSeparatorIndexBeforeOffset(String textBeforeOffset)
    {
        // Only spaces and newlines count as separators. Tabs do not.
        int lastSpaceIndexBefore = textBeforeOffset.lastIndexOf(" ");
        int lastNewLineIndexBefore = textBeforeOffset.lastIndexOf("\n");

        return Math.max(lastSpaceIndexBefore, lastNewLineIndexBefore);
    }

    /**
     * This is a support method for methods like processMultipleCharacters which take a String
     * and create a ParseEvent for the String.
     *
     * @param offset Document position offset where normalization is to begin
     * @param maxOffset Maximum document position offset where normalization is to end
     * @exception  BadLocationException Causes this Document to prohibit
     *            setting location to positions less than zero or
     *            exceeding the length of the Document.
     */
    private void normalize(int offset, int maxOffset)
            throws BadLocationException
    {
        // The whole document text is read once. Offsets below index into it directly.
        String text = doc.getText(0, doc.getLength());
        Element element = doc.getCharacterElement(offset);
        int startOffset = offset;
        int endOffset = element.getEndOffset();
        int lastProcessedEndOffset = startOffset;
        String wordPart = "";

        // One event is fired per character element ending before maxOffset, then one for the tail.
        // With elements [0,5) and [5,12), normalize(2,9) fires text[2,5) and then text[5,9).
        while (endOffset < maxOffset)
        {
            wordPart = text.substring(startOffset, endOffset);

            AttributeSet elementAttr = element.getAttributes();
            // The element's own attributes are changed in place before they are passed in the
            // event.
            normalizeAttributeSet(elementAttr);

            ParseEvent eventLink =
                       new ParseEvent(this, startOffset, wordPart, elementAttr);
            fireParseEvent(eventLink);

            lastProcessedEndOffset = endOffset;
            startOffset = endOffset;
            element = doc.getCharacterElement(startOffset);
            endOffset = element.getEndOffset();
        }

        // When offset equals maxOffset, nothing is fired.
        if (lastProcessedEndOffset < maxOffset)
        {
            wordPart = text.substring(lastProcessedEndOffset, maxOffset);

            AttributeSet elementAttr = element.getAttributes();
            normalizeAttributeSet(elementAttr);

            ParseEvent eventLink =
                       new ParseEvent(this, lastProcessedEndOffset, wordPart,
                    elementAttr);
            fireParseEvent(eventLink);
        }
    }

    /**
     * This is a support method for methods like processMultipleCharacters which take a String
     * and create a ParseEvent for the String. This will work only if the String represents only
     * a possible hyperlink (and nothing else).
     *
     * @param text String representing a possible hyperlink
     * @param offset Document position offset for the String
     * @param forceEvent If true, fire events even for text already marked as a hyperlink
     * @return True if the String represent a Hyperlink
     */
    private boolean checkHyperlink(String text, int offset, boolean forceEvent)
    {
        try
        {
            // The constructor serves only as a validator. Any exception in this block, including
            // substring errors, yields false, and the caller then normalizes the span.
            new VClassURI(text);
            String hyperlink = text;
            // Trailing punctuation is stripped before maxOffset is computed, so those characters
            // are not marked. "abc.," spans 3 characters, not 5. They are also not normalized,
            // because true is returned.
            text = removeEndPunctuationFromHyperlink(hyperlink);

            int maxOffset = offset + text.length();
            int startOffset = offset;
            Element element = doc.getCharacterElement(startOffset);
            int endOffset = element.getEndOffset();
            int lastProcessedEndOffset = startOffset;
            String wordPart = "";

            while (endOffset < maxOffset)
            {
                AttributeSet elementAttr = element.getAttributes();

                //send out an event if the attribute isn't already a hyperlink, or if we're forcing it to...
                if (!isHyperlinkAttribute(elementAttr) || forceEvent)
                {
                    // Document offsets are turned into indexes into text by subtracting offset.
                    wordPart =
                            text.substring(startOffset - offset,
                            endOffset - offset);
                    HyperlinkAttributeSet attr =
                                          (HyperlinkAttributeSet) LINK_ATTRIBUTES.copy(elementAttr);
                    ParseEvent eventLink =
                               new ParseEvent(this, startOffset, wordPart.trim(),
                            attr);
                    fireParseEvent(eventLink);
                }

                lastProcessedEndOffset = endOffset;
                startOffset = endOffset;
                element = doc.getCharacterElement(startOffset);
                endOffset = element.getEndOffset();
            }

            if (lastProcessedEndOffset < maxOffset)
            {
                AttributeSet elementAttr = element.getAttributes();

                if (!isHyperlinkAttribute(elementAttr) || forceEvent)
                {
                    // The tail runs to the end of the stripped text.
                    wordPart =
                            text.substring(lastProcessedEndOffset
                            - offset);

                    HyperlinkAttributeSet attr =
                                          (HyperlinkAttributeSet) LINK_ATTRIBUTES.copy(elementAttr);
                    ParseEvent eventLink =
                               new ParseEvent(this, lastProcessedEndOffset,
                            wordPart.trim(), attr);
                    fireParseEvent(eventLink);
                }
            }

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Given a String, remove any ending punctuation or whitespace characters (punctuation is
     * listed in the PUNCTUATION_ARRAY variable). These characters are not part of the end of
     * the hyperlink. For example, a '.' following a URL at the end of a sentence is removed.
     *
     * @param hyperlink String representing a potential Hyperlink.
     * @return Hyperlink with final characters removed.
     */
    public String removeEndPunctuationFromHyperlink(String hyperlink)
    {
        String hyperlinkFinal = hyperlink;

        // The scan runs from the end and stops at the first character that is not punctuation.
        // "abc.," becomes "abc", and an all-punctuation string becomes "".
        for (int i = hyperlink.length() - 1; i >= 0; i--)
        {
            if (!isPunctuation(hyperlink.charAt(i)))
            {
                return hyperlinkFinal;
            }
            else
            {
                hyperlinkFinal = hyperlinkFinal.substring(0, i);
            }
        }

        return hyperlinkFinal;
    }

    /**
     * Determine if a character is a punctuation character, a space or a newline.
     *
     * @param character Character to be examined.
     * @return True if the character is a punctuation character, a space or a newline
     */
    private boolean isPunctuation(char character)
    {
        // Spaces and newlines count here as well, so trailing whitespace is also stripped from
        // links. Tabs are not.
        if ((character == ' ') || (character == '\n'))
        {
            return true;
        }

        for (int i = 0; i < PUNCTUATION_ARRAY.length; i++)
        {
            if (character == PUNCTUATION_ARRAY[i])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A wrapper around the Class method
     * <code>forName</code> that discards the {@link
     * java.lang.ClassNotFoundException} needing to be thrown.
     *
     * @param      className   the fully qualified name of the desired class
     * @return     the <code>Class</code> object for the class with the
     *             specified name
     * @throws  NoClassDefFoundError  on failure to load class
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** com.dormelio.gui.textparser.TextParser */
    static Class textParserClass;
    /** ParseListener */
    static Class parseListenerClass;
}
