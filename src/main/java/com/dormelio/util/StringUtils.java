package com.dormelio.util;

import java.lang.reflect.Array;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;

public abstract class StringUtils
{
  // - Public Static Data : -----------------------------------------------------

  public static Comparator LOCAL_COMPARATOR = new LocalComparator();
  public static Comparator LOCAL_INSENSITIVE_COMPARATOR =
                         new LocalInsensitiveComparator();

  // - Public Static Methods : --------------------------------------------------


  /**
   * Returns String.valueOf(o) for the given object, unless it's an array.  If
   * it is an array, then each element is 'stringified' in a comma-separated
   * list (enclosed in []), preceded by the array class name and length.
   */
  public static String getStringValue(Object o)
  {
    // Nested arrays are handled by recursion, and primitive elements come back boxed from
    // Array.get: new int[]{1,2} gives "[I#2[1,2]".
    if (o != null && o.getClass().isArray())
    {
      StringBuffer result = new StringBuffer(4096);
      int n = Array.getLength(o);
      result.append(o.getClass().getName() + "#" + n);
      result.append('[');
      for (int idx=0; idx<n; idx++)
      {
        if (idx > 0)
          result.append(',');

        result.append(getStringValue(Array.get(o, idx)));
      }
      result.append(']');
      return result.toString();
    }
    else
    {
      return String.valueOf(o);
    }
  }

  /**
   * Returns true only if the given String contains the given target anywhere
   * within it.  Case is ignored.
   */
  public static boolean containsIgnoreCase(String s, String target)
  {
    // Both sides get the same lower-then-upper folding in the default locale; a null argument
    // throws NullPointerException.
    return s.toLowerCase().toUpperCase().indexOf
           (target.toLowerCase().toUpperCase()) >= 0;
  }

  /**
   * Dumps a region of a byte array to a String, displaying 32 bytes per line
   * in hexadecimal form (in blocks of <b>4</b> bytes, with an extra space
   * every <b>16</b> bytes for readability) preceded by the zero-padded
   * hexadecimal address (base plus array index).  Invalid indices are handled
   * gracefully (bounds are clipped to valid range).
   *
   * @param data The source data to dump (to a String).
   * @param offset The start offset of the region of the array to dump.
   * @param size The number of bytes to dump.
   * @param base Base address to add to the byte offset address for display.
   *
   * @return a String showing the hex dump of the given data.
   */
  public static String dumpBytes(byte[] data, int offset, int size, long base)
  {
    // Allocate enough space for the data + one address per line, etc.
    // Avoid oversizing due to large input though.
    //
    StringBuffer result = new StringBuffer
                          (Math.min(size*2 + (size+31)/32*19, 256));
    if (offset < 0)
      offset = 0;

    // Clipped so the loop never reads past the array: length 10, offset 4, size 100 leaves size 6.
    if (offset+size > data.length)
      size = data.length - offset;

    for (int ix=offset; ix<offset+size; ix+=32)
    {
      if (ix > offset)
        result.append('\n');

      // The address is base plus the absolute array index, not relative to offset: base 0x1000
      // with offset 4 starts at "00001004". Addresses wider than 8 hex digits print in full.
      result.append(padLeft(Long.toHexString(base+ix), 8, '0'));
      for (int bx=0; bx<32 && ix+bx<offset+size; bx++)
      {
        // Byte 0 and byte 16 each get two spaces before them, other 4-byte groups get one.
        if ((bx%4) == 0)
          result.append(' ');
        if ((bx%16) == 0)
          result.append(' ');
        // Masked to 0..255 so negative bytes print as two hex digits rather than a sign-extended
        // int.
        int val = data[ix+bx] & 0xff;
        if (val < 16)
          result.append('0');
        result.append(Integer.toHexString(val));
      }
    }

    return result.toString();
  }

  /**
   * Returns a right-justified string of length <i>w</i> using character
   * <i>c</i> to pad.  Returns <i>s</i> unmodified if
   * <tt><i>s</i>.length() >= <i>w</i></tt>.
   */
  public static String padLeft(String s, int w, char c)
  {
    if (s.length() >= w)
      return s;

    StringBuffer result = new StringBuffer(Math.max(s.length(), w));
    // Fills until pad plus s reach w: padLeft("7f", 8, '0') gives "0000007f".
    while (result.length() + s.length() < w)
      result.append(c);

    result.append(s);
    return result.toString();
  }

