package com.dormelio.util;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * A console command run by a {@link CommandProcessor}. Its responses go to
 * the output stream the processor hands it.
 *
 * @see CommandAdapter
 */
public interface Command
{
    /**
     * Runs the command.
     *
     * @param cp the processor that runs the command.
     * @param cmd the name the command was invoked by.
     * @param args the remaining tokens of the command line.
     */
    void execute(CommandProcessor cp, String cmd, QuotedStringTokenizer args);

    /**
     * One-line description for the help listing, or <code>null</code> to
     * leave the command out of it.
     */
    String getDescription();

    /**
     * Usage text of the command invoked by <code>name</code>.
     */
    String getUsage(String name);

    /**
     * Sets the reader used to read further console input.
     */
    void setReader(BufferedReader in);

    /**
     * Sets the stream responses are written to.
     */
    void setOutputStream(PrintStream out);

    /**
     * Sets the stream errors are written to.
     */
    void setErrorStream(PrintStream err);
}
