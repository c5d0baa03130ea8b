/*
 * Handles a two-argument command that either turns a named debug flag on or off, or sends debug
 * logging to standard error or to a file. It replies 200 on success, 401 with the usage text for
 * bad arguments, and 400 when the log file cannot be set.
 */
package com.dormelio.util;

import java.io.File;

/**
 * Trace command
 */
public class TraceCmd extends CommandAdapter
{
	public TraceCmd()
	{
		super();
		setDescription("Select debugging output and redirection.");
		setUsage(
			"usage: @ on|off <traceFlagName>\n" +
			"           @ log console|<log file name");
	}

	public void execute(CommandProcessor cp,
		String cmd, QuotedStringTokenizer args)
	{
		String state = null;
		String flag = null;

		if (args.hasMoreTokens())
		{
			state = args.nextToken();
		}
		if (args.hasMoreTokens())
		{
			flag = args.nextToken();
		}
		if (state == null || flag == null || args.hasMoreTokens())
		{
			// Should have only two tokens
			sendResponse(401, getUsage(cmd));
			return;
		}
		if (state.equalsIgnoreCase("on"))
		{
			DebugFlag f = Debug.getDebugFlag(flag);
			f.setEnabled(true);
		}
		else if (state.equalsIgnoreCase("off"))
		{
			DebugFlag f = Debug.getDebugFlag(flag);
			f.setEnabled(false);
		}
		else if (state.equalsIgnoreCase("log"))
		{
			// The match ignores case, so any spelling of "console" selects standard error rather
			// than a file of that name.
			if (flag.equalsIgnoreCase("console"))
			{
				Debug.setLogStream(System.err);
			}
			else
			{
				try
				{
					File f = new File(flag);
					Debug.setLogFile(f);
				}
				catch (Exception ex)
				{
					sendResponse(400,
						"Unable to set log file " + flag + " - " + ex);
					return;
				}
			}
		}
		else
		{
			sendResponse(401, getUsage(cmd));
			return;
		}
		sendResponse(200, "OK");
	}
}
