package com.dormelio.util;

import java.util.Date;

/**
 * <code>TimerQueue</code> maintains a list of events (<code>Runnable</code>
 * implementors), sorted by who's event fires soonest.  The
 * <code>Runnable</code>s are responsible for setting themselves to be in
 * the queue to run after a given amount of time.  The <code>TimerQueue</code>
 * takes care of running these runnables at the set times.  Each id
 * may only exist once in the queue.
 */
public class TimerQueue
{
    /**
     * Doubly linked list in ascending fire time; all fields are guarded by this object's monitor.
     */
    private TimerQueueElement queueHead = null;
    private TimerQueueElement queueTail = null;
    private boolean shutdown = false;

    private boolean fireNow(long now)
    {
        boolean sooner = false;

        if (queueHead != null)
        {
            if (queueHead.getDate().getTime() <= now)
            {
                sooner = true;
            }
        }

        return sooner;
    }


    public long fireIn(long now)
    {
        if (queueHead == null)
        {
            // An empty queue gives a long but finite wait; addRunnable and shutdown both notify,
            // so the waiter wakes without running it out.
            return 999999999L;
        }
        else
        {
            // The floor of 0 keeps an overdue head from giving a negative wait, which Object.wait
            // rejects.
            return Math.max(0, queueHead.getDate().getTime() - now);
        }
    }


    public boolean run()
    {
        Runnable event = null;
        boolean done;

        Debug.lockEnter(this, "run", null, (Object) this);
        synchronized (this)
        {
            // The clock is re-read on every wake because wait may return early on notify, on
            // interrupt or spuriously.
            for (long now = System.currentTimeMillis();
                 (!fireNow(now)) && (!shutdown);
                 now = System.currentTimeMillis())
            {
                // fireIn is positive here because fireNow was false; a zero would make wait block
                // with no timeout.
                try { wait(fireIn(now)); }
                catch (InterruptedException ix) {}
            }

            // After shutdown the queue is empty, so this check also avoids dereferencing a null
            // head.
            if (!shutdown)
            {
                event = queueHead.getRunnable();
                remove();
            }
        }

        Debug.lockLeave(this, "run", null, (Object) this);


        // The event runs outside the lock so other threads can add or remove entries meanwhile.
        // false is returned only on shutdown.
        if (event != null)
        {
            try { event.run(); }
            catch (Throwable x)
            {
                // A failing event is logged and still counts as run.
                Debug.exception(this, "run", x, true);
            }
            done = true;
        }
        else
        {
            done = false;
        }

        return done;
    }


    public void addRunnable(Date time, Object id, Runnable runnable)
    {
        Debug.lockEnter(this, "addRunnable", null, (Object) this);
        synchronized (this)
        {
            // Adds after shutdown are dropped.
            if (shutdown)
                return;

            // Removing any earlier entry with this id first keeps each id in the queue at most
            // once.
            remove(id);

            TimerQueueElement element = new TimerQueueElement(time, id,
                                                              runnable);
            if (queueHead == null)
            {
                queueHead = element;
                queueTail = element;
            }
            else
            {
                TimerQueueElement test = queueHead;

                // "<=" places a new entry after existing ones with the same time, so equal times
                // fire in insertion order: 10, 20 plus a new 20 gives 10, 20, new 20.
                while (test != null &&
                       test.getDate().getTime() <= time.getTime())
                {
                    test = test.next();
                }

                if (test == null)
                {
                    element.setPrev(queueTail);
                    queueTail.setNext(element);
                    queueTail = element;
                }
                else
                {
                    element.setPrev(test.prev());
                    element.setNext(test);
                    if (test.prev() != null)
                    {
                        test.prev().setNext(element);
                    }
                    else
                    {
                        queueHead = element;
                    }
                    test.setPrev(element);
                }
            }

            // Do this not only when the new event goes to the head of the queue,
            // because if the run method is waiting longer than the new event should
            // run, he should know to check the new event.  If we only notify on
            // head of queue, the run method may wait a longer time than necessary
            notify();
        }

        Debug.lockLeave(this, "addRunnable", null, (Object) this);
    }


    public void remove()
    {
        Debug.lockEnter(this, "remove", null, (Object) this);
        synchronized (this)
        {
            // Removes the head; does nothing when the queue is empty.
            remove(queueHead);
        }

        Debug.lockLeave(this, "remove", null, (Object) this);
    }


    private void remove(TimerQueueElement element)
    {
        if ((queueHead != null) && (element != null))
        {
            if (element.prev() == null)
            {
                queueHead = element.next();
            }
            else
            {
                element.prev().setNext(element.next());
            }

            if (element.next() == null)
            {
                queueTail = element.prev();
            }
            else
            {
                element.next().setPrev(element.prev());
            }

            // Emptying the list clears the tail too.
            if (queueHead == null)
            {
                queueTail = null;
            }

            element.setNext(null);
            element.setPrev(null);

            // Wake the run method so it re-checks the head of the queue.
            notify();
        }
    }


    public void remove(Object id)
    {
        Debug.lockEnter(this, "remove", null, (Object) this);
        try
        {
            synchronized (this)
            {
                TimerQueueElement element = queueHead;

                while (element != null)
                {
                    if (element.getID() == null ? id == null :
                        element.getID().equals(id))
                    {
                        remove(element);
                        return;
                    }
                    else
                    {
                        element = element.next();
                    }
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "remove", null, (Object) this);
        }
    }


    public void shutdown()
    {
        Debug.lockEnter(this, "shutdown", null, (Object) this);
        synchronized (this)
        {
            shutdown = true;
            queueHead = null;
            queueTail = null;
            notify();
        }
        Debug.lockLeave(this, "shutdown", null, (Object) this);
    }
}
