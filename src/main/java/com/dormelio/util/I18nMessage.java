package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * A localized message using value substitution.  They employ the format
 * operations of MessageFormat.
 *
 */
public class I18nMessage
{
    //---------------------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------------------

    private static final String STRING_ENCODER_ESCAPES = ":,()";

    //---------------------------------------------------------------------------
    // Instance variables
    //---------------------------------------------------------------------------

    private I18nText        i18n = null;
    /**
     * Resolved lazily from className. It stays null when className is null or can't be loaded.
     */
    private Class           cls = null;
    private String          className = null;
    private String          msgName = null;
    private String[]        arguments = null;
    /**
     * Caches: formatted is filled on the first toString and unformatted on the first
     * getUnformattedString. Neither is ever reset, so later bundle changes don't affect an
     * instance that has already been formatted.
     */
    private String          formatted = null;
    private String          unformatted = null;

    //---------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------

    /**
     * Create a new message comprising the given strings.  A new copy of the
     * argument list is made.
     *
     * @param context context for this message (may be null).
     * @param message MessageFormat-style format string for message text.
     * @param args    arguments to use for parameter substitution in message
     *                formatting.
     */
    public I18nMessage(Object context, String message, String[] args)
    {
        // A String context is taken as the class name itself. Any other non-Class object
        // contributes its runtime class name.
        if (context == null)
        {
            className = null;
        }
        else if (context instanceof Class)
        {
            className = ((Class)context).getName();
        }
        else if (context instanceof String)
        {
            className = (String)context;
        }
        else
        {
            className = context.getClass().getName();
        }

        msgName = message;

        if (args == null)
        {
            arguments = new String[0];
        }
        else
        {
            // Copied so later changes to the caller's array can't alter this message or its cached
            // strings.
            arguments = new String[args.length];
            System.arraycopy(args, 0, arguments, 0, args.length);
        }
    }

    /**
     * Create a new message with no arguments.
     *
     * @param context context for this message (may be null).
     * @param message MessageFormat-style format string for message text.
     */
    public I18nMessage(Object context, String message)
    {
        this(context, message, (String[])null);
    }

    /**
     * No context and an empty pattern, so it formats as an empty string.
     */
    public I18nMessage()
    {
        this(null, "", (String[])null);
    }

    public I18nMessage(String message)
    {
        this(null, message, (String[])null);
    }

    public I18nMessage(String message, String[] args)
    {
        this(null, message, args);
    }

    public I18nMessage(Object context, String message,
                       String arg0)
    {
        this(context, message, new String[] { arg0 });
    }

    public I18nMessage(Object context, String message,
                       String arg0, String arg1)
    {
        this(context, message, new String[] { arg0, arg1 });
    }

    public I18nMessage(Object context, String message,
                       String arg0, String arg1, String arg2)
    {
        this(context, message, new String[] { arg0, arg1, arg2 });
    }

    public I18nMessage(Object context, String message,
                       String arg0, String arg1, String arg2, String arg3)
    {
        this(context, message, new String[] { arg0, arg1, arg2, arg3 });
    }

    public I18nMessage(Object context, String message,
                       String arg0, String arg1, String arg2, String arg3,
                       String arg4)
    {
        this(context, message, new String[] { arg0, arg1, arg2, arg3, arg4 });
    }

    /**
     * Load a new message from the given stream.
     *
     * @param istr input stream to use.
     *
     * @throws java.io.IOException if the message can't be read from the stream.
     */
    public I18nMessage(DataInputStream istr)
        throws IOException
    {
        short   count;
        int     i;

        // Field order must match write: class name, message name, argument count, then each
        // argument.
        className = istr.readUTF();
        // write stores a null class name as an empty string; this turns it back into null.
        if (className.length() == 0)
        {
            className = null;
        }
        msgName = istr.readUTF();
        count = istr.readShort();
        arguments = new String[count];
        for (i = 0; i < count; i++)
        {
            // Arguments that were null when written come back as empty strings.
            arguments[i] = istr.readUTF();
        }
    }

    //---------------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------------

    public String toString()
    {
        if (formatted == null) doFormat();
        return formatted;
    }

    /**
     * Compare this message with another object for identity.  At present, this
     * is only handled for the case of comparing two messages:  if they contain
     * identical unformatted strings they are assumed identical.
     *
     * @param obj message to compare with this one.
     *
     * @return true if obj is-a I18nMessage having the same unformattedString.
     */
    public boolean equals(Object obj)
    {
        // equals and hashCode both rest on getUnformattedString, so equal messages hash alike. A
        // Class context and its name compare equal.
        if (obj == null)
        {
            return false;
        }
        else if (obj instanceof I18nMessage)
        {
            return getUnformattedString().equals(
                ((I18nMessage)obj).getUnformattedString());
        }
        else
        {
            return false;
        }
    }

