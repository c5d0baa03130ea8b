package com.dormelio.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * A class to manage a collection of {@link Command}s and allow users to
 * interact with the environment through the command line. Custom commands
 * can be added to the program based on specific administration and
 * debugging needs.
 * 
 * <p>
 * This class accepts commands from an input source like
 * {@link BufferedReader} and decides which command is being invoked. The
 * command is then executed by that same thread allowing the invoked actions to
 * take place in the desired thread context.
 * </p>
 * 
 * <p>
 * This class also offers a convenience method that processes a string as if it
 * had arrived from a connected input source and returns the command's output
 * as a string.
 * </p>
 * 
 * <p>
 * This command processor recognizes two built-in commands. First, a
 * <code>help</code> command is available whenever no command of that name
 * has been registered. When invoked with no arguments, it lists every
 * registered command that has a <code>description</code>, together with
 * that description. When invoked with the name of a command as an argument,
 * it prints the <code>usage</code> for that command, when the named command
 * exists.
 * </p>
 * 
 * <p>
 * In addition to the help command, this class also supports an unknown command.
 * When the user types a command that is not recognized, this command reports
 * the failure to the user. Like the <code>help</code> command, the
 * <code>unknown</code> command is not listed among the registered commands.
 * </p>
 */
public class CommandProcessor implements CmdResponses {
    private String prompt = ">> ";

    protected PrintStream out = System.out,
		    err = System.err;
    private BufferedReader console;

    /**
     * Command names are the keys, so registering an existing name replaces the earlier command.
     * The help listing follows this map's order.
     */
    private TreeMap commands = new TreeMap(new StringComparator());
    /**
     * Volatile so that a stop() call from another thread is seen by the loop in run().
     */
    private volatile boolean done = false;

    private Command unknownCmd = null;
    private Command helpCmd = null;
    private boolean printPrompt = true;
    /**
     * Collects everything a command writes during execute(String). It is reset after each call so
     * every response starts empty.
     */
    private ByteArrayOutputStream directBytes = new ByteArrayOutputStream();
    private PrintStream directOut;


    /**
     * Create a new command processor. If the default streams are accepted, the
     * processor uses the standard {@link System#in}, {@link System#out}, and
     * {@link System#err} for communication which corresponds to the console.
     * Replacement streams can be provided with any of the <code>set</code>
     * methods.
     */
    public CommandProcessor() {
	// Set up the default input source (the console).
	InputStreamReader reader = new InputStreamReader(System.in);

	console = new BufferedReader(reader);
	// Used for every name that findCommand cannot resolve. It is not in the map, so it is never
	// listed and the stream setters update it separately.
	unknownCmd = new CommandAdapter() {
	    public void execute(CommandProcessor cp, String cmd,
                    QuotedStringTokenizer args) {
		beginResponse(400, "UnknownCommand - " + cmd);
		appendResponse("Type 'help' for a list of commands.");
		endResponse();
	    }
	};
	// Used only while no command named "help" is registered, because a registered command always
	// wins in findCommand.
	helpCmd = new CommandAdapter() {
	    public void execute(CommandProcessor cp, String cmd,
                    QuotedStringTokenizer args) {
		if (args.hasMoreTokens()) {
		    // Get the command name - command must exist.
		    String which = args.nextToken();
		    // Uses getCommand, so only registered names have usage. Asking for the built-in help
		    // or unknown command reports 401.
		    Command what = cp.getCommand(which);

		    if (what == null) {
			beginResponse(401, "Unknown command - " + which);
			appendResponse("Type 'help' for a list of commands.");
			endResponse();
		    } else {
			sendResponse(200, what.getUsage(which));
		    }
		} else {
		    Set keys = commands.keySet();
		    Iterator i = keys.iterator();

		    beginResponse(200, "List of available commands:");
		    while (i.hasNext()) {
			String which = (String) i.next();
			Command what = (Command) commands.get(which);
			StringBuffer msg = new StringBuffer("  ");

			// Commands without a description are left out of the listing but can still be run.
			if (what.getDescription() != null) {
			    msg.append(which);
			    // Pads names to 22 characters so descriptions line up. For example, "quit" (4
			    // chars) gets 18 spaces, so its description starts at column 24. Names of 22 or
			    // more characters get no padding.
			    for (int w = 0;w < 35 - 13 - which.length();w++) {
				msg.append(" ");
			    }
			    msg.append(what.getDescription());
			    appendResponse(msg.toString());
			}
		    }
		    endResponse();
		}
	    }
	};
	try {
	    // Autoflush and UTF-8 match the decoding in execute(String). If UTF-8 is unavailable, both
	    // sides fall back to the platform default.
	    directOut = new PrintStream(directBytes, true, "UTF-8");
	} catch (UnsupportedEncodingException uex) {
	    directOut = new PrintStream(directBytes);
	}
    }