  /**
   * Formats the given time, expressed in milliseconds, in "H:MM:SS.sss"
   * format, including the milliseconds.
   *
   * <p>The hours (H) element is omitted if the hours are <b>0</b>, but
   * minute and second elements are <i>always</i> included (i.e. the string
   * is never truncated from the right).  The minutes are only zero-padded
   * when the hours are shown.  The fractional (.sss) component is always
   * padded.</p>
   *
   * @param time The time in milliseconds to format.
   *
   * @return a suitably formatted string, OR Long.toString(time) if time &lt;
   *         0.
   *
   * @see #parseTimeStamp(String)
   */
  public static String formatTimeStamp(long time)
  {
    return formatTimeStamp(time, true);
  }

  /**
   * Formats the given time, expressed in milliseconds, in "H:MM:SS.sss"
   * format.  If the <b>millis</b> parameter is false, then the fractional
   * element (".sss") is omitted and the time is rounded to the nearest
   * second (exact half seconds round to an even second).
   *
   * <p>The hours (H) element is omitted if the hours are <b>0</b>, but
   * minute and second elements are <i>always</i> included (i.e. the string
   * is never truncated from the right).  The minutes are only zero-padded
   * when the hours are shown.  The fractional (.sss) component is always
   * padded.</p>
   *
   * @param time The time in milliseconds to format.
   * @param millis True to include a '.sss' in the format, false to omit
   *               the fractional seconds.
   *
   * @return a suitably formatted string, OR Long.toString(time) if time &lt;
   *         0.
   *
   * @see #parseTimeStamp(String)
   */
  public static String formatTimeStamp(long time, boolean millis)
  {
    if (time < 0)
      return Long.toString(time);

    StringBuffer result = new StringBuffer(12);
    // 3723004 ms splits into 1 h, 2 min, 3 s and 4 ms, giving "1:02:03.004".
    int msec = (int)(time % 1000);
    int sec  = (int)(time/1000 % 60);
    int min  = (int)(time/60000 % 60);
    // Hours are not wrapped at 24, so 25 hours prints as "25:00:00.000".
    int hrs  = (int)(time/3600000);

    if (!millis)
    {
      // Rounds half to even: 2500 ms stays at second 2, 3500 ms goes to 4, and 59500 ms goes to 60
      // and carries to "1:00".
      if (msec > 500 || (msec == 500 && (sec % 2) == 1))
        sec++;
      msec = 0;

      // Carry a rounded-up second into the minutes and hours.
      //
      if (sec == 60)
      {
        sec = 0;
        min++;
        if (min == 60)
        {
          min = 0;
          hrs++;
        }
      }
    }

    if (hrs > 0)
    {
      result.append(hrs);
      result.append(":");
      if (min < 10)
        result.append("0");
    }

    // Without hours, minutes are unpadded: 65000 ms gives "1:05.000".
    result.append(min);
    result.append(":");
    if (sec < 10)
      result.append("0");
    result.append(sec);
    if (millis)
    {
      result.append(".");
      if (msec < 100)
        result.append("0");
      if (msec < 10)
        result.append("0");
      result.append(msec);
    }

    return result.toString();
  }

