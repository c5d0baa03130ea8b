package com.dormelio.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * CommandAdapter
 *
 * Base implementation of Command that writes console responses to configurable streams.
 */
public abstract class CommandAdapter implements Command
{
    /** This default console reader interface is stdin */
    protected BufferedReader console      = null;

    /** This is the default stream to send output responses back to */
    protected PrintStream    out          = System.out;

    /** This is the default stream to send error responses back to */
    protected PrintStream    err          = System.err;

    /** This description should be "overridden" by the created command */
    protected String         desc         = "No description available.";

    /** This is the usage instruction for this command */
    protected String         usage        = "usage: @";

    /** This hangs on to the last response code */
    private   int            responseCode = -1;

    /** This is used for multiple appends to a response message */
    private   String         responseMsg  = null;

    public CommandAdapter()
    {
        // Each instance wraps System.in in its own BufferedReader.
        InputStreamReader reader = new InputStreamReader(System.in);
        console = new BufferedReader(reader);
    }

    /**
     * Sets the BufferedReader to use for the console. If this is not set,
     * the default is stdin.
     *
     * @param in the BufferedReader for the console
     */
    public synchronized void setReader(BufferedReader in)
    {
        console = in;
    }

    /**
     * Gets the last BufferedReader to use for the console. If this is not set,
     * the default is stdin.
     *
     * @return the BufferedReader for the console.
     */
    public BufferedReader getReader()
    {
        return console;
    }

    /**
     * Sets the PrintStream to use for the console output. If this is not set,
     * the default is stdout.
     *
     * @param out the PrintStream for the console.
     */
    public synchronized void setOutputStream(PrintStream out)
    {
        this.out = out;
    }

    /**
     * Gets the last PrintStream to use for the console output. If this
     * is not set, the default is stdout.
     *
     * @return the PrintStream for the console.
     */
    public PrintStream getOutputStream()
    {
        return out;
    }

    /**
     * Sets the PrintStream to use for the console output errors. If this is not set,
     * the default is stderr.
     *
     * @param err the PrintStream for the console.
     */
    public synchronized void setErrorStream(PrintStream err)
    {
        this.err = err;
    }

    /**
     * Gets the last PrintStream to use for the console output errors. If this
     * is not set, the default is stderr.
     *
     * @return the PrintStream for the console.
     */
    public PrintStream getErrorStream()
    {
        return err;
    }

    /**
     * Sets a textual description for this command.
     *
     * @param desc the description of this command
     */
    public synchronized void setDescription(String desc)
    {
        this.desc = desc;
    }

    /**
     * Generates a textual description for this command.
     *
     * @return The description of this command.
     */
    public String getDescription()
    {
        return desc;
    }

    /**
     * Sets the usage for this command.
     *
     * @param usage The usage string for this command.
     */
    public synchronized void setUsage(String usage)
    {
        this.usage = usage;
    }

    /**
     * Gets the usage string for this command while substituting the command name for
     * the '@' character.
     *
     * @param name The name of this command.
     *
     * @return The resulting usage string with the command name substituted for the '@'
     *         character.
     */
    public String getUsage(String name)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < usage.length(); i++)
        {
            char c = usage.charAt(i);
            if (c == '@')
                result.append(name);
            else
                result.append(c);
        }

        return result.toString();
    }

    /**
     * Sends a response to the output stream following the rules for
     * the console responses. This method can only be used when the whole
     * response is known. When it may need to be assembled over time, see
     * <code>beginResponse</code>.
     *
     * @param code the three digit response code.
     * @param msg the response message for this response code.
     */
    protected void sendResponse(int code, String msg)
    {
        // A multi-line message gets code plus 10 and ends with a line holding only "." For
        // example, 200 with "a\nb" prints "210 a", "b" and ".". A null msg throws
        // NullPointerException.
        if (msg.indexOf('\n') >= 0)
        {
            code += 10;

            // Check if the message ends with a "dot" signifying the end of
            // the response list.
            if (msg.endsWith("\n."))
                out.println(code + " " + msg);
            else
                out.println(code + " " + msg + "\n.");
        }
        else
            out.println(code + " " + msg);

        out.flush();
    }

    /**
     * Starts a response to the output stream following the rules for
     * the console responses. This method can only be used when the
     * response is assembled over time. When the response is known
     * at the time of calling the response to send, see <code>sendResponse</code>.
     *
     * @param code the three digit response code.
     * @param msg the response message for this response code.
     */
    protected void beginResponse(int code, String msg)
    {
        // Closes any unfinished response first. A still-held message is sent as is; if lines were
        // appended, the response is closed with ".".
        if (responseMsg != null)
            sendResponse(responseCode, responseMsg);
        else if (responseCode > 0)
            out.println(".");

        // The header is held back because its code depends on whether lines follow.
        responseCode = code;
        responseMsg = msg;
    }

    /**
     * Appends a response string to the output stream following the rules for
     * the console responses. This method can only be used when the
     * response is assembled over time.
     *
     * @param msg the line to append to the response.
     */
    protected void appendResponse(String msg)
    {
        // If we have a saved response message, send it first.
        if (responseMsg != null)
        {
            // Appending turns the held header into a multi-line one, so 200 is sent as 210.
            responseCode += 10;
            sendResponse(responseCode, responseMsg);
            responseMsg = null;
        }

        // Before beginResponse and after endResponse, responseCode is -1, so appended lines are
        // dropped.
        if (responseCode > 0)
            out.println(msg);
    }

    /**
     * End a response to the output stream following the rules for
     * the console responses following the proper terminating tag.
     * This method can only be used when the
     * response is assembled over time.
     */
    protected void endResponse()
    {
        // If nothing was appended, the held header goes out as a single-line response.
        if (responseMsg != null)
            // No lines were appended right after the saved one.
            sendResponse(responseCode, responseMsg);
        else if (responseCode > 0)
            // Lines were appended, close with a dot.
            out.println(".");

        out.flush();
        // Resetting here makes later appendResponse calls print nothing until the next
        // beginResponse.
        responseCode = -1;
        responseMsg = null;
    }
}
