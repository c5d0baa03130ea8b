package com.dormelio.groupware;

/**
 * Thrown by a module's start when the program cannot go on; the application
 * shows the message and ends.
 */
public class StartupFailedException
    extends RuntimeException
{
    private String windowTitle = null;

    /**
     * Creates an exception with the provided message.
     *
     * @param msg a human-readable message
     */
    public StartupFailedException(String msg)
    {
        super(msg);
    }

    /**
     * Creates an exception with the provided message and window title.
     *
     * @param msg a human-readable message
     * @param title the title of the window showing the message
     */
    public StartupFailedException(String msg, String title)
    {
        super(msg);
        windowTitle = title;
    }

    /**
     * Returns the title for the window showing the message, or null for the
     * default title.
     */
    public String getPreferredWindowTitle()
    {
        return windowTitle;
    }
}