  /**
   * Parses a String timestamp in the form produced by {@link
   * #formatTimeStamp(long)}.  The terms are separated by colons (":"), and
   * read from the right as seconds (REQUIRED), minutes, hours and days.
   * Fractional seconds (.sss, optional) follow the seconds after a
   * <u>single period</u> (".").  The value is rounded up or down to the
   * nearest millisecond.
   *
   * @param timeStr The textual form of the timestamp, excluding any prefix.
   *
   * @return the time value in milliseconds.
   *
   * @throws RuntimeException if the string is not a valid timestamp.
   *
   * @see #formatTimeStamp(long)
   */
  public static long parseTimeStamp(String timeStr)
  {
    boolean hasDecimal = false;
    // Starts true so that a leading ":" is rejected as a delimiter without a value.
    boolean wasDelimiter = true;
    int decimalPlaces = 0;
    StringTokenizer parser =
      new StringTokenizer(timeStr.trim(), ":.", true);
    Stack stack = new Stack();
    stack.ensureCapacity(parser.countTokens());
    while (parser.hasMoreTokens())
    {
      String token = parser.nextToken();
      if (token.equals("."))
      {
        if (hasDecimal)
          throw new RuntimeException
                    ("Invalid timestamp format -- multiple decimals: " +
                     timeStr);

        hasDecimal = true;
        wasDelimiter = true;
      }
      else if (token.equals(":"))
      {
        if (hasDecimal)
          throw new RuntimeException
                   ("Invalid timestamp format -- separator following decimal: " +
                    timeStr);
        else if (wasDelimiter)
          throw new RuntimeException
                   ("Invalid timestamp format -- repeated delimiters without " +
                    "intervening value: " + timeStr);

        wasDelimiter = true;
      }
      else
      {
        // Must be a numeric term, either as an hour, minute, second, or
        // millisecond field.
        //
        wasDelimiter = false;
        if (hasDecimal)
        {
          // Only the digits after the period set decimalPlaces, which decide how the fraction is
          // scaled.
          decimalPlaces = token.length();
        }
        try
        {
          stack.push(new Integer(Integer.parseInt(token)));
        }
        catch (NumberFormatException nfx)
        {
          throw new RuntimeException
                    ("Invalid timestamp format -- invalid numeric term: " +
                     timeStr, nfx);
        }
      }
    }

    // OK, now we have multiple terms on the stack (probably) representing
    // the seconds (required), minutes (optional), hours (optional), and
    // optionally the milliseconds portion.  The milliseconds are still on
    // top when they're present.
    //
    long result = 0;
    if (hasDecimal)
    {
      // Read the millisecond portion.
      //
      result = ((Integer)stack.pop()).intValue();
      if (decimalPlaces < 0)
        throw new RuntimeException
                  ("Invalid timestamp format -- invalid number of decimal " +
                   "places (" + decimalPlaces + "): " + timeStr);

      // Scale to milliseconds (best guess)
      //
      while (decimalPlaces < 3)
      {
        result = result * 10;
        decimalPlaces++;
      }

      // Round to the nearest millisecond.
      //
      while (decimalPlaces > 4)
      {
        result = result / 10;
        decimalPlaces--;
      }

      if (decimalPlaces == 4)
      {
        result = (result + 5) / 10;
      }
    }

    // Read the second, minute, hour, and day portions.
    //
    int pos=0;
    int multiplier = 1;
    // Terms are popped right to left as seconds, minutes, hours, days, with the multiplier growing
    // cumulatively to 1000, 60000, 3600000 and 86400000. "1:02:03.5" gives 500 + 3*1000 + 2*60000
    // + 1*3600000 = 3723500.
    while (!stack.empty())
    {
      switch (pos)
      {
        case 0:
          // Convert seconds
          multiplier *= 1000;
          break;
        case 1:
          // Convert minutes
          multiplier *= 60;
          break;
        case 2:
          // Convert hours
          multiplier *= 60;
          break;
        case 3:
          // Convert days
          multiplier *= 24;
          break;

        default:
          // There are too many terms.
          throw
            new RuntimeException
            ("Invalid timestamp format -- too many terms: " +
             timeStr);
      }
      // The largest multiplier, 86400000, still fits in an int; the product is computed as a long.
      result += ((Integer)stack.pop()).longValue() * multiplier;
      pos++;
    }

    return result;
  }

  /**
   * Compares the string forms of objects using the collator of the
   * default (or given) locale.  Null sorts first.
   */
  private static class LocalComparator implements Comparator
  {
    private Collator collator;

    public LocalComparator()
    {
      collator = Collator.getInstance();
    }

    public LocalComparator(Locale lc)
    {
      collator = Collator.getInstance(lc);
    }

    public int compare(Object obj1, Object obj2)
    {
      // The identity test also makes two nulls equal; a single null sorts before any value.
      if (obj1 == obj2)
        return 0;

      if (obj1 == null)
        return -1;

      if (obj2 == null)
        return 1;

      String s1 = obj1.toString();
      String s2 = obj2.toString();
      return collator.compare(s1, s2);
    }
  }

  /**
   * Like the local comparator, but ignores case (in the given locale).
   * Null sorts first.
   */
  public static class LocalInsensitiveComparator implements Comparator
  {
    private Locale locale;
    private Collator collator;

    public LocalInsensitiveComparator()
    {
      this(Locale.getDefault());
    }

    public LocalInsensitiveComparator(Locale lc)
    {
      locale = lc;
      collator = Collator.getInstance(lc);
    }

    public int compare(Object obj1, Object obj2)
    {
      if (obj1 == obj2)
        return 0;

      if (obj1 == null)
        return -1;

      if (obj2 == null)
        return 1;

      // Folding both strings into one case before collating makes case-only differences compare
      // equal.
      String s1 = obj1.toString().toLowerCase(locale).toUpperCase(locale);
      String s2 = obj2.toString().toLowerCase(locale).toUpperCase(locale);
      return collator.compare(s1, s2);
    }
  }