    /**
     * Compute a hash code for this message, extending the notion of identity
     * such that any two equivlent messages will hash to the same value.
     *
     * @return int hash code for this message.
     */
    public int hashCode()
    {
        return getUnformattedString().hashCode();
    }

    /**
     * Read a message from a stream.
     *
     * @param istr input stream to use.
     *
     * @return I18nMessage newly read message.
     *
     * @throws java.io.IOException if the message can't be read from the stream.
     */
    public static I18nMessage read(DataInputStream istr)
        throws IOException
    {
        return new I18nMessage(istr);
    }

    /**
     * Write a message to a stream.
     *
     * @param ostr output stream to use.
     *
     * @throws java.io.IOException if the message can't be written.
     */
    public void write(DataOutputStream ostr)
        throws IOException
    {
        if (className != null)
        {
            ostr.writeUTF(className);
        }
        else
        {
            ostr.writeUTF("");
        }
        ostr.writeUTF(msgName);
        ostr.writeShort(arguments.length);
        for (int i = 0; i < arguments.length; i++)
        {
            if (arguments[i] == null)
            {
                ostr.writeUTF("");
            }
            else
            {
                ostr.writeUTF(arguments[i]);
            }
        }
    }

    /**
     * Get an unformatted string representation of this message.  This has a
     * canonicalized form suitable for use in such applications as using this
     * message as a key in a HashMap.  This raw string should not be for display
     * purposes.  It is suitable only for the limited use of identifying
     * specific messages and for debugging.
     *
     * @return  String resembling unformatted view of this message.  Arguments
     *          will be listed in their string forms, the message format will
     *          not be applied.
     */
    public String getUnformattedString()
    {
        if (unformatted == null)
        {
            StringBuffer    result = new StringBuffer();

            // A null class name appends as "null". For example, class a.B, message "k" and
            // arguments "x", "y" give "a.B:k(x,y)".
            result.append(className);
            result.append(":");
            result.append(msgName);
            result.append("(");
            for (int ix = 0; ix < arguments.length; ix++)
            {
                if (ix > 0) result.append(",");
                result.append(arguments[ix]);
            }
            result.append(")");

            unformatted = result.toString();
        }

        return unformatted;
    }

    /**
     * Encode this message as a non-localized string.  This encoding is
     * only useful for its round-trip ability with the decodeFromString method.
     *
     * @return String representing this message.
     */
    public String encodeToString()
    {
        // Any ":", ",", "(" or ")" inside a part is escaped, so decodeFromString can split on the
        // unescaped occurrences.
        StringBuffer    result = new StringBuffer();

        result.append(StringUtils.escape(className, STRING_ENCODER_ESCAPES));
        result.append(":");
        result.append(StringUtils.escape(msgName, STRING_ENCODER_ESCAPES));
        result.append("(");
        for (int ix = 0; ix < arguments.length; ix++)
        {
            if (ix > 0)
            {
                result.append(",");
            }
            result.append(StringUtils.escape(arguments[ix],
                          STRING_ENCODER_ESCAPES));
        }
        result.append(")");

        return result.toString();
    }

