package com.dormelio.util;

import com.dormelio.platform.Platform;

/**
 * This command sends the software version information to the client
 * who issued the command.
 */
public class VersionCmd extends CommandAdapter
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                                  Private attributes
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Version information.
     */
    private String                      version = null;


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             From Command
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Send version and platform information to the caller.
     * @param   cp  command processor.
     * @param   cmd command name.
     * @param   args    tokenized command arguments (command name stripped).
     */
    public void execute
            (
            CommandProcessor    cp,
            String              cmd,
            QuotedStringTokenizer args
            )
    {
        VersionManager  vm;

        vm = VersionManager.getInstance();
        // cmd and args are ignored, so any arguments get the same reply. The reply is the version
        // text, a blank line, then the platform and Java information.
        sendResponse(201, vm.toString() + "\n\n" + Platform.getInfo()
                        + "\n" + Platform.getJavaInfo());
    }
}