    /**
     * Set the reader to be used to read commands from the console. The
     * reader is also handed to every registered command.
     * 
     * @param in new command source, or <code>null</code> to restore a
     *           reader on {@link System#in}.
     */
    public void setReader(BufferedReader in) {
	// Only registered commands are in the map, so the two built-ins are updated explicitly below.
	Iterator i = commands.values().iterator();

	if (in == null) {
	    in = new BufferedReader(new InputStreamReader(System.in));
	}
	console = in;
	while (i.hasNext()) {
	    Command cmd = (Command) i.next();
	    cmd.setReader(console);
	}
	unknownCmd.setReader(console);
	helpCmd.setReader(console);
    }


    /**
     * Current source for commands.
     */
    public BufferedReader getReader() {
	return console;
    }


    /**
     * Set the primary output stream. This is used for the prompt and for
     * responses from commands. The stream is also handed to every
     * registered command.
     * 
     * @param out new primary output stream or <code>null</code> to restore
     *            the initial value from {@link System#out}.
     */
    public void setOutputStream(PrintStream out) {
	Iterator i = commands.values().iterator();

	if (out == null) {
	    out = System.out;
	}
	this.out = out;
	while (i.hasNext()) {
	    Command cmd = (Command) i.next();
	    cmd.setOutputStream(out);
	}
	unknownCmd.setOutputStream(out);
	helpCmd.setOutputStream(out);
    }


    /**
     * Current primary output stream.
     */
    public PrintStream getOutputStream() {
	return out;
    }


    /**
     * Set the stream used for errors. This stream may be used from commands to
     * send data that might otherwise corrupt the primary output stream.
     * 
     * @param err new error stream or <code>null</code> to restore the
     *            initial value from {@link System#err}.
     */
    public void setErrorStream(PrintStream err) {
	Iterator i = commands.values().iterator();

	if (err == null) {
	    err = System.err;
	}
	this.err = err;
	while (i.hasNext()) {
	    Command cmd = (Command) i.next();
	    cmd.setErrorStream(err);
	}
	unknownCmd.setErrorStream(err);
	helpCmd.setErrorStream(err);
    }


    /**
     * Current error stream.
     */
    public PrintStream getErrorStream() {
	return err;
    }


    /**
     * Set the prompt for this command processor. Initially this property is set
     * to a fixed value, but it can be changed between commands.
     * 
     * @param prompt new prompt for this command processor.
     */
    public void setPrompt(String prompt) {
	this.prompt = prompt;
    }


    /**
     * The current command prompt.
     */
    public String getPrompt() {
	return prompt;
    }


    /**
     * Register a command named by <b><code>name</code></b>.
     * 
     * @param name   name of the command used to invoke the command.
     * @param cmd    command to register.
     */
    public void addCommand(String name, Command cmd) {
	// The command takes the streams current at registration. Later setter calls update it through
	// the map.
	cmd.setReader(console);
	cmd.setOutputStream(out);
	cmd.setErrorStream(err);
	commands.put(name, cmd);
    }


