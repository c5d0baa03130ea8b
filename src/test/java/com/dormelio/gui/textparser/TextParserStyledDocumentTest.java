package com.dormelio.gui.textparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Typed chat text gets its link and smiley, and the raw text comes back. */
class TextParserStyledDocumentTest
{
    @Test
    @Timeout(20)
    void linkAndSmileyAreParsedAndRawTextIsKept() throws Exception
    {
        TextParserStyledDocument doc = new TextParserStyledDocument();
        String typed = "see http://127.0.0.1/page. :-) ok";
        // Typed one character at a time, as a chat field receives it.
        for (int i = 0; i < typed.length(); i++)
            doc.insertString(doc.getLength(), typed.substring(i, i + 1), new SimpleAttributeSet());

        String shown = doc.getText(0, doc.getLength());
        assertEquals("http://127.0.0.1/page", doc.getHyperlinkAtOffset(shown.indexOf("http") + 3));
        assertNull(doc.getHyperlinkAtOffset(1));

        int icons = 0;
        for (int i = 0; i < doc.getLength(); i++)
            if (StyleConstants.getIcon(doc.getCharacterElement(i).getAttributes()) != null)
                icons++;
        assertEquals(1, icons);
        assertEquals(typed, doc.getRawText());
    }

    @Test
    @Timeout(20)
    void deletingPartOfALinkUnmarksIt() throws Exception
    {
        TextParserStyledDocument doc = new TextParserStyledDocument();
        doc.insertString(0, "go http://127.0.0.1 now", new SimpleAttributeSet());
        assertNotNull(doc.getHyperlinkAtOffset(5));
        // "http" loses its colon and is no longer a link.
        doc.remove(7, 1);
        assertNull(doc.getHyperlinkAtOffset(5));
    }
}