  /**
   * Splits a camel-case string into words by inserting a space before each
   * upper-case character (except the first), and capitalizes the first
   * character.  Strings already containing a space are returned unchanged.
   */
  public static String fromCamelCase(String s)
  {
    if (s != null && s instanceof String)
    {
      if (s.indexOf(" ") != -1)
        return s;

      char[] chars = s.toCharArray();
      StringBuffer buf = new StringBuffer();
      for (int i=0; i<chars.length; i++)
      {
        // Each capital starts a new word, so "getURL" becomes "Get U R L"; any space already
        // present means the string is returned as is.
        if (Character.isUpperCase(chars[i]) && i != 0)
          buf.append(" ");

        buf.append(chars[i]);
      }

      if (buf.length() > 0)
        buf.replace(0, 1, String.valueOf(buf.charAt(0)).toUpperCase());

      return buf.toString();
    }

    return null;
  }

  /**
   * Joins the space-separated words of a string into a single camel-case
   * word, each word capitalized and the rest of it in lower case.
   */
  public static String toCamelCase(String s)
  {
    if (s != null && s instanceof String)
    {
      if (s.length() < 1)
        return s;

      // Splits on single spaces; empty pieces from repeated spaces are skipped, so "hello  WORLD"
      // becomes "HelloWorld".
      String[] words = s.split(" ");
      StringBuffer buf = new StringBuffer();
      for (int i=0; i<words.length; i++)
      {
        String temp = words[i].toLowerCase();
        if (temp.length() < 1)
          continue;

        buf.append(temp.substring(0, 1).toUpperCase() + temp.substring(1));
      }

      return buf.toString();
    }

    return null;
  }

  /**
   * Returns true if both strings are non-null and equal, ignoring case.
   */
  public static boolean isEqualIgnoreCase(String s1, String s2)
  {
    if (s1 != null && s2 != null)
    {
      if (s1.equalsIgnoreCase(s2))
        return true;

      return false;
    }

    return false;
  }

  /**
   * Returns true if both strings are non-null and equal.
   */
  public static boolean isEqual(String s1, String s2)
  {
    // The case-insensitive check rules out nulls before s1.equals runs.
    if (isEqualIgnoreCase(s1, s2))
      return s1.equals(s2);

    return false;
  }

  /**
   * Example/test method.
   */
  public static void main(String[] args)
  {
    String s1 = "one, two, three", s2 = "four, five, six";
    String s3 = escape(s1, ", ") + "," + escape(s2, ", ");
    System.err.println("escape: '" + s1 + "' + '" +
                       s2 + "' => '" + s3 + "'");

    int pos=0;
    int idx=0;
    // Walks the comma-separated fields of s3, skipping commas that escape() protected.
    while (pos < s3.length())
    {
      idx = indexOfEscaped(s3, ",", pos);
      System.err.println("indexOfEscaped from " + pos + ": " +
                         idx + (idx>=0? (" " + s3.charAt(idx)) : ""));
      if (idx < 0)
      {
        System.err.println("unescape: @" + pos + " '" + unescape(s3.substring(pos)) + "'");
        break;
      }
      else
      {
        System.err.println("unescape: @" + pos + " '" + unescape(s3.substring(pos, idx)) + "'");
      }
      pos = idx+1;
    }
  }

  /**
   * Returns a new string with any occurrences of the characters in the
   * <b>toEscape</b> String escaped with the given <b>escapeChar</b>.  The
   * escape character itself is always escaped, whether or not it is in the
   * set to escape.  Each escaped character is preceded by the escape
   * character; all other characters are copied unchanged.
   *
   * @see #unescape(String)
   */
  public static String escape(String s, String toEscape,
                              char escapeChar)
  {
    if (s == null)
      return null;

    if (s.length() < 1)
      return s;

    if (toEscape == null)
      toEscape = "";

    String pattern = toEscape;
    // The escape character joins the set so existing escape characters are doubled and unescape
    // can restore the input: "a,b\c" with set "," becomes "a\,b\\c".
    if (pattern.indexOf(escapeChar) < 0)
      pattern += escapeChar;

    StringBuffer result = new StringBuffer(s.length()*2);
    int pos = 0;
    while (pos < s.length())
    {
      int idx = search(s, pos, pattern);
      if (idx < 0)
      {
        // Remaining string is checked already.
        //
        result.append(s.substring(pos));
        break;
      }

      if (idx > pos)
      {
        // Remainder is already checked against the toEscape set.
        //
        result.append(s.substring(pos, idx));
      }

      // Add the escape and the offending character.
      //
      result.append(escapeChar).append(s.charAt(idx));
      pos = idx+1;
    }

    return result.toString();
  }

