package com.dormelio.util;

/**
 * Trap for exceptions that escape the AWT event dispatch thread. Each one is
 * reported through {@link Debug#exception(Object, String, Throwable, boolean)},
 * which logs it and may open the problem report dialog.
 * <p>
 * Old Java runtimes create this class by the name in the system property
 * <code>sun.awt.exception.handler</code> and call {@link #handle(Throwable)};
 * newer ones use it as the thread's uncaught exception handler.
 */
public class DebugSwing implements Thread.UncaughtExceptionHandler
{
    public DebugSwing()
    {
    }

    /**
     * Reports an exception thrown on the event dispatch thread.
     */
    public void handle(Throwable t)
    {
        Debug.exception(this, "handle", t, true);
    }

    public void uncaughtException(Thread thread, Throwable t)
    {
        handle(t);
    }
}
