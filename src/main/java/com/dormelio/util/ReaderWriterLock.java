package com.dormelio.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A lock class that has a single writer lock.
 */
public class ReaderWriterLock
{
    /** The object pool for lockers. */
    private static final ObjectPool pool =
        ObjectPool.getInstance(LockerID.class);

    /**
     * Time to wait (in millis) for lock acquisition before checking again
     * for locks held by dead threads.
     */
    private int waitQuantum = 500;

    /** The writer lock. */
    private LockerID writer = null;

    /** Locks for readers. */
    private HashMap readers = null;

    /** Number of writers waiting for a lock. */
    private int pendingWriters = 0;

    public ReaderWriterLock()
    {
        readers = new HashMap();
    }

    /**
     * The map is sized at maxReaders * 2 - 1, but never below 11. For example, 20 readers gives 39
     * and 4 readers gives 11. A zero or negative maxReaders also gives 11.
     */
    public ReaderWriterLock(int maxReaders)
    {
        // size the map at about twice the max number of readers, at least 11
        int capacity = maxReaders * 2 - 1;

        if (capacity < 11)
            capacity = 11;

        readers = new HashMap(capacity);
    }

    /**
     * Return the locker to an initialized state.
     */
    public void clear()
    {
        Debug.lockEnter(this, "clear", "use lock.toString()", this);

        synchronized (this) {
            // The iterator's remove is used so the map can change while it is being walked. Each
            // entry leaves the map before it is disposed. Waiting threads are not notified; they
            // retry when their timed wait ends.
            Iterator it = readers.values().iterator();

            while (it.hasNext()) {
                Object cur = it.next();

                if (cur instanceof LockerID) {
                    it.remove();
                    ((LockerID)cur).dispose();
                }
            }

            if (writer != null) {
                writer.dispose();
                writer = null;
            }
        }

        Debug.lockLeave(this, "clear", "use lock.toString()", this);
    }

    /**
     * Acquire the reader lock: only one thread may have the writer lock, but
     * multiple readers can have a locker at a time.
     */
    public void lockRead()
    {
        Thread key = Thread.currentThread();

        Debug.lockEnter(this, "lockRead", "use lock.toString()", this);

        synchronized (this) {
            while (true) {
                // New readers get in only when no writer holds or waits, so a steady run of
                // readers cannot keep a waiting writer out. The thread holding the write lock may
                // still take read locks.
                if ((writer == null && (pendingWriters == 0 || readers.get(key) != null))
                        || (writer != null && writer.getOwner() == key)) {
                    LockerID cur = (LockerID)readers.get(key);

                    // Each thread has one entry whose count tracks nesting, so unlockRead must be
                    // called once for each lockRead.
                    if (cur == null) {
                        // create new thread id entry

                        cur = (LockerID)pool.alloc();
                        cur.setOwner(key);
                        readers.put(key, cur);
                    }

                    cur.increment();

                    break;
                }

                // If a dead thread's lock was just cleared, the loop retries at once. Otherwise it
                // waits. The wait is timed because a dead owner never calls notifyAll.
                if (!checkDeadThreads()) {
                    try {
                        // An interrupt is swallowed and the loop goes on, so this returns only
                        // once the lock is held.
                        wait(waitQuantum);
                    }
                    catch (InterruptedException iex) {
                        // interrupts are often discarded
                    }
                }
            }
        }

        Debug.lockLeave(this, "lockRead", "use lock.toString()", this);
    }

    /** Release the reader lock. */
    public void unlockRead()
    {
        Thread key = Thread.currentThread();

        Debug.lockEnter(this, "lockRead", "use lock.toString()", this);

        synchronized (this) {
            LockerID cur = (LockerID)readers.get(key);

            if (cur == null)
                throw new RuntimeException("Current thread " + key
                    + " does not hold a read lock: " + this);

            cur.decrement();

            // The entry goes back to the pool only when its nesting reaches zero. Waiters are
            // woken only when the last reader leaves, because writers need an empty reader map or
            // one holding only themselves.
            if (cur.getCount() == 0) {
                readers.remove(key);
                cur.dispose();

                if (readers.size() == 0)
                    notifyAll();
            }
        }

        Debug.lockLeave(this, "lockRead", "use lock.toString()", this);
    }