  /**
   * Uses an escape character of '\' (a single backslash).
   *
   * @see #escape(String, String, char)
   */
  public static String escape(String s, String toEscape)
  {
    return escape(s, toEscape, '\\');
  }

  /**
   * Returns a string with all occurrences of the given escape character have
   * been stripped out.  Each occurrence of the escape character is stripped
   * out, such that a pair of <b>\\</b> characters (given an escape char of
   * '\') is converted to a single <b>\</b>.
   *
   * @see #escape(String, String)
   */
  public static String unescape(String s, char escapeChar)
  {
    if (s == null)
      return null;

    if (s.length() < 1)
      return s;

    StringBuffer result = new StringBuffer(s.length());
    int pos = 0;
    while (pos < s.length())
    {
      int idx = s.indexOf(escapeChar, pos);
      if (idx < 0)
      {
        // Remaining substring is clean.
        //
        result.append(s.substring(pos));
        break;
      }

      if (idx > pos)
      {
        // Everything from pos up to idx is clean.
        //
        result.append(s.substring(pos, idx));
      }

      if (idx+1 < s.length())
        result.append(s.charAt(idx+1));

      // Skipping past the escaped character keeps a doubled escape from starting a new escape; a
      // lone escape at the very end is dropped.
      pos = idx+2;
    }

    return result.toString();
  }

  /**
   * Uses the default escape character '\' (backslash).
   */
  public static String unescape(String s)
  {
    return unescape(s, '\\');
  }

  /**
   * This method is like {@link String#indexOf(String s, int pos)}, except
   * the string is checked to see if the pattern is preceded by an escape
   * character.  If so, that match is rejected and the search continues
   * from <i>the next</i> character.  A match right at <b>fromIndex</b> is
   * always accepted.
   *
   * @see #unescape
   * @see #escape
   */
  public static int indexOfEscaped(String s, String pattern,
                                   int fromIndex, char escapeChar)
  {
    if (fromIndex < 0)
      fromIndex = 0;

    int pos = fromIndex;
    while (pos < s.length())
    {
      int idx = s.indexOf(pattern, pos);
      if (idx < 0)
        return -1;

      // A match at fromIndex is accepted without checking the character before it, which also
      // keeps charAt below from reading index -1.
      if (idx == fromIndex)
        return fromIndex;

      if (s.charAt(idx-1) != escapeChar)
        return idx;

      // Resuming one past the rejected match lets overlapping matches still be found.
      pos = idx + 1;
    }

    // Reached when the search runs off the end of the string.
    //
    return -1;
  }

  /**
   * Uses a fromIndex of 0.
   *
   * @see #indexOfEscaped(String, String, int, char)
   */
  public static int indexOfEscaped(String s, String pattern,
                                   char escapeChar)
  {
    return indexOfEscaped(s, pattern, 0, escapeChar);
  }

  /**
   * Uses the default escape character of '\' (backslash).
   *
   * @see #indexOfEscaped(String, String, int, char)
   */
  public static int indexOfEscaped(String s, String pattern, int fromIndex)
  {
    return indexOfEscaped(s, pattern, fromIndex, '\\');
  }

  /**
   * Uses a fromIndex of 0 and the default escape character of '\'
   * (backslash).
   *
   * @see #indexOfEscaped(String, String, int, char)
   */
  public static int indexOfEscaped(String s, String pattern)
  {
    return indexOfEscaped(s, pattern, 0, '\\');
  }

  /**
   * Trims spaces and tabs from the right of a string.
   *
   * @param str The string to trim.
   *
   * @return a new {@link String} instance containing <i>str</i> with
   *         any unwanted characters removed.
   */
  public static String rtrim(String str)
  {
    return rtrim(str, " \t");
  }

  /**
   * Trims unwanted characters from the right of a string.
   *
   * @param str The string to trim.
   * @param trim The characters to trim.
   *
   * @return a new {@link String} instance containing <i>str</i> with
   *         any unwanted characters removed.
   */
  public static String rtrim(String str, String trim)
  {
    if (str == null)
      return null;

    char c;
    // Scans back to the last kept character; a string made only of trim characters gives "".
    for (int ix=str.length()-1; ix>=0; ix--)
    {
      c = str.charAt(ix);
      if (trim.indexOf(c) < 0)
        return str.substring(0, ix + 1);
    }

    return "";
  }

