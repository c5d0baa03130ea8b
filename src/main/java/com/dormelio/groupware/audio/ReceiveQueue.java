package com.dormelio.groupware.audio;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.TreeMap;

/**
 * This class is used to queue audio received from other clients so that it may be delivered, in
 * sequence, to a single listener.
 */
public class ReceiveQueue {
    /**
     * Default constructor intializes audio event queue.
     */
    public ReceiveQueue() {
        // Each dequeued event is handed to doProcess. The second argument of process is ignored.
        queue = new MTPriorityQueue("Audio receive queue", new QueuedProcessorAdapter() {
            @Override
            public void process(Object event, Object ignored) {
                doProcess(event);
            }
        });

        // Playback timing depends on delivery, so the worker runs at the highest thread priority.
        queue.setThreadPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Method to stop reception/queueing, optionally draining the queued events.
     * 
     * @param drain should drain all events on the queue if present.
     */
    public void abort(boolean drain) {
        queue.stop(drain);
    }

    public void addReceiveListener(ReceiveListener l) throws TooManyListenersException {
        // Only one listener is allowed. A second add throws, even for the same listener.
        if (listener != null)
            throw new TooManyListenersException("Too many receive queue listeners.");

        listener = l;
    }

    /**
     * Process each element in the queue that is ready.
     * 
     * @param event object in the queue.
     */
    final void doProcess(Object event) {
        try {
            ChannelDataEvent evt = (ChannelDataEvent) event;
            // The count drops before delivery, so getLongestStreamCount covers only packets still
            // waiting.
            if (evt.getCommand() == AudioProtocol.ECELP_DATA) {
                Debug.lockEnter(this, "doProcess", "streamCntMap", streamCntMap);
                synchronized (streamCntMap) {
                    Integer key = new Integer(evt.getSourceAddress());
                    Integer value = (Integer) streamCntMap.get(key);
                    // A missing count means the event was queued without passing through
                    // queueEvent's counting.
                    if (value == null) {
                        Debug.error(this, "doProcess", "Unknown stream");
                    } else {
                        int count = value.intValue();
                        // The entry is removed at zero, so the map holds only sources with packets
                        // pending.
                        if (count > 1)
                            streamCntMap.put(key, new Integer(count - 1));
                        else
                            streamCntMap.remove(key);
                    }
                }
                Debug.lockLeave(this, "doProcess", "streamCntMap", streamCntMap);
            }

            // With no listener the event is dropped, but it is still disposed below.
            if (listener == null) {
                Debug.error(this, "doProcess", "No listener.");
            } else {
                // The inner catch keeps a failing listener from skipping dispose.
                try {
                    listener.onReceive(evt);
                } catch (Throwable ex) {
                    Debug.exception(this, "doProcess", ex, true);
                }
            }
            // Release the queued copy of the event.
            evt.dispose();
        } catch (Throwable ex) {
            Debug.exception(this, "doProcess", ex, true);
        }
    }

    /**
     * Returns the largest number of queued ECELP packets from any single source.
     * 
     * @return the longest stream count.
     */
    public int getLongestStreamCount() {
        int longestStreamCnt = 0;
        // With an empty map the result is 0.
        Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
        synchronized (streamCntMap) {
            for (Iterator iter = streamCntMap.values().iterator(); iter.hasNext(); ) {
                Integer value = (Integer) iter.next();
                int count = value.intValue();
                if (longestStreamCnt < count)
                    longestStreamCnt = count;
            }
        }
        Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);
        return longestStreamCnt;
    }

    /**
     * Method by which others can "receive" audio into the associated queue.
     * 
     * @param evt event with audio
     */
    public void queueEvent(ChannelDataEvent evt) {
        // Counting happens before the event is queued. This way the worker's decrement always
        // finds the key.
        if (evt.getCommand() == AudioProtocol.ECELP_DATA) {
            Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
            synchronized (streamCntMap) {
                Integer key = new Integer(evt.getSourceAddress());
                Integer value = (Integer) streamCntMap.get(key);
                if (value == null) {
                    streamCntMap.put(key, new Integer(1));
                } else {
                    int count = value.intValue();
                    streamCntMap.put(key, new Integer(count+1));
                }
            }
            Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);
        }
        // Queue a copy of the event; the copy is disposed after processing.
        queue.process(evt.clone());
    }

    public void removeReceiveListener(ReceiveListener l) {
        // Only the registered listener can remove itself. Any other argument is ignored.
        if (listener == l)
            listener = null;
    }

    /** Listener that receives each queued audio event in turn. */
    private ReceiveListener listener = null;

    /**
     * Queue holding audio events until they are delivered to the listener.
     */
    private MTPriorityQueue queue = null;

    /** Number of queued ECELP packets per source address. */
    private TreeMap streamCntMap = new TreeMap(new Comparator() {
        public int compare(Object o1, Object o2) {
            // Key type is Integer
            int iv1 = ((Integer) o1).intValue();
            int iv2 = ((Integer) o2).intValue();
            return iv1 - iv2;
        }
    });
}