    /**
     * Acquire the writer lock: either no other reader locks have been
     * established, or the current thread is the only reader.
     */
    public void lockWrite()
    {
        Thread key = Thread.currentThread();

        Debug.lockEnter(this, "lockWrite", "use lock.toString()", this);

        synchronized (this) {
            try {
                // This is raised before the wait loop so new readers stay out while this writer
                // waits. The finally block lowers it again even if the loop ends with an
                // exception.
                pendingWriters++;

                while (true) {
                    // The sole reader may take the write lock, which upgrades its lock. A writer
                    // that already holds the lock just raises its count.
                    if ((readers.size() == 0)
                            || (readers.size() == 1 && readers.get(key) != null)) {
                        if (writer == null) {
                            writer = (LockerID)pool.alloc();
                            writer.setOwner(key);
                            writer.increment();
                            break;
                        } else if (writer.getOwner() == key) {
                            writer.increment();
                            break;
                        }
                    }

                    if (!checkDeadThreads()) {
                        try {
                            wait(waitQuantum);
                        }
                        catch (InterruptedException iex) {
                            // interrupts are often discarded
                        }
                    }
                }
            }
            finally {
                if (pendingWriters > 0)
                    pendingWriters--;
            }
        }

        Debug.lockLeave(this, "lockWrite", "use lock.toString()", this);
    }

    /**
     * Release the writer lock.
     *
     * @throws NotLockedException if the current thread does not hold the write
     * lock.
     */
    public void unlockWrite()
    {
        Thread key = Thread.currentThread();

        Debug.lockEnter(this, "unlockWrite", "use lock.toString()", this);

        try {
            synchronized (this) {
                // The write lock can be released only by its owner, and only when the lock is
                // actually held.
                if (writer == null || writer.getOwner() != key)
                    throw new NotLockedException("Current thread " + key
                        + " does not hold the write lock: " + this);

                writer.decrement();

                // Waiters are woken only when the outermost unlockWrite runs. Both readers and
                // writers can then retry.
                if (writer.getCount() == 0) {
                    writer.dispose();
                    writer = null;
                    notifyAll();
                }
            }
        }
        finally {
            Debug.lockLeave(this, "unlockWrite", "use lock.toString()", this);
        }
    }

    /** Get a human-readable representation of this lock. */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(getClass().getName() + " ");
        buf.append("nReaders=" + readers.size());
        buf.append(",writer=" + writer);
        buf.append(",readers=" + readers);

        return buf.toString();
    }

    /**
     * Look through lock issuers and get rid of locks held by dead threads.
     *
     * @return <code>true</code> if at least one lock was cleared.
     */
    private boolean checkDeadThreads()
    {
        // Both callers hold this object's monitor, so the fields are read consistently. A thread
        // counts as dead once isAlive is false.
        boolean result = false;

        if (writer != null && !writer.getOwner().isAlive()) {
            writer.dispose();
            writer = null;
            result = true;
        }

        if (readers != null) {
            Iterator it = readers.keySet().iterator();

            while (it.hasNext()) {
                Thread t = (Thread)it.next();

                if (!t.isAlive()) {
                    LockerID lid = (LockerID)readers.get(t);

                    it.remove();
                    lid.dispose();
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Class to associate a thread that holds a lock with a reentry count.
     */
    private static class LockerID extends PooledObject
    {
        /** The thread that holds a lock. */
        private Thread owner = null;

        /** The nesting count for the lock. */
        private int count = 0;

        /** Create a naked locker id (used by pool). */
        public LockerID()
        {
        }

        /**
         * Resets owner and count when the pool hands this object out again.
         */
        public void poInit()
        {
            owner = null;
            count = 0;
            super.poInit();
        }

        public void poCleanup()
        {
            owner = null;
        }

        /**
         * Clears the fields before passing the object to PooledObject.dispose.
         */
        public void dispose()
        {
            owner = null;
            count = 0;
            super.dispose();
        }

        Thread getOwner()
        {
            return owner;
        }

        void setOwner(Thread t)
        {
            owner = t;
        }

        int getCount()
        {
            return count;
        }

        void increment()
        {
            count++;
        }

        void decrement()
        {
            // The count stops at zero and never goes negative.
            if (count > 0)
                count--;
        }

        public String toString()
        {
            return "[owner=" + owner + ",count=" + count + "]";
        }
    }

    /**
     * Class to describe illegal (unowned) unlock attempts.
     */
    public static class NotLockedException
        extends RuntimeException
    {
        public NotLockedException()
        {
        }

        public NotLockedException(String msg)
        {
            super(msg);
        }
    }
}