  /**
   * Trims spaces and tabs from the left of a string.
   *
   * @param str The string to trim.
   *
   * @return a new {@link String} instance containing <i>str</i> with
   *         any unwanted characters removed.
   */
  public static String ltrim(String str)
  {
    return ltrim(str, " \t");
  }

  /**
   * Trims unwanted characters from the left of a string.
   *
   * @param str The string to trim.
   * @param trim The characters to trim.
   *
   * @return a new {@link String} instance containing <i>str</i> with
   *         any unwanted characters removed.
   */
  public static String ltrim(String str, String trim)
  {
    if (str == null)
      return null;

    char c;
    for (int ix=0; ix<str.length(); ix++)
    {
      c = str.charAt(ix);
      if (trim.indexOf(c) < 0)
        return str.substring(ix);
    }

    return "";
  }

  /**
   * Returns the characters leading up to the leftmost occurrence of a
   * search pattern.  If the pattern isn't found, then it returns an empty
   * string.
   *
   * @see String#indexOf(String)
   * @see #beforeLast(String, String)
   */
  public static String before(String s, String pattern)
  {
    int pos = s.indexOf(pattern);
    if (pos >= 0)
      return s.substring(0, pos);
    else
      return "";
  }

  /**
   * Returns the characters leading up to the rightmost occurrence of a
   * search pattern.  If the pattern isn't found, then it returns an empty
   * string.
   *
   * @see String#lastIndexOf(String)
   */
  public static String beforeLast(String s, String pattern)
  {
    int pos = s.lastIndexOf(pattern);
    if (pos >= 0)
      return s.substring(0, pos);
    else
      return "";
  }

  /**
   * Returns the characters following the leftmost occurrence of a
   * search pattern.  If the pattern isn't found, then it returns the
   * original string.
   *
   * @see #before(String, String)
   */
  public static String after(String s, String pattern)
  {
    int pos = s.indexOf(pattern);
    if (pos >= 0)
      return s.substring(pos+pattern.length());
    else
      return s;
  }

  /**
   * Returns the characters following the rightmost occurrence of a
   * search pattern.  If the pattern isn't found, then it returns the
   * original string.
   *
   * @see #beforeLast(String, String)
   */
  public static String afterLast(String s, String pattern)
  {
    int pos = s.lastIndexOf(pattern);
    if (pos >= 0)
      return s.substring(pos+pattern.length());
    else
      return s;
  }

  /**
   * Returns the index of the first character of the string to match one of
   * the characters in the search string.  The entire string is searched.
   *
   * @param s String to search.
   * @param set The set of characters to match (or null for no matches).
   *
   * @return the index of the first matched character, or -1 if the set was
   *         null or no match is found.
   */
  public static int search(String s, String set)
  {
    return search(s, 0, set);
  }

  /**
   * Returns the index of the first character of the string at or after the
   * given start position to match one of the characters in the search string.
   *
   * @param s String to search.
   * @param startPos The extreme left end of the string that may match.
   * @param set The set of characters to match (or null for no matches).
   *
   * @return the index of the first matched character, or -1 if the set was
   *         null or no match is found.
   */
  public static int search(String s, int startPos, String set)
  {
    if (s == null)
      return -1;

    if (set == null)
      return -1;

    char c;
    for (int idx=startPos; idx<s.length(); idx++)
    {
      c = s.charAt(idx);
      if (set.indexOf(c) >= 0)
        return idx;
    }

    return -1;
  }

  /**
   * Returns the index of the first character of the string that is
   * <i>not</i> in the given set of allowed characters.
   *
   * @param s String to validate.
   * @param set The set of allowed characters.
   *
   * @return the index of the first invalid character, <b>-1</b> if every
   *         character is allowed or the string is null, or <b>0</b> if
   *         the set is null.
   */
  public static int verify(String s, String set)
  {
    if (s == null)
      return -1;

    // A null set allows no character, so 0 is returned whatever s holds, even when it is empty.
    if (set == null)
      return 0;

    char c;
    int idx=0;
    for (idx=0; idx<s.length(); idx++)
    {
      c = s.charAt(idx);
      if (set.indexOf(c) < 0)
        return idx;
    }

    return -1;
  }
}
