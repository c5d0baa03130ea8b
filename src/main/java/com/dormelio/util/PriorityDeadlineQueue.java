package com.dormelio.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 *  This is a priority queue with first-in, first-out ordering for items
 *  having the same priority. Priority 0 is the most urgent level. The
 *  priority is not the primary ordering criterion. Rather, the order is
 *  determined by a deadline that each priority level computes when an item
 *  becomes the head of that level:
 *  <ul>
 *    <li>If a positive deadline increment interval has been established, then
 *        the deadline will be <code>(System.currentTimeMillis() + 
 *        (priority * deadlineIncrement))</code></li>
 *    <li>Otherwise <code>(MAX_DEADLINE + priority)</code> is used in place of
 *        <code>(priority * deadlineIncrement)</code>.</li>
 *  </ul>
 *  <p>
 *  The head with the earliest deadline is taken first. As time passes, the
 *  priority of a queued head is "advanced" by computing an effective priority
 *  like so:<br>
 *  <code>effectivePriority = priority - 
 *  ((System.currentTimeMillis() - timeQueued) / deadlineIncrement)</code>,
 *  which is never less than 0.<p>
 *
 *  The effective priority is only computed on demand, not continuously for
 *  every queued item.<p>
 *
 *  As a result, items of a less urgent priority are not starved by a steady
 *  supply of more urgent items.<p>
 **/

