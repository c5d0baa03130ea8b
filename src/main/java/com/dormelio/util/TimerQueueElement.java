package com.dormelio.util;

import java.util.Date;

/**
 * An entry of a {@link TimerQueue}: the runnable to fire, when, and under
 * which id, linked to its neighbours in the queue.
 */
class TimerQueueElement
{
    private Date date;
    private Object id;
    private Runnable runnable;
    private TimerQueueElement next = null;
    private TimerQueueElement prev = null;

    TimerQueueElement(Date date, Object id, Runnable runnable)
    {
        this.date = date;
        this.id = id;
        this.runnable = runnable;
    }

    Date getDate()
    {
        return date;
    }

    Object getID()
    {
        return id;
    }

    Runnable getRunnable()
    {
        return runnable;
    }

    TimerQueueElement next()
    {
        return next;
    }

    TimerQueueElement prev()
    {
        return prev;
    }

    void setNext(TimerQueueElement e)
    {
        next = e;
    }

    void setPrev(TimerQueueElement e)
    {
        prev = e;
    }
}
