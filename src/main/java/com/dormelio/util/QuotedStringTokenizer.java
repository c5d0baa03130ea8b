package com.dormelio.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * String tokenizer class that allows for one or more quoted substrings.
 */
public class QuotedStringTokenizer
    implements Enumeration
{
    private String string;
    /**
     * Index of the next unparsed character; it may pass max after the last token.
     */
    private int cursor = 0;
    private int max;
    private String delimiters;
    /**
     * Highest delimiter character, used to skip the indexOf scan for any character above it.
     */
    private char maxDelim;
    private boolean returnDelims;
    private char quote;
    private char escape;
    /**
     * Cached result of countTokens, kept in step by nextToken(); -1 means unknown.
     */
    private int count = -1;

    /**
     * Constructs a string tokenizer for supplied string.  The delimiters used
     * are the default <code>" \r\n\t"</code> (the space, carriage return,
     * newline and tab characters).
     *
     * @param base The string to be parsed.
     */
    public QuotedStringTokenizer (String base)
    {
        this(base, " \r\n\t", '"', '\\', false);
    }

    /**
     * Constructs a string tokenizer for supplied string.  The characters in the
     * <code>delim</code> argument are the delimeters for separating tokens.
     * The quotation and escape characters are the default <code>"\\"</code> (a
     * double quote and a backslash, respectively).
     *
     * @param base The string to be parsed.
     * @param delim The delimiters characters.
     */
    public QuotedStringTokenizer (String base, String delim)
    {
        this(base, delim, '"', '\\', false);
    }

    /**
     * Constructs a string tokenizer for supplied string.  The characters in the
     * <code>delim</code> argument are the delimeters for separating tokens.
     * The quotation and escape characters are the same one, supplied by the
     * <code>quoteEscape</code> argument.
     *
     * @param base The string to be parsed.
     * @param delim The delimiters characters.
     * @param quoteEscape The quote/escape character
     */
    public QuotedStringTokenizer (String base, String delim, char quoteEscape)
    {
        this(base, delim, quoteEscape, quoteEscape, false);
    }

    /**
     * Constructs a string tokenizer for supplied string.  The characters in the
     * <code>delim</code> argument are the delimeters for separating tokens.
     * The quotation and escape characters are supplied by the
     * <code>quote</code> and <code>escape</code> arguments.
     *
     * @param base The string to be parsed.
     * @param delim The delimiters characters.
     * @param quote The quote character.
     * @param escape The escape character.
     */
    public QuotedStringTokenizer (String base,
        String delim,
        char quote,
        char escape)
    {
        this(base, delim, quote, escape, false);
    }

    /**
     * Constructs a string tokenizer for supplied string.  The characters in the
     * <code>delim</code> argument are the delimeters for separating tokens.
     * The quotation and escape characters are supplied by the
     * <code>quote</code> and <code>escape</code> arguments.
     * If the <code>returnDelim</code> flag is true, the delimiter characters
     * are also returned as tokens.  Each delimiter is returned as a string of
     * length one.
     *
     * @param base The string to be parsed.
     * @param delim The delimiters characters.
     * @param quote The quote character.
     * @param escape The escape character.
     * @param returnDelim Flag to control returning the delimeters as tokens.
     */
    public QuotedStringTokenizer (String base,
        String delim,
        char quote,
        char escape,
        boolean returnDelim)
    {
        string = base;
        // A null base fails here with NullPointerException.
        max = base.length();
        delimiters = delim;
        this.quote = quote;
        this.escape = escape;
        returnDelims = returnDelim;
        maxDelim = getMaxDelim(delimiters);
    }

    /**
     * Test for more tokens.<p>
     * @return <code>true</code> if there are more tokens to return, <code>false</code> otherwise.
     */
    public boolean hasMoreTokens ()
    {
        // Does not move the cursor. With returnDelims nothing is skipped, so a remaining delimiter
        // counts as a token.
        int offset = skipDelimiters(cursor, maxDelim, delimiters);
        return (offset < max);
    }

    /**
     * Test for more tokens using a temporary delimiter set.<p>
     * @param delim The set of delimeters to use for this test.
     * @return <code>true</code> if there are more tokens to return, <code>false</code> otherwise.
     */
    public boolean hasMoreTokens (String delim)
    {
        int offset = skipDelimiters(cursor, getMaxDelim(delim), delim);
        return (offset < max);
    }

    /**
     * Return the next token.<p>
     * @return The next token in the string.
     * @exception NoSuchElementException Thrown if there is not more tokens to return.
     */
    public String nextToken ()
    {
        // Each default-delimiter token lowers a cached count by one, so countTokens stays right
        // without rescanning.
        if (count > 0)
            count--;
        return getNextToken(delimiters, maxDelim);
    }

    /**
     * Return the next token using a temporary delimiter set.<p>
     * @param delim The set of delimeters to use for this test.
     * @return The next token in the string.
     * @exception NoSuchElementException Thrown if there is not more tokens to return.
     */
    public String nextToken (String delim)
    {
        // Another delimiter set can split the rest differently, so the cached count is dropped.
        count = -1;
        return getNextToken(delim, getMaxDelim(delim));
    }

    /**
     * Return the next token using the given delimiter set.<p>
     * @param delim The set of delimeters to use.
     * @param dMax The highest character value in <code>delim</code>.
     * @return The next token in the string.
     * @exception NoSuchElementException Thrown if there is not more tokens to return.
     */
    private String getNextToken (String delim, int dMax)
    {
        int start = skipDelimiters(cursor, dMax, delim);
        StringBuffer buf = null;
        boolean escaped = false;
        boolean quoted = false;
        cursor = start + 1;

        if (start >= max)
            throw new NoSuchElementException();

        char c = string.charAt(start);

        // Escape is tested before quote, so when both are the same character a leading one acts as
        // an escape. A leading quote or escape is not part of the token.
        if (c == escape)
        {
            escaped = true;
            buf = new StringBuffer();
        }
        else if (c == quote)
        {
            quoted = true;
            buf = new StringBuffer();
        }
        else if (returnDelims && c <= dMax)
        {
            // With returnDelims the delimiter itself is the token, as a one-character string.
            if (delim.indexOf(c) >= 0)
                return string.substring(start, cursor);
        }

        while (cursor < max)
        {
            c = string.charAt(cursor);

            if (escaped)
            {
                buf.append(c);
                escaped = false;
            }
            else if (quoted)
            {
                // Inside quotes the escape is checked first, so an escaped quote is kept;
                // delimiters inside quotes are kept as text.
                if (c == escape)
                    escaped = true;
                else if (c == quote)
                    quoted = false;
                else
                    buf.append(c);
            }
            else if (c == escape)
            {
                // buf stays null while the token is plain, so it can be returned as a substring.
                // The first quote or escape seeds buf with the text so far, e.g. ab"c d"e gives
                // abc de.
                if (buf == null)
                    buf = new StringBuffer(string.substring(start, cursor));

                escaped = true;
            }
            else if (c == quote)
            {
                if (buf == null)
                    buf = new StringBuffer(string.substring(start, cursor));

                quoted = true;
            }
            else
            {
                if (c <= dMax)
                {
                    // The delimiter is not consumed; the next call skips it, or returns it when
                    // returnDelims is set.
                    if (delim.indexOf(c) >= 0)
                        break;
                }

                if (buf != null)
                    buf.append(c);
            }

            cursor++;
        }

        // A trailing escape with nothing after it is kept literally: ab\ gives ab\. An unclosed
        // quote simply runs to the end of the string.
        if (escaped)
            buf.append(escape);

        // A quoted empty string "" yields an empty token rather than none.
        if (buf != null)
            return buf.toString();
        else
            return string.substring(start, cursor);
    }

    /**
     * Return the next remaining unparsed string.  The parsing cursor is first
     * advanced to the next token (if <code>skipDelim</code> is <code>true</code>)
     * or left at the next unparsed character (if <code>skipDelim</code> is
     * <code>false</code>).
     *
     * @param skipDelim If <code>true</code>, advance to the next token.
     * @return The remaining unparsed string, or an empty string if there is
     *         none.
     */
    public String getRemaining (boolean skipDelim)
    {
        if (skipDelim)
            cursor = skipDelimiters(cursor, maxDelim, delimiters);

        if (cursor >= max)
            return "";
        else
            return string.substring(cursor);
    }

    /**
     * Calculate the number of times that the next token method can be called
     * before it will generate an exception. The current cursor position is
     * restored before the method exits.
     *
     * @return The number of tokens in the string.
     */
    public int countTokens ()
    {
        // Counting uses the default delimiters only.
        if (count >= 0)
            return count;

        int n = 0;
        int saved = cursor;

        while (hasMoreTokens())
        {
            n += 1;
            // count is -1 here, so nextToken does not decrement it while counting.
            nextToken();
        }

        // Restoring the position means counting consumes nothing.
        cursor = saved;
        count = n;
        return count;
    }

    /**
     * Returns same value as hasMoreTokens.<p>
     * @return true if there are more tokens to return, false otherwise.
     */
    public boolean hasMoreElements ()
    {
        return hasMoreTokens();
    }

    /**
     * Returns same value as nextToken.<p>
     * @return The next token in the string.
     * @exception NoSuchElementException Thrown if there is not more tokens to return.
     */
    public Object nextElement ()
    {
        return nextToken();
    }

    /** Utility method to get the maximum char value from a string */
    private char getMaxDelim(String delim)
    {
        // An empty delimiter set gives 0, so no character is skipped or treated as a delimiter.
        char dMax = 0;

        for (int i=0 ; i < delim.length() ; i++)
        {
            char c = delim.charAt(i);

            if (c > dMax)
                dMax = c;
        }

        return dMax;
    }

    /** Utility method to skip a string of delimeters */
    private int skipDelimiters(int here, int dMax, String delim)
    {
	// When delimiters are returned as tokens they must not be skipped.
	if (!returnDelims)
	{
            while (here < max)
            {
                char c = string.charAt(here);

                // No character above dMax can be a delimiter, which spares the indexOf scan.
                if (c > dMax)
                    break;

                if (delim.indexOf(c) < 0)
                    break;

		here++;
            }
	}

	return here;
    }
}
