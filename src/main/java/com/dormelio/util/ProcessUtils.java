package com.dormelio.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 *  A collection of utilities related to running and managing processes and
 *  consuming their output.<p>
 *
 *  {@link #getProcessOutput} supervises a process, collects its output,
 *  waits for the process to complete, and then returns its exit status.<p>
 *
 *  The {@link #trackProcessOutput} routine should be used when taking ownership
 *  of the process output without further interaction. Threads are spawned which
 *  keep the process's output buffers empty and pass the output to an {@link
 *  OutputHandler}. When a stream ends, the output handler's
 *  {@link OutputHandler#stop stop} method is called. If no handler is
 *  needed, use {@link #ignoreProcessOutput}.<p>
 */

public class
ProcessUtils
{
    /**
     *  Wait for a process to complete, collecting its standard output and
     *  standard error into the supplied {@link StringBuffer}s. If
     *  <code>timeout</code> is greater than zero, then a watchdog is spawned
     *  which interrupts the wait, and kills the process if <code>kill</code>
     *  is set, when it does not complete before this number of milliseconds
     *  has elapsed. Otherwise the wait is not limited. Returns the exit
     *  status of the process, or <code>Integer.MIN_VALUE</code> if the wait
     *  was interrupted.
     **/

    public static int
    getProcessOutput(Process proc, StringBuffer out, StringBuffer err,
        long timeout, boolean kill)
    {
        // The drainers start before the wait, so a process that fills its output pipes cannot
        // block forever.
        ProcessTracker t = new ProcessTracker(proc, out, err);

        t.start();

        return (t.waitFor(timeout, kill, true));
    }

    /**
     *  Same as {@link #getProcessOutput(Process, StringBuffer, StringBuffer,
     *  long, boolean)}, killing the process on timeout.
     **/

    public static int
    getProcessOutput(Process proc, StringBuffer out, StringBuffer err,
        long timeout)
    {
        return (getProcessOutput(proc, out, err, timeout, true));
    }

    /**
     *  Wait for a process to complete with output completely ignored. See
     *  {@link #getProcessOutput} for a description of the operation.
     **/

    public static int
    waitFor(Process proc, long timeout, boolean kill)
    {
        ProcessTracker t = new ProcessTracker(proc, (OutputHandler)null, null);

        t.start();

        // Output is not awaited, because it is discarded anyway.
        return (t.waitFor(timeout, kill, false));
    }

    /**
     *  Consume and submit all output from the specified process to one or two
     *  {@link OutputHandler}s, and return immediately to the caller.
     *  A thread is spawned for each of stdout and stderr to read the streams
     *  for the duration of the process. Null handlers discard the output.
     *
     *  @param    proc          the Process to track
     *  @param    outHandler    the handler for standard output
     *  @param    errHandler    the handler for standard error
     **/

    public static void
    trackProcessOutput(Process proc, OutputHandler outHandler,
        OutputHandler errHandler)
    {
        new ProcessTracker(proc, outHandler, errHandler).start();
    }

    /**
     *  Consume all output from the specified process without processing it.
     *  If debugging is enabled via {@link UtilDebug#PROCESS_OUTPUT}, the
     *  output is instead emitted to the debug channel.
     **/

    public static void
    ignoreProcessOutput(Process proc)
    {
        if (UtilDebug.PROCESS_OUTPUT.show())
        {
            debugProcessOutput(proc);
        }
        else
        {
            trackProcessOutput(proc, null, null);
        }
    }

    /**
     *  Consume all process output, sending it to the
     *  {@link Debug#message debug output}.
     **/

    public static void
    debugProcessOutput(Process proc)
    {
        OutputHandler debugOutput = new OutputHandler()
        {
            public void
            start()
            {
            }

            public void
            outputReceived(byte[] data, int pos, int nBytes)
            {
                // The same handler receives both streams, which are read on separate threads, so
                // messages are serialized here.
                synchronized (this)
                {
                    Debug.message(new String(data, pos, nBytes));
                }
            }

            public void
            stop()
            {
            }
        };

        trackProcessOutput(proc, debugOutput, debugOutput);
    }

    /**
     *  Determine whether a process is running, using the exit value method.
     **/

    public static boolean
    isProcessRunning(Process proc)
    {
        boolean result;

        try
        {
            // exitValue throws IllegalThreadStateException while the process has not exited.
            proc.exitValue();
            result = false;
        }
        catch (IllegalThreadStateException ex)
        {
            result = true;
        }

        return (result);
    }

    public static class
    StringOutputHandler
        implements OutputHandler
    {
        private StringBuffer result = null;
        private CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // The first bytes of a character that the last read cut off.
        private ByteBuffer pending = ByteBuffer.allocate(0);

        StringOutputHandler(StringBuffer result)
        {
            this.result = result;
        }

        public void
        start()
        {
        }

        public void
        outputReceived(byte[] data, int pos, int nBytes)
        {
            // A null buffer means the output is read and dropped.
            if (result != null && nBytes > 0)
            {
                ByteBuffer in = ByteBuffer.allocate(pending.remaining() + nBytes);
                in.put(pending).put(data, pos, nBytes).flip();
                CharBuffer out = CharBuffer.allocate(
                    (int)(in.remaining() * decoder.maxCharsPerByte()) + 1);
                decoder.decode(in, out, false);
                result.append(out.flip());
                pending = in;
            }
        }

        public void
        stop()
        {
        }

        public String
        toString()
        {
            return (result == null ? "" : result.toString());
        }
    }

    public static class
    StreamDrainer
        extends WorkerThread
    {
        InputStream   istrm   = null;
        OutputHandler handler = null;

        public
        StreamDrainer(InputStream is, OutputHandler h)
        {
            // Daemon threads, so a drainer blocked on a stream does not keep the JVM alive.
            super("Process Output Stream Drainer", Thread.NORM_PRIORITY + 1);
            setDaemon(true);

            istrm   = is;
            handler = h;
        }

        public void
        run()
        {
            // With no stream, neither start nor stop reaches the handler.
            if (istrm == null)
            {
                return;
            }

            byte[] buf = new byte[1024];

            try
            {
                if (handler != null)
                {
                    handler.start();
                }

                while (true)
                {
                    int nRead = istrm.read(buf);

                    if (nRead < 0)
                    {
                        break;
                    }

                    if (handler != null && nRead > 0)
                    {
                        handler.outputReceived(buf, 0, nRead);
                    }

                    // The interrupt flag is checked only after a read returns; a read that is
                    // blocked keeps waiting.
                    if (Thread.currentThread().isInterrupted())
                    {
                        break;
                    }
                }
            }
            catch (EOFException eofx)
            {
            }
            catch (IOException io)
            {
                // The stream was closed; nothing more to read.
            }
            catch (Throwable t)
            {
                Debug.exception(this, "run", t, true);
            }
            finally
            {
                // Always close the stream.

                try
                {
                    // Runs at end of stream, on error and after an interrupt. In every case stop
                    // follows the close.
                    istrm.close();
                }
                catch (IOException iox)
                {
                }

                if (handler != null)
                {
                    handler.stop();
                }
            }
        }
    }

    /**
     *  This class oversees a process, draining its output streams, with a
     *  watchdog thread optionally monitoring for a timeout period.
     **/

    public static class
    ProcessTracker
    {
        StreamDrainer outDrainer;
        StreamDrainer errDrainer;

        Process proc;

        public
        ProcessTracker(Process proc, OutputHandler outHandler,
                       OutputHandler errHandler)
        {
            this.proc = proc;
            this.init(outHandler, errHandler);
        }

        public
        ProcessTracker(Process proc, StringBuffer out, StringBuffer err)
        {
            this.proc = proc;

            OutputHandler outHandler = null;
            OutputHandler errHandler = null;

            if (out != null)
            {
                outHandler = new StringOutputHandler(out);
            }

            if (err != null)
            {
                errHandler = new StringOutputHandler(err);
            }

            init(outHandler, errHandler);
        }

        private void
        init(OutputHandler outHandler, OutputHandler errHandler)
        {
            // Needs proc to be set already.
            outDrainer = new StreamDrainer(proc.getInputStream(), outHandler);
            errDrainer = new StreamDrainer(proc.getErrorStream(), errHandler);
        }

        public void
        start()
        {
            outDrainer.start();
            errDrainer.start();
        }

        /**
         *  Kill the process if it is still running.
         **/

        public synchronized void
        kill()
        {
            if (isProcessRunning(proc))
            {
                proc.destroy();
            }
        }

        /**
         *  Wait for the tracked process to complete, with watchdog protection
         *  via a background thread if a timeout greater than zero is
         *  requested. If <code>waitForOutput</code> is set, the output
         *  drainers are given up to two seconds to finish and are then
         *  interrupted.
         **/

        public int
        waitFor(long timeout, boolean kill, boolean waitForOutput)
        {
            int status = Integer.MAX_VALUE;
            WorkerThread timer = null;

            if (timeout > 0)
            {
                // The watchdog interrupts this thread to break it out of proc.waitFor.
                final Thread instigator = Thread.currentThread();
                final long   tm         = timeout;
                final boolean shoot     = kill;

                timer = new WorkerThread("Process Utils Watchdog Thread")
                    {
                        public void
                        run()
                        {
                            watchdog(instigator, tm, shoot);
                        }
                    };

                timer.setDaemon(true);
                timer.start();
            }

            try
            {
                status = proc.waitFor();
            }
            catch (InterruptedException iex)
            {
                // Reached when this thread is interrupted, by the watchdog or by another thread.
                status = Integer.MIN_VALUE;
            }

            // Shares the lock with the watchdog, so the watchdog either fires fully (interrupt and
            // kill) or is told to stand down; it cannot interrupt this thread after this check.
            // Thread.interrupted also clears a flag left by a watchdog that fired after waitFor
            // returned, so that flag does not reach the caller.
            synchronized (this)
            {
                if (timer != null && !Thread.interrupted())
                {
                    if (timer.isAlive())
                    {
                        timer.interrupt();
                    }
                }
            }

            if (waitForOutput)
            {
                // Give the drainers up to two seconds in total to finish.

                long waitEndTime = System.currentTimeMillis() + 2000;

                try
                {
                    // Almost the full two seconds remain at this point.
                    outDrainer.join(waitEndTime - System.currentTimeMillis());
                }
                catch (Throwable t)
                {
                }

                try
                {
                    // join(0) would wait forever and a negative value throws, so at least 1 ms is
                    // passed.
                    errDrainer.join(Math.max(1,
                            waitEndTime - System.currentTimeMillis()));
                }
                catch (Throwable t)
                {
                }

                // Drainers still blocked on their streams are interrupted
                // rather than left behind.

                if (outDrainer.isAlive())
                {
                    // The interrupt only takes effect when the drainer's current read returns.
                    outDrainer.interrupt();
                }

                if (errDrainer.isAlive())
                {
                    errDrainer.interrupt();
                }
            }

            return (status);
        }

        final void
        watchdog(Thread instigator, long timeout, boolean kill)
        {
            try
            {
                Thread.sleep(timeout);

                synchronized (this)
                {
                    // Interrupted after waking but before taking the lock: the wait has already
                    // finished, so do nothing.
                    if (Thread.interrupted())
                    {
                        return;
                    }

                    if (instigator.isAlive())
                    {
                        instigator.interrupt();
                    }

                    // The kill happens inside the lock, so waitFor cannot stand the watchdog down
                    // between the interrupt and the kill.
                    if (kill)
                    {
                        this.kill();
                    }
                }
            }
            catch (InterruptedException iex)
            {
            }
        }
    }

    /**
     *  Receives output from a process stdout or stderr stream. The stdout
     *  and stderr handlers run in separate threads, so a handler used for
     *  both streams must do its own synchronization.
     **/

    public static interface
    OutputHandler
    {
        /**
         * StreamDrainer calls start once before any output, and stop once after the stream ends or
         * fails.
         */
        public void
        start();

        public void
        outputReceived(byte[] data, int pos, int nBytes);

        public void
        stop();
    }
}
