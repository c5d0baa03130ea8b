package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class CommandProcessorTest
{
    /** Typed lines run the deadlocks, trace and version commands; the end of input ends run(). */
    @Test
    @Timeout(30)
    void runsDeadlocksTraceAndVersionOnTypedInput() throws Exception
    {
        CommandProcessor cp = new CommandProcessor();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cp.setOutputStream(new PrintStream(bytes, true, "UTF-8"));
        cp.addCommand("deadlocks", new DeadlocksCmd());
        cp.addCommand("trace", new TraceCmd());
        cp.addCommand("version", new VersionCmd());
        cp.setReader(new BufferedReader(new StringReader(
            "deadlocks\ntrace on test.commandProcessor\nversion\ntrace sideways x\nnosuch\n")));

        DebugFlag flag = Debug.getDebugFlag("test.commandProcessor");
        flag.setEnabled(false);
        assertThrows(EOFException.class, cp::run);

        String out = bytes.toString("UTF-8");
        assertTrue(out.contains(">> 200 No deadlocks detected.\n"), out);
        assertTrue(out.contains(">> 200 OK\n"), out);
        assertTrue(flag.isEnabled());
        // Multi-line replies add 10 to the code and end with a lone "."
        assertTrue(out.contains(">> 211 "), out);
        assertTrue(out.contains(System.getProperty("java.version")), out);
        assertTrue(out.contains("\n.\n>> 411 usage: trace on|off"), out);
        assertTrue(out.contains(">> 410 UnknownCommand - nosuch"), out);
    }

    /** execute(String) captures one command's reply; help lists the commands with descriptions. */
    @Test
    @Timeout(30)
    void executeCapturesReplyAndHelpLists()
    {
        CommandProcessor cp = new CommandProcessor();
        cp.addCommand("trace", new TraceCmd());
        cp.addCommand("deadlocks", new DeadlocksCmd());

        assertEquals("411 usage: trace on|off <traceFlagName>\n"
            + "           trace log console|<log file name\n.", cp.execute("trace on"));
        String help = cp.execute("help");
        assertTrue(help.startsWith("210 List of available commands:\n"), help);
        assertTrue(help.indexOf("deadlocks") < help.indexOf("trace"), help);
        assertEquals("", cp.execute("   "));
        assertFalse(cp.execute("help trace").startsWith("41"));
    }
}
