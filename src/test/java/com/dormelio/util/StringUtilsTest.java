package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class StringUtilsTest
{
    /** StringUtils.main escapes two lists, joins them and splits them again at the one unescaped comma. */
    @Test
    void mainSplitsEscapedListsBackApart() throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(buf, true, "UTF-8"));
        try
        {
            StringUtils.main(new String[0]);
        }
        finally
        {
            System.setErr(old);
        }

        String out = buf.toString("UTF-8");
        String joined = "one\\,\\ two\\,\\ three,four\\,\\ five\\,\\ six";
        assertTrue(out.startsWith("escape: 'one, two, three' + 'four, five, six' => '" + joined + "'\n"), out);
        assertTrue(out.contains("indexOfEscaped from 0: 19 ,\nunescape: @0 'one, two, three'\n"), out);
        assertTrue(out.endsWith("indexOfEscaped from 20: -1\nunescape: @20 'four, five, six'\n"), out);
        assertEquals("a,b\\c", StringUtils.unescape(StringUtils.escape("a,b\\c", ",")));
    }
}
