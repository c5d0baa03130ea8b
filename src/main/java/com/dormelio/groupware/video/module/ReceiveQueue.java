package com.dormelio.groupware.video.module;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.TooManyListenersException;

/**
 * The main function of the receive queue is to buffer incoming data from the
 * network layer, so that received events are processed on the queue's own
 * thread rather than on the network layer's thread.
 */
public class ReceiveQueue
{
    /** Create an instance and allocate the work queue. */
    public ReceiveQueue()
    {
        // Each queued event is handed to doProcess on the queue's own thread, so the listener
        // never runs on the network layer's thread.
        queue = new MTPriorityQueue(
                "Video receive queue",
                new QueuedProcessorAdapter()
                {
                    /**
                     * Pass the queued event to {@link #doProcess}.
                     *
                     * @param event the event to process
                     * @param ignored the queue's context, not used
                     */
                    public void process(Object event, Object ignored)
                    {
                        doProcess(event);
                    }
                });

        // 5 is Thread.NORM_PRIORITY in Java.
        queue.setThreadPriority(5);
    }

    /** Abort the queue without waiting for buffered data to be processed. */
    public void abort()
    {
        queue.stop(false);
    }

    /**
     * Set the listener for receive events.  Only one listener may be
     * registered at a time.
     *
     * @param rl the receive listener
     *
     * @exception TooManyListenersException if a listener is already set
     */
    public void addReceiveListener(ReceiveListener rl)
            throws TooManyListenersException
    {
        // A second registration throws even when it is the same listener object; remove the
        // current one first.
        if (listener != null)
            throw new TooManyListenersException(
                    "Too many receive queue listeners.");

        listener = rl;
    }

    /**
     * Pass the <code>event</code> object to the registered receive listener,
     * then dispose of it.
     *
     * @param event the ChannelDataEvent event
     */
    final void doProcess(Object event)
    {
        try
        {
            // A non-ChannelDataEvent fails this cast and is only logged by the outer catch, never
            // disposed.
            ChannelDataEvent cde = (ChannelDataEvent) event;

            // With no listener the event is dropped, but it is still disposed below.
            if (listener == null)
                Debug.error(this, "doProcess", "No listener.");
            else
            {
                // The inner catch keeps a listener failure from skipping cde.dispose().
                try
                {
                    listener.onReceive(cde);
                }
                catch (Throwable t)
                {
                    Debug.exception(this, "doProcess", t, true);
                }
            }

            //  Dispose of this event's data buffer.
            cde.dispose();
        }
        catch (Throwable t)
        {
            Debug.exception(this, "doProcess", t, true);
        }
    }

    /**
     * Add an incoming data packet to the queue.  The data contained in
     * <code>cde</code> will be cloned and enqueued for processing.
     *
     * @param cde the event to enqueue
     */
    public void queueEvent(ChannelDataEvent cde)
    {
        // Enqueues a clone, so doProcess later disposes the clone rather than the caller's event.
        queue.process(cde.clone());
    }

    /**
     * Remove the given listener if it is the registered one.  It will no
     * longer be notified of incoming items.
     *
     * @param rl the receive listener
     */
    public void removeReceiveListener(ReceiveListener rl)
    {
        // Passing a listener other than the registered one does nothing.
        if (listener == rl)
            listener = null;
    }

    /** The receive event listener. */
    private ReceiveListener listener = null;

    /** The queue that contains received data for processing */
    private MTPriorityQueue queue = null;
}