    /**
     * Remove the command named by <b><code>name</code></b> from the processor
     * collection.
     * 
     * @param name   name of the command to unregister
     * @return the command being removed, or null if it was not present.
     */
    public Command removeCommand(String name) {
	// Removing the last command makes run() return at its next loop check.
	return (Command) commands.remove(name);
    }


    /**
     * Get the command named by <b><code>name</code></b>
     * 
     * @param name    name of the command to return.
     * @return the command associated with <b><code>name</code></b> or null if no such command exists.
     */
    public Command getCommand(String name) {
	return (Command) commands.get(name);
    }


    /**
     * Return the command that should be executed for the named operation.
     */
    Command findCommand(String name) {
	// Never returns null. A registered "help" replaces the built-in one.
	Command cmd = getCommand(name);

	if (cmd != null) {
	    return cmd;
	} else {
	    if ("help".equals(name)) {
                return helpCmd;
	    } else {
                return unknownCmd;
	    }
	}
    }


    /**
     * Return an iterator over the names of this processor's commands.
     */
    public Iterator iterator() {
	return commands.keySet().iterator();
    }


    /**
     * Process commands from the console until {@link #stop()} is called or
     * no commands are registered.
     * 
     * @throws EOFException when the console reaches end of input.
     * @see Command
     */
    public void run() throws IOException {
	// Cleared so the processor can be run again after stop().
	done = false;
	printPrompt = true;
        // Returns at once, without a prompt, when no commands are registered.
        while (!done && !commands.isEmpty()) {
            if (printPrompt) {
        	out.print(prompt);
            }

            // Blocks for input. If stop() is called while waiting, the line read next is still
            // executed before the loop ends.
            String line = console.readLine();

            if (line == null) {
        	// End of input ends the loop with an exception rather than a normal return.
        	throw new EOFException();
            }

            // Set before execute so that a command calling suppressPrompt() skips exactly the next
            // prompt.
            printPrompt = true;

            QuotedStringTokenizer parser = new QuotedStringTokenizer(line);

            // A blank line runs nothing and the prompt is printed again.
            if (parser.hasMoreTokens()) {
	        String name = parser.nextToken();
	        Command cmd = findCommand(name);

	        // Locking on the command keeps this call from overlapping an execute(String) call that
	        // has swapped the same command's streams.
	        synchronized (cmd) {
	            cmd.execute(this, name, parser);
	        }
	    }
	}
    }


    /**
     * Run the command associated with <b><code>line</code></b>.  While the
     * command runs, its output and error streams are captured, and the
     * captured text is returned.
     * 
     * @param line the command string
     * @return the trimmed response string, or an empty string if the line
     *         holds no command.
     */
    public String execute(String line) {
	QuotedStringTokenizer parser = new QuotedStringTokenizer(line);

	if (parser.hasMoreTokens()) {
	    String name = parser.nextToken();
	    Command cmd = findCommand(name);

	    String response;

	    synchronized (cmd) {
		synchronized (directBytes) {
		    try {
                        // Output and errors both go to the capture buffer while the lock is held.
                        // Afterwards the command gets the processor's current streams, not its earlier
                        // ones.
                        cmd.setOutputStream(directOut);
                        cmd.setErrorStream(directOut);
                        cmd.execute(this, name, parser);
			try {
			    response = directBytes.toString("UTF-8");
			} catch (UnsupportedEncodingException uex) {
			    response = directBytes.toString();
			}
		    } finally {
                        cmd.setOutputStream(out);
                        cmd.setErrorStream(err);
			directBytes.reset();
		    }
		}
	    }
	    // Trim removes the trailing newline left by println-style responses.
	    return response.trim();
	}
	return "";
    }


    /**
     * Suppress the printing prompt on next run line, used if the
     * previous line was not read from the console and the prompting
     * would be inconsistent.
     */
    public void suppressPrompt() {
    	printPrompt = false;
    }


    /**
     * Stop the console. The current command is allowed to complete. No more
     * commands are read or executed.  A command might prevent proper shutdown
     * by blocking indefinitely.
     * 
     * @see #run()
     */
    public void stop() {
	// Checked only after the current command returns.
	done = true;
    }

}
