package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.TimerResolution;

/**
 * Schedules transmissions according to a set of bandwidth limits. When a
 * transmission must be delayed, an appointment is made with the
 * AppointmentScheduler and the callback is run when it fires. Immediate
 * transmissions may preempt an outstanding appointment.
 */

public class XmitScheduler {
    // /////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////

    /** Indicates no maximum delay. */

    public static final int NO_MAXIMUM = -1;

    // /////////////////////////////////////////////////////////////////////////
    // Properties
    // /////////////////////////////////////////////////////////////////////////

    private long resolution = TimerResolution.get();

    private Object lock = new Object();

    private Runnable callback;

    private LimitSet limits;

    private AppointmentScheduler scheduler;

    private long callbackAt;

    private String callbackBy;

    private long rescheduleAt;

    private String rescheduleBy;

    private boolean preempted;

    private Runnable appointment;

    // /////////////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Single constructor for this class.
     * 
     * @param callback
     *            The Runnable to call when a scheduled appointment arrives
     * @param limits
     *            Set of bandwidth limits
     */

    public XmitScheduler(Runnable callback, BandwidthLimit[] limits) {
        this.callback = callback;
        this.limits = new LimitSet(limits);

        scheduler = AppointmentScheduler.getInstance();

        callbackAt = -1;
        callbackBy = null;
        rescheduleAt = -1;
        rescheduleBy = null;
        preempted = false;

        appointment = new Runnable() {
            public void run() {
                onAppointment();
            }
        };
    }

    // /////////////////////////////////////////////////////////////////////////
    // Scheduling
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Schedules nBytes worth of transmission. If the delay would be no more
     * than twice the timer resolution, the bytes are accounted for immediately
     * and zero is returned. Otherwise a callback is scheduled.
     * 
     * @param nBytes
     *            The number of bytes to schedule
     * @param limit
     *            Maximum delay allowed; ignored if not positive.
     * @param by
     *            Name of the requester (for debugging).
     * @param now
     *            Current time, as supplied by caller.
     * @return Zero if no delay, else the scheduled time.
     * @exception IllegalStateException
     *                Thrown if attempt to schedule when we have an outstanding
     *                callback.
     */

    public long schedule(int nBytes, int limit, String by, long now) {
        long schedAt = 0;
        // With the flag set, nothing is scheduled and the limits are not charged.
        if (DebugFlags.BANDWIDTH_OFF.isEnabled())
            return 0;

        synchronized (lock) {
            // Only one appointment may be outstanding, unless an immediate send has preempted it.
            if (callbackAt > 0 && !preempted)
                throw new IllegalStateException("Schedule I/O when one is already scheduled by " + callbackBy);

            long time = limits.schedule(now, nBytes);
            // The delay is capped. For example, now = 1000, limit = 50 and a computed time of 1200
            // give 1050.
            if (limit > 0 && time > now + limit)
                time = now + limit;
            long delay = time - now;

            // A delay of up to twice the timer resolution counts as immediate. With a resolution
            // of 10 ms, a 20 ms delay returns 0.
            if (delay <= 2 * resolution)
                schedAt = 0;

            else if (preempted) {

                // The outstanding appointment was preempted; reschedule when
                // it fires.

                rescheduleAt = time;
                rescheduleBy = by;
                preempted = false;
                schedAt = rescheduleAt;

            } else {
                // A zero result is handled like no delay: the bytes are charged right away below.
                schedAt = scheduler.schedule(appointment, time);
                if (schedAt > 0) {
                    callbackAt = schedAt;
                    callbackBy = by;
                }
            }

            // If nothing was scheduled, account for the data now.

            if (schedAt == 0)
                complete(now, nBytes);
        }
        return schedAt;
    }

    /**
     * Reports the actual number of bytes transmitted to the bandwidth limits.
     * 
     * @param now
     *            Current time.
     * @param actual
     *            Number of bytes transmitted.
     */

    public void complete(long now, int actual) {
        synchronized (lock) {
            // The lock is reentrant, so schedule can call this while already holding it.
            limits.actual(now, actual);
        }
    }

    /**
     * Accounts for an immediate transmission and marks any outstanding
     * appointment as preempted.
     * 
     * @param now
     *            Current time.
     * @param actual
     *            Number of bytes transmitted.
     */

    public void immediate(long now, int actual) {
        synchronized (lock) {
            limits.actual(now, actual);
            // Preemption applies only while an appointment is outstanding. Any reschedule recorded
            // earlier is dropped.
            if (callbackAt > 0) {
                preempted = true;
                rescheduleAt = -1;
                rescheduleBy = null;
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Callback
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Invoked when an appointment arrives. If a reschedule is pending, a new
     * appointment is made instead; otherwise the callback is run unless the
     * appointment was preempted.
     */

    private void onAppointment() {
        boolean doNotify = false;

        synchronized (lock) {
            // The fired appointment is cleared first, so a reschedule below can record its own.
            callbackAt = -1;
            callbackBy = null;
            if (rescheduleAt > 0) {
                long at = rescheduleAt;
                String by = rescheduleBy;
                rescheduleAt = -1;
                rescheduleBy = null;

                at = scheduler.schedule(appointment, at);
                // Zero means the new time needs no appointment, so the callback runs now.
                if (at == 0)
                    doNotify = true;
                else {
                    callbackAt = at;
                    callbackBy = by;
                }
            } else if (!preempted)
                doNotify = true;

            preempted = false;
        }
        // The callback runs outside the lock, so other threads can schedule or account while it
        // runs.
        if (doNotify)
            doCallback();
    }

    private void doCallback() {
        try {
            // Any throwable is logged and does not propagate to the appointment's caller.
            callback.run();
        } catch (Throwable t) {
            Debug.exception(this, "doCallback", t, true);
        }
    }
}
