package com.dormelio.jinx;

import com.dormelio.util.I18n;
import com.dormelio.util.QuotedStringTokenizer;

import java.util.StringTokenizer;

/**
 * This class represents a response to an authentication operation (login,
 * setPassword, getChallenge, etc.).  Each such operation will return one of
 * these objects listing the result of the operation.
 */

public class AuthResponse
{
    public static final int OK = 200;
    public static final int ADDRESS = 201;
    public static final int SECURE = 202;

    public static final int LOGIN = 301;
    public static final int CHALLENGE = 302;

    public static final int FAILED = 400;
    public static final int SYNTAX_ERROR = 401;
    public static final int ALREADY_JOINED = 402;
    public static final int ACCESS_DENIED = 403;
    public static final int CONFERENCE_NOT_FOUND = 404;


    public static final int TIMEOUT = 405;
    public static final int SERVER_ERROR = 406;
    public static final int UNDECIPHERABLE_RESPONSE = 407;
    public static final int USER_LIMIT_REACHED = 408;
    public static final int PROTOCOL_UNAVAILABLE = 409;
    public static final int CONFERENCE_LOCKED = 410;


    private static I18n i18n = new I18n(AuthResponse.class);
    private int code;
    private String message;
    private String localized;

    /**
     * Expects "NNN text", for example "403 Access denied", which gives code 403 and message
     * "Access denied". Any other form keeps the whole string as the message with
     * UNDECIPHERABLE_RESPONSE. A null s throws.
     */
    public AuthResponse(String s)
    {
        code = UNDECIPHERABLE_RESPONSE;
        message = s;
        localized = s;

        // Check if s is valid
        if (s.length() < 4)
            return;
        for (int i=0; i<3; i++)
        {
            if (!Character.isDigit(s.charAt(i)))
                return;
        }
        if (s.charAt(3) != ' ')
            return;

        // Okay, this seems valid.
        String codeString = s.substring(0,3);
        // Unlike the int constructor there is no range check, so "000 x" gives code 0.
        code = Integer.parseInt(codeString);
        message = s.substring(4);
        localized = message;

        // Messages of the form "*key user'conf'arg" are localized through "AuthResponse.key".
        // Quotes inside fields are escaped with a backslash.
        if (!message.startsWith("*")) return;

        StringTokenizer parser = new StringTokenizer(message.substring(1));
        try
        {
            String fmt = parser.nextToken();
            // An empty delimiter set returns the rest of the string. If there are no arguments
            // this throws, and localized stays the raw message.
            String raw = parser.nextToken("").trim();
            QuotedStringTokenizer p2 = new QuotedStringTokenizer(raw, "'", '\\');
            String user = "";
            String conf = "";
            String arg  = "";
            if (p2.hasMoreTokens())
            {
                user = p2.nextToken();
                if (p2.hasMoreTokens())
                {
                    conf = p2.nextToken();
                    if (p2.hasMoreTokens())
                    {
                        arg  = p2.nextToken();
                    }
                }
            }
            localized = i18n.getString("AuthResponse." + fmt, user, conf, arg);
        }
        catch (Throwable t) { }
    }

    public AuthResponse(int c, String m)
    {
        code = c;
        // Codes outside 100 to 599 become SERVER_ERROR.
        if (code < 100 || code > 599)
            code = SERVER_ERROR;
        message = m;
        localized = m;
    }

    public AuthResponse(int c, String m, String user, String conf, String arg)
    {
        // Builds the same "*key args" form that the String constructor parses. A null user gives
        // "*key " with no arguments.
        this(c, "*" + m + " " + buildArgs(user, conf, arg));
        try
        {
            localized = i18n.getString("AuthResponse." + m, user, conf, arg);
        }
        catch (Throwable t)
        {
            localized = message;
        }
    }

    /**
     * The first null ends the list and later values are ignored.
     */
    private static String buildArgs(String user, String conf, String arg)
    {
        if (user == null)
            return ("");
        if (conf == null)
            return (escape(user));
        if (arg == null)
            return (escape(user) + "'" + escape(conf));
        return (escape(user) + "'" + escape(conf) + "'" + escape(arg));
    }

    /**
     * Example: "bad'room" becomes "bad\'room".
     */
    private static String escape(String s)
    {
        if (s.indexOf('\'') < 0) return (s);
        StringBuffer buf = new StringBuffer();
        int idx2;
        int idx = 0;
        while ((idx2 = s.indexOf('\'', idx)) >= 0)
        {
            buf.append(s.substring(idx, idx2));
            buf.append("\\'");
            idx = idx2+1;
        }
        buf.append(s.substring(idx));
        return (buf.toString());
    }

    /**
     * This method will return the response code of the server's reply.
     *
     * @return  The reply code to the operation.
     */

    public int getResponseCode()
    {
        return (code);
    }

    /**
     * This method will return the localized response message.  Use
     * {@link #getResponseCode} for programmatic responses and
     * {@link #getRawResponseMessage} for the message without localization.
     *
     * @see  #getRawResponseMessage
     * @see  #getResponseCode
     */

    public String getResponseMessage()
    {
        return (localized);
    }

    /**
     * This method will return the response message as received from the server,
     * without localization.  It is mainly useful for testing and debugging, but
     * you may also choose to use it for response logging (i.e., without localization
     * the server will respond the same regardless of the client's locale).
     *
     * @see  #getResponseMessage
     */

    public String getRawResponseMessage()
    {
        return (message);
    }

    /**
     * This method returns true if the reply indicates success in the form of
     * a 2nn response code.  It returns false otherwise.
     *
     * @return  true if this response indicates success.
     */

    public boolean isSuccess()
    {
        // Integer division: 250 / 100 is 2.
        return (code / 100 == 2);
    }

    /**
     * This method returns true if the reply indicates an error in the form of
     * a 4nn response code.  It returns false otherwise.
     *
     * @return  true if this response indicates an error.
     */

    public boolean isError()
    {
        return (code / 100 == 4);
    }

    public String toString()
    {
        return (code + " " + message);
    }

    public static void main(String[] args)
    {
        AuthResponse resp = new AuthResponse("400 *launchFailed \"BOB\"'\"BAD\"'\"BUSTED ROOM\"");
        System.out.println(resp.getResponseMessage());

        resp = new AuthResponse(AuthResponse.FAILED, "launchFailed", "bob", "bad'room", "everything is 'busted'");
        System.out.println(resp.getResponseMessage());
    }
}
