package com.dormelio.util;

/**
 *  Schedules the processing of queued work items according to their
 *  priority.
 **/

public interface PriorityScheduler
{
    /**
     *  Determine how many milliseconds processing of a work item should be
     *  deferred.
     *
     *  @param    priority   the current numeric priority
     *  @param    process    the work item provided to the queue
     *  @param    queued     the millisecond time value when queued
     *
     *  @return   the number of milliseconds to defer processing
     **/

    public long
    getProcessDelay(int priority, Object process, long queued);

    /**
     *  Notify the scheduler that the work item has been processed.
     *
     *  @param  process   the work item provided to the queue
     **/

    public void
    processingNotify(Object process);
}