public class 
PriorityDeadlineQueue
{
    /**
     *  Constant for indicating to clients that no deadline has been
     *  computed.
     **/

    public static final long NO_DEADLINE = -1;

    /**
     * Leaves headroom so that MAX_DEADLINE plus any byte priority (at most 127) stays below
     * Long.MAX_VALUE. Empty levels therefore always sort after queued ones, ordered by priority.
     */
    private static final long MAX_DEADLINE = Long.MAX_VALUE - 1024;

    // The "windows" to the QueueHeads by scheduling method. byBase is indexed
    // by priority. byDeadline holds the same heads, sorted by the current
    // deadline of each queue (which changes with time).

    private QueueHead[] byBase;
    /**
     * Kept sorted by ascending deadline, so index 0 is the head to serve next. Non-empty levels
     * form a prefix, because an empty level holds MAX_DEADLINE + priority.
     */
    private QueueHead[] byDeadline;

    private long deadlineIncrement;
    /**
     * Volatile so getChangeClock can be read without taking the lock.
     */
    private volatile int changeClock = 0;

    /**
     * Guards byBase, byDeadline, count and the state of every QueueHead.
     */
    private Object lock = new Object();
    private volatile DiscardHook discardHook = null;

    private int count = 0;

    /**
     *  Construct a new priority queue with a given number of priority levels
     *  and the specified priority increment interval. This is the amount of 
     *  time it takes for an item to advance from one priority to the next
     *  more urgent priority.
     *
     *  @param  max  the maximum supported priority level; levels 0 to
     *               <code>max</code> are available.
     *  @param  inc  the priority level interval in milliseconds. A value of
     *               zero or less specifies that priority aging is not used.
     **/

    public 
    PriorityDeadlineQueue(byte max, long inc)
    {
        // Levels run from 0 to max inclusive, so max 5 gives six levels.
        int numPriorities = (int)max + 1;

        deadlineIncrement = inc;

        byBase = new QueueHead[numPriorities];
        byDeadline = new QueueHead[numPriorities];

        for (int level = 0; level < numPriorities; level++)
        {
            // Both arrays hold the same QueueHead objects. byDeadline is only a reordering of
            // byBase, so a change made through either is seen in both.
            byBase[level] = byDeadline[level] = new QueueHead((byte)level, inc);
        }
    }

    /**
     *  Get the object that is first in line for execution. If the "remove"
     *  attribute is true, then the object is removed from the queue.
     **/

    public Object
    getFirst(boolean remove)
    {
        Object result = null;

        synchronized (lock)
        {
            // When count is positive, byDeadline[0] is non-empty, since empty levels sort last.
            if (count > 0)
            {
                if (remove)
                {
                    result = byDeadline[0].removeFirst();

                    count--;
                    changeClock++;

                    // Taking the head pushed this level's deadline later, or to MAX_DEADLINE when
                    // it emptied. The rest stay sorted, so one bubble-down pass that stops at the
                    // first ordered pair restores the order.
                    for (int i = 0; i < byDeadline.length - 1; i++)
                    {
                        if (byDeadline[i].getDeadline() > 
                            byDeadline[i + 1].getDeadline())
                        {
                            swap(byDeadline, i, i + 1);
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                else
                {
                    result = byDeadline[0].getFirst();
                }
            }
        }

        return (result);
    }

    /**
     *  If the queue is not empty, return the priority of the first item
     *  in the queue. Otherwise, return -1.
     **/

    public byte
    getQueuedPriority()
    {
        byte result = -1;

        synchronized (lock)
        {
            if (count > 0)
            {
                result = byDeadline[0].getPriority();
            }
        }

        return (result);
    }

    /**
     *  If the queue is not empty, return the current effective priority (which
     *  will be at least as urgent as the {@linkplain #getQueuedPriority actual
     *  priority}) of the first item in the queue. Otherwise, return -1.
     **/

    public byte
    getEffectivePriority()
    {
        return getEffectivePriority(System.currentTimeMillis());
    }

    /**
     *  If the queue is not empty, return the effective priority (which will be
     *  at least as urgent as the {@linkplain #getQueuedPriority actual
     *  priority}) of the first item in the queue, relative to the time value
     *  given in <code>tm</code>. Otherwise, return -1.
     **/

    public byte
    getEffectivePriority(long tm)
    {
        byte result = -1;

        synchronized (lock)
        {
            if (count > 0)
            {
                result = byDeadline[0].getEffectivePriority(tm);
            }
        }

        return (result);
    }

    /**
     *  Get the deadline of the first item in the queue. 
     **/

    public long
    getDeadline()
    {
        // An empty queue reports MAX_DEADLINE here, not NO_DEADLINE.
        long result = MAX_DEADLINE;

        synchronized (lock)
        {
            if (count > 0)
            {
                result = byDeadline[0].getDeadline();
            }
        }

        return (result);
    }

    /**
     *  Iterate over all elements in the queue, submitting each to the
     *  evaluator <code>e</code> for processing, and stopping when the
     *  evaluator returns <code>false</code>. The head of each priority level
     *  is evaluated with its effective priority; the other items are
     *  evaluated with their queued priority.
     **/

    public final void
    evaluate(Evaluator e)
    {
        boolean more = true;
        // Time is sampled once so every head's effective priority is computed against the same
        // instant.
        long now = System.currentTimeMillis();
        QueueEntry ent = null;

        synchronized (lock)
        {
            if (count == 0)
            {
                return;
            }

            //
            // Queue heads are visited in deadline order. Before a head whose
            // effective priority is less urgent than the current base
            // priority, the remaining entries of the base priority level are
            // visited in FIFO order.
            //

            int bx = nextBase(-1);
            int dx = 0;
            int i;

            // Update effective priorities

            for (i = 0; i < byDeadline.length; i++)
            {
                if (byDeadline[i].isEmpty())
                {
                    break;
                }

                byDeadline[i].computeEffectivePriority(now);
            }

            while (more)
            {
                // Walking the non-head entries of level bx, which are reported with their queued
                // priority bx. At the end of that list, move on to the next non-empty level.
                if (ent != null)
                {
                    Object volunteer = ent.getData();

                    more = e.eval((byte)bx, volunteer);
                    ent = ent.getNext();

                    if (ent == null)
                    {
                        bx = nextBase(bx);
                    }
                }
                else if (dx >= byDeadline.length || byDeadline[dx].isEmpty())
                {
                    if (bx < byBase.length)
                    {
                        ent = byBase[bx].getSecond();

                        if (ent == null)
                        {
                            bx = nextBase(bx);
                        }
                    }
                    else
                    {
                        more = false;
                    }
                }
                else 
                {
                    byte eff = byDeadline[dx].getEffectivePriority();
                    boolean dq;

                    // A head is visited now if it leads level bx itself, or if its effective
                    // priority is at least as urgent as bx. Otherwise the rest of level bx goes
                    // first.
                    if ((byDeadline[dx] == byBase[bx]) || eff <= bx)
                    {
                        dq = true;
                    }
                    else
                    {
                        dq = false;
                        ent = byBase[bx].getSecond();

                        if (ent == null)
                        {
                            bx = nextBase(bx);
                        }
                    }

                    if (dq)
                    {
                        Object volunteer = byDeadline[dx].getFirst();

                        more = e.eval(eff, volunteer);

                        dx++;
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the next non-empty level after b, or byBase.length when there is none.
     * nextBase(-1) finds the first non-empty level.
     */
    private final int
    nextBase(int b)
    {
        do 
        {
            b++;
        } while (b < byBase.length && byBase[b].isEmpty());

        return (b);
    }

    /**
     *  Put a new item on the queue at the given priority.
     *
     *  @return  <code>true</code> if the queue was empty before the insertion.
     **/

    public boolean
    put(byte pri, Object data)
    {
        // Out-of-range priorities are clamped to 0..max rather than rejected.
        if (pri < 0)
        {
            pri = 0;
        }

        if (pri >= byBase.length)
        {
            pri = (byte)(byBase.length - 1);
        }

        boolean result;

        synchronized (lock)
        {
            result = (count == 0);

            // addLast returns true only when the level was empty. Only then does the level get a
            // new deadline and need to move within byDeadline.
            if (byBase[pri].addLast(data))
            {
                // An empty level sits after every non-empty one and after the empty levels of
                // lower priority, so its index is at least pri and the search can start there.
                for (int i = pri; i < byDeadline.length; i++)
                {
                    if (byDeadline[i].getPriority() == pri)
                    {
                        long current = byDeadline[i].getDeadline();
            
                        // Move the new head toward the front while its deadline is earlier. The
                        // strict comparison keeps it behind heads with an equal deadline.
                        for (int j = i - 1; j >= 0; j--)
                        {
                            if (current < byDeadline[j].getDeadline())
                            {
                                swap(byDeadline, j, j + 1);
                            }
                            else
                            {
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            // Bumped on every insertion, not only when a level's deadline changed.
            changeClock++;
            count++;
        }

        return (result);
    }

    /**
     *  Return <code>true</code> if the specified item is in the queue. The
     *  comparison is performed using object identity (<code>==</code>).
     **/

    public boolean
    contains(Object o)
    {
        boolean result = false;

        synchronized (lock)
        {
            for (int i = 0; !result && i < byBase.length; i++)
            {
                result = byBase[i].isQueued(o);
            }
        }

        return (result);
    }

    /**
     *  Return <code>true</code> if the queue is empty.
     **/

    public boolean
    isEmpty()
    {
        boolean result;

        synchronized (lock)
        {
            result = count == 0;
        }

        return (result);
    }

    /**
     *  If the specified item is queued, remove it from the queue, returning
     *  <code>true</code>. Item equality is established by object identity
     *  (<code>==</code>).
     **/

    public boolean
    remove(Object o)
    {
        boolean result = false;
        int reorderRow = -1;

        synchronized (lock)
        {
            for (int i = 0; !result && i < byDeadline.length; i++)
            {
                // Removing the first item of a level reschedules that level, so its row is
                // remembered for reordering below.
                if (!byDeadline[i].isEmpty() && byDeadline[i].getFirst() == o)
                {
                    reorderRow = i;
                }

                // Levels are searched in deadline order and the loop ends at the first match, so
                // only one occurrence of a duplicated item is removed.
                result = byDeadline[i].findAndRemove(o);
            }

            if (result)
            {
                changeClock++;
                count--;
            }

            if (reorderRow >= 0)
            {
                // The level's deadline can only have moved later (or to MAX_DEADLINE if it
                // emptied), so the level only moves toward the back.
                long current = byDeadline[reorderRow].getDeadline();

                for (int i = reorderRow + 1; i < byDeadline.length; i++)
                {
                    if (byDeadline[i].getDeadline() < current)
                    {
                        swap(byDeadline, i - 1, i);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        return (result);
    }

    /**
     *  Get the deadline interval value. This is the amount of time
     *  it takes for an item to advance from one priority to the next more
     *  urgent priority. This may be zero or negative, in which case priority
     *  aging is not used.
     **/

    public long
    getPriorityIncrementInterval()
    {
        return (deadlineIncrement);
    }

    /**
     *  Set the priority deadline interval value. This is the amount of 
     *  time it takes for an item to advance from one priority to the next 
     *  more urgent priority.
     **/

    public void
    setPriorityIncrementInterval(long inc)
    {
        // Taken under the lock, but byDeadline is not re-sorted. Deadlines already computed
        // stay until each level's head changes.
        synchronized (lock)
        {
            deadlineIncrement = inc;

            for (int i = 0; i < byBase.length; i++)
            {
                byBase[i].setDeadlineIncrement(inc);
            }
        }
    }

    /**
     *  This value changes whenever the set of items in the queue changes,
     *  as the result of a removal or a new element. It can be used as a
     *  simple fail-fast indicator of concurrent modification.
     **/

    public int
    getChangeClock()
    {
        return (changeClock);
    }

    /**
     *  Remove and dispose of all queue elements, passing each to the discard
     *  hook if one is set.
     **/

    public void
    clear()
    {
        // -127 is below every level, since levels start at 0, so every level is cleared.
        clear((byte)-127);
    }

    /**
     *  Remove and dispose of queue elements with a priority greater than the
     *  specified priority, passing each to the discard hook if one is set.
     *  Elements at or below <code>min</code> are kept.
     **/

    public void
    clear(byte min)
    {
        LinkedList discardList = null;

        // Discards are collected only if a hook was set on entry. A hook set after this point sees
        // none of the items from this call.
        if (discardHook != null)
        {
            discardList = new LinkedList();
        }

        synchronized (lock)
        {
            changeClock++;
            // count is rebuilt from the levels that are kept.
            count = 0;

            for (int i = 0; i < byBase.length; i++)
            {
                if (byBase[i].getPriority() > min)
                {
                    byBase[i].clear(discardList);
                }
                else
                {
                    count += byBase[i].count;
                }
            }

            // Cleared levels fell back to MAX_DEADLINE, so byDeadline is rebuilt from scratch.
            sort();
        }

        // Hooks run after the lock is released, so other threads are not held up while they run.
        if (discardList != null)
        {
            Iterator i = discardList.iterator();

            while (i.hasNext())
            {
                fireDiscardHook(i.next());
            }
        }
    }

    /**
     *  Insertion sort of the queue by nearest deadline.
     **/

    private final void
    sort()
    {
        // Starting from priority order and swapping only on a strictly earlier deadline keeps ties
        // ordered by priority.
        for (int i = 0; i < byDeadline.length; i++)
        {
            byDeadline[i] = byBase[i];
        }

        for (int i = 1; i < byDeadline.length; i++)
        {
            long current = byDeadline[i].getDeadline();
            
            for (int j = i - 1; j >= 0; j--)
            {
                if (current < byDeadline[j].getDeadline())
                {
                    swap(byDeadline, j, j + 1);
                }
                else
                {
                    break;
                }
            }
        }
    }

    private final void
    swap(QueueHead[] list, int a, int b)
    {
        QueueHead tmp = list[a];

        list[a] = list[b];
        list[b] = tmp;
    }

    /**
     *  Set the hook which receives all objects discarded by {@link #clear}.
     *  Set this to <code>null</code> to remove this link. Only one hook
     *  may be in effect at a time.
     **/

    public void
    setDiscardHook(DiscardHook hook)
    {
        synchronized (lock)
        {
            discardHook = hook;
        }
    }

    private void
    fireDiscardHook(Object o)
    {
        // Read once, so a concurrent setDiscardHook cannot change the hook between the null check
        // and the call.
        DiscardHook d = discardHook;

        // Any Throwable from the hook is logged and swallowed so the remaining discarded items are
        // still delivered.
        try
        {
            if (d != null)
            {
                d.itemDiscarded(o);
            }
        }
        catch (Throwable t)
        {
            Debug.exception(this, "fireDiscardHook", t, true);
        }
    }

    public String
    toString()
    {
        StringBuffer buf = new StringBuffer(super.toString());

        buf.append(" [\n");

        for (int i = 0; i < byBase.length; i++)
        {
            buf.append("    ");
            buf.append(byBase[i].toString());
        }

        return (buf.toString());
    }

    private void
    test()
    {
        populate();
        iterate();
        extract();
    }

    private void
    populate()
    {
        put((byte)3, "Pri 3 - 1");
        dump();
        put((byte)3, "Pri 3 - 2");
        dump();
        put((byte)3, "Pri 3 - 3");
        dump();

        // With the 1000 ms interval used by main, this lets the priority-3 head age about one
        // level before the other items arrive.
        try { Thread.sleep(1200); } catch (InterruptedException ix) {}

        put((byte)2, "Pri 2 - 1");
        dump();
        put((byte)2, "Pri 2 - 2");
        dump();
        put((byte)1, "Pri 1 - 1");
        dump();
    }

    private void
    iterate()
    {
        Evaluator eval = new Evaluator()
        {
            public boolean
            eval(byte pri, Object o)
            {
                System.out.println(pri + ": " + o);
                return (true);
            }
        };

        evaluate(eval);
    }

    private void
    extract()
    {
        while (!isEmpty())
        {
            Object o = getFirst(true);
            System.out.println(o);
        }
    }

    private void
    dump()
    {
        System.out.println(count + " elements");
        System.out.println("  Queues:");

        for (int i = 0; i < byDeadline.length; i++)
        {
            System.out.println("    Pri " + byDeadline[i].getPriority()
                + ", deadline " + byDeadline[i].getDeadline()
                + ", " + byDeadline[i].count + " items");
        }
    }

    public static void
    main(String[] args)
    {
        (new PriorityDeadlineQueue((byte)5, 1000)).test();
        System.exit(0);
    }



    /**
     * eval returns false to stop evaluate early.
     */
    public interface
    Evaluator
    {
        public boolean 
        eval(byte priority, Object data);
    }


    /**
     *  Priority queue entries
     **/

    private static class
    QueueEntry extends PooledObject
    {
        /**
         * Pooled list node; the pool's poNext field serves as the link to the next entry.
         */
        private Object data;

        public
        QueueEntry()
        {
            poInit();
        }

        public void 
        poCleanup()
        {
            // Drops the item reference so a pooled entry does not keep the item reachable.
            data = null;
        }

        public void
        init(Object obj)
        {
            poNext = null;
            data = obj;
        }
        
        public Object
        getData()
        {
            return (data);
        }

        public QueueEntry
        getNext()
        {
            return ((QueueEntry)poNext);
        }
        
        public void
        setNext(QueueEntry qe)
        {
            poNext = qe;
        }
    }

    /**
     *  The head of the queue for one priority level.
     **/

    private static class
    QueueHead
    {
        private static ObjectPool pool = ObjectPool.getInstance(QueueEntry.class);
        private QueueEntry head = null;
        private QueueEntry tail = null;

        /**
         * Offset added to the time an item became head to give the level's deadline. With inc 1000
         * and priority 3, base is 3000, so a head arriving at t has deadline t + 3000.
         */
        private long base = 0;
        private long max;
        private long deadline;
        private long increment;
        /**
         * The time the current head became head, not when it was added; 0 when the level is empty.
         */
        private long tQueued = 0;

        private int count = 0;
        private byte priority;
        private byte effective;

        public
        QueueHead(byte pri, long inc)
        {
            max = MAX_DEADLINE + pri;
            deadline = max;
            priority = pri;
            increment = inc;

            // Without aging, base is MAX_DEADLINE + priority, as the class description states.
            if (inc <= 0)
            {
                base = max;
            }
            else
            {
                base = inc * pri;
            }
        }

        public boolean
        addLast(Object obj)
        {
            boolean result = (head == null);
            QueueEntry ent = alloc(obj);

            ent.init(obj);
            addEntry(ent);

            return (result);
        }

        private void
        addEntry(QueueEntry ent)
        {
            // The deadline and the aging clock start only when an item becomes head; later
            // arrivals leave them alone.
            if (head == null)
            {
                head = ent;
                tQueued = System.currentTimeMillis();
                deadline = headDeadline();
            }
            else
            {
                tail.setNext(ent);
            }
            
            tail = ent;
            ent.setNext(null);
            count++;
        }

        public Object
        getFirst()
        {
            if (head == null)
            {
                throw new NoSuchElementException();
            }

            return (head.getData());
        }

        public Object
        removeFirst()
        {
            QueueEntry first = removeEntry();
            Object data = first.getData();

            first.init(null);
            first.dispose();

            return (data);
        }

        public QueueEntry
        getSecond()
        {
            if (head == null)
            {
                return (null);
            }
            else 
            {
                return (head.getNext());
            }
        }

        private QueueEntry
        removeEntry()
        {
            QueueEntry first = head;
            
            if (first == null)
            {
                throw new NoSuchElementException();
            }

            head = first.getNext();

            first.setNext(null);
            
            if (head == null)
            {
                tail = null;
                tQueued = 0;
                deadline = max;
            }
            else
            {
                // The next item's clock starts now, so its aging counts from reaching the head,
                // not from being added.
                tQueued = System.currentTimeMillis();
                deadline = headDeadline();
            }

            count--;

            return (first);
        }

        public boolean
        findAndRemove(Object obj)
        {
            QueueEntry cur = head;
            QueueEntry prev = null;

            while (cur != null)
            {
                QueueEntry next = cur.getNext();

                if (cur.data == obj)
                {
                    // Only removing the head reschedules the level; removing a later entry leaves
                    // the deadline unchanged.
                    if (prev != null)
                    {
                        prev.setNext(next);
                    }
                    else
                    {
                        head = next;

                        if (head != null)
                        {
                            tQueued = System.currentTimeMillis();
                            deadline = headDeadline();
                        }
                        else
                        {
                            tQueued = 0;
                            deadline = max;
                        }
                    }
                    
                    if (tail == cur)
                    {
                        tail = prev;
                    }

                    cur.dispose();
                    count--;

                    return (true);
                }

                prev = cur;
                cur = next;
            }

            return (false);
        }

        public boolean
        isQueued(Object obj)
        {
            QueueEntry cur = head;

            while (cur != null)
            {
                if (cur.data == obj)
                {
                    return (true);
                }

                cur = cur.getNext();
            }

            return (false);
        }

        public boolean
        isEmpty()
        {
            return (head == null);
        }

        public void
        clear(Collection list)
        {
            // With a null list the items are dropped without being collected.
            while (head != null)
            {
                QueueEntry ent = removeEntry();

                if (list != null)
                {
                    list.add(ent.getData());
                }

                ent.dispose();
            }
        }

        public long
        getDeadline()
        {
            return (deadline);
        }

        public byte
        getPriority()
        {
            return (priority);
        }

        public byte
        getEffectivePriority(long now)
        {
            computeEffectivePriority(now);

            return (effective);
        }

        public byte
        getEffectivePriority()
        {
            // Returns the value from the last computeEffectivePriority call, which may be stale.
            return (effective);
        }

        public void
        computeEffectivePriority(long now)
        {
            // Without a positive increment there is no priority aging.

            if (increment <= 0)
            {
                effective = priority;
                return;
            }

            // Example: priority 3, increment 1000, and 2500 ms at the head give 3 - 2 = 1. Results
            // below 0 are held at 0.
            long delta = now - tQueued;
            
            long eff = priority - (delta / increment);

            if (eff < 0)
            {
                eff = 0;
            }

            effective = (byte)eff;
        }

        private long
        headDeadline()
        {
            // Without aging, a queued head sorts by priority alone, still ahead of every empty
            // level (which holds MAX_DEADLINE + priority); tQueued + base would overflow.
            return (increment <= 0) ? (MAX_DEADLINE - 256 + priority) : (tQueued + base);
        }

        public void
        setDeadlineIncrement(long inc)
        {
            increment = inc;
            base = (inc <= 0) ? max : priority * inc;
        }

        private QueueEntry
        alloc(Object obj)
        {
            // Entries come from the pool and go back to it through dispose.
            QueueEntry ent = (QueueEntry)pool.alloc();

            ent.data = obj;

            return (ent);
        }

        public String
        toString()
        {
            boolean first = true;
            StringBuffer result = new StringBuffer(256);

            result.append(super.toString() + "pri=" + priority + 
                ", deadline=" + deadline + ", count=" + count + " {");

            for (QueueEntry cur = head; cur != null; cur = cur.getNext())
            {
                if (!first)
                {
                    result.append(",");
                }

                first = false;
                result.append(cur.data);
            }

            result.append("}");

            return (result.toString());
        }
    }

    public interface
    DiscardHook
    {
        public void
        itemDiscarded(Object item);
    }
}
