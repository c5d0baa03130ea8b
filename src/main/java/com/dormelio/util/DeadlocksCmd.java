package com.dormelio.util;

/**
 * Report the current deadlocks that have been detected in the running
 * state of the virtual machine.  This only works when deadlock tracking
 * is supported, which requires J2SE 5 or later and JMX.
 */
public class DeadlocksCmd extends CommandAdapter {

    public DeadlocksCmd() {
        setDescription("Check for deadlocked threads.");
    }


    public void execute(CommandProcessor cp, String cmd, QuotedStringTokenizer args) {
	// The command takes no arguments, so any argument returns the usage with code 401.
	if (args.hasMoreTokens()) {
            sendResponse(401, getUsage(cmd));
	} else if (!ThreadUtils.isTrackingDeadlocksSupported()) {
            sendResponse(400,
			 "Deadlock detection not supported, requires J2SE5+ and JMX.");
        } else {
            String report = ThreadUtils.reportDeadlocks(null);

            // A null report means no deadlocked threads were found.
            if (report == null) {
                sendResponse(200, "No deadlocks detected.");
            } else {
                sendResponse(200, report);
            }
        }
    }
}