    /**
     * Decode a message from its string form.
     *
     * @param encoded the encoded form of a message.
     *
     * @return I18nMessage representing the contents of encoded.
     */
    public static I18nMessage decodeFromString(String encoded)
    {
        int             idx;
        int             pos = 0;
        String          cName;
        String          msg;
        ArrayList       args = new ArrayList();
        String          argList;
        String[]        argStrings;

        // Parsing finds the first unescaped ":", then "(", then ")", each searched from just past
        // the previous delimiter.
        idx = StringUtils.indexOfEscaped(encoded, ":");
        if (idx >= 0)
        {
            cName = StringUtils.unescape(encoded.substring(0, idx));
            // A null class name is written as "null", which no class can be named.
            if (cName.length() == 0 || cName.equals("null"))
            {
                cName = null;
            }
            pos = idx + 1;
            idx = StringUtils.indexOfEscaped(encoded, "(", pos);
            if (idx >= 0)
            {
                msg = StringUtils.unescape(encoded.substring(pos, idx));
                pos = idx + 1;
                idx = StringUtils.indexOfEscaped(encoded, ")", pos);
                if (idx >= 0)
                {
                    // The closing ")" must be the last character; any trailing text is rejected.
                    if (idx < encoded.length() - 1)
                    {
                        throw new IllegalArgumentException(
                            "Malformed encoding at " + idx +
                            ", unexpected text: " + encoded);
                    }
                    else
                    {
                        // Arguments stay escaped until split on unescaped commas
                        argList = encoded.substring(pos, idx);
                        pos = 0;
                        // An empty list "()" gives no arguments, and a trailing unescaped comma
                        // adds an empty final argument.
                        while (pos < argList.length())
                        {
                            idx = StringUtils.indexOfEscaped(argList, ",", pos);
                            if (idx >= 0)
                            {
                                args.add(StringUtils.unescape(
                                    argList.substring(pos, idx)));
                                pos = idx + 1;
                                if (pos == argList.length())
                                {
                                    args.add("");
                                }
                            }
                            else
                            {
                                args.add(StringUtils.unescape(
                                    argList.substring(pos)));
                                pos = argList.length();
                            }
                        }
                        argStrings = (String[])args.toArray(
                            new String[args.size()]);
                        // The decoded class name becomes a String context, which the constructor
                        // keeps as the class name.
                        return new I18nMessage(cName, msg, argStrings);
                    }
                }
                else
                {
                    throw new IllegalArgumentException(
                        "Malformed encoding at " + pos +
                        ", argument list not terminated: " + encoded);
                }
            }
            else
            {
                throw new IllegalArgumentException(
                    "Malformed encoding at " + pos +
                    ", no argument list: " + encoded);
            }
        }
        else
        {
            throw new IllegalArgumentException(
                "Malformed encoding, no message: " + encoded);
        }
    }

    //---------------------------------------------------------------------------
    // Package-protected methods
    //---------------------------------------------------------------------------

    /**
     * Get the Class which provides the context for this message's resource
     * bundles.
     *
     * @return context of this message.
     */
    Class getContext()
    {
        // A failed lookup is not cached, so each call retries Class.forName.
        if ((cls == null) && (className != null))
        {
            try
            {
                cls = Class.forName(className);
            }
            catch (Throwable t)
            {
                // Context class isn't resolvable; report no context
                return null;
            }
        }

        return cls;
    }

    /**
     * Get the name of this message within its context.
     *
     * @return name of this message.
     */
    String getMessageName()
    {
        return msgName;
    }

    //---------------------------------------------------------------------------
    // 'Private' implementation
    //---------------------------------------------------------------------------

    /**
     * Localize the message.
     */
    private void doFormat()
    {
        // Unlike getContext, a class that can't be resolved here produces the fallback text
        // instead of a null context.
        if ((cls == null) && (className != null))
        {
            try
            {
                cls = Class.forName(className);
            }
            catch (Throwable t)
            {
                fallback("Context class "+className+" not found.");
                return;
            }
        }

        // Created once per message and reused by later formatting.
        if ((i18n == null) && (cls != null))
        {
            i18n = new I18nText(cls);
        }

        if (i18n != null)
        {
            try
            {
                // Any failure, including a missing key, is reported as not found in
                // Strings.properties.
                formatted = i18n.getFormattedString(msgName, arguments);
            }
            catch (Throwable t)
            {
                fallback("Message not found in Strings.properties.");
                return;
            }
        }
        else
        {
            // With no context class, msgName itself is the MessageFormat pattern: "Hello {0}" with
            // argument "x" gives "Hello x".
            try
            {
                formatted = MessageFormat.format(msgName, (Object[])arguments);
            }
            catch (Throwable t)
            {
                fallback("Error formatting message: "+t);
            }
        }
    }

    /**
     * Construct an emergency substitute for the message text which uses the
     * format facilities of MessageFormat to generate a meaningful
     * representation of the message for debugging purposes.
     *
     * @param reason text reason for the fallback, possibly containing newlines.
     */
    private void fallback(String reason)
    {
        // Declared Object[] so it can be passed to MessageFormat.format; the String elements fit.
        Object[]        args = new String[arguments.length + 2];
        StringBuffer    format = new StringBuffer();

        // Slots 0 and 1 hold name and reason, so the message arguments start at index 2.
        args[0] = msgName;
        args[1] = reason;
        System.arraycopy(arguments, 0, args, 2, arguments.length);

        // With two arguments the pattern becomes "Unable to localize message: {0}({2},{3})\n
        // {1}". Name and reason are substituted as arguments, so braces or quotes inside them
        // aren't read as pattern syntax.
        format.append("Unable to localize message: {0}(");
        for (int i = 0; i < arguments.length; i++)
        {
            if (i > 0) format.append(',');
            format.append('{');
            format.append(i+2);
            format.append('}');
        }
        format.append(")\n  {1}");

        formatted = MessageFormat.format(format.toString(), args);
    }
}
