package com.dormelio.groupware.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.jinx.ChannelDataEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Received audio goes through the receive queue, in order per source, to its one listener, and
 * the queue reports the longest backlog of any source.
 */
class ReceiveQueueTest
{
    private static ChannelDataEvent audio(short from, int seq)
    {
        ChannelDataEvent data = ChannelDataEvent.getInstance("test", (short) 0,
                AudioProtocol.ECELP_DATA, new byte[] { (byte) seq });
        ChannelDataEvent evt = ChannelDataEvent.getInstance("test", (short) 0, from, data);
        data.dispose();
        return evt;
    }

    @Test
    @Timeout(value = 30, unit = TimeUnit.SECONDS)
    void deliversEachSourceInOrderToItsListener() throws Exception
    {
        ReceiveQueue queue = new ReceiveQueue();
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(6);
        final List got = Collections.synchronizedList(new ArrayList());

        queue.addReceiveListener(new ReceiveListener() {
            public void onReceive(ChannelDataEvent evt) {
                entered.countDown();
                try {
                    // The first packet is held here, so the others wait in the queue.
                    gate.await();
                } catch (InterruptedException ex) {
                    return;
                }
                got.add(evt.getSourceAddress() + ":" + evt.getContents()[0]);
                done.countDown();
            }
        });

        int[][] sent = { { 2, 0 }, { 3, 0 }, { 2, 1 }, { 3, 1 }, { 2, 2 }, { 2, 3 } };
        for (int i = 0; i < sent.length; i++) {
            ChannelDataEvent evt = audio((short) sent[i][0], sent[i][1]);
            queue.queueEvent(evt);
            evt.dispose();
        }

        assertTrue(entered.await(10, TimeUnit.SECONDS));
        // Source 2 still has three packets waiting, source 3 two.
        assertEquals(3, queue.getLongestStreamCount());

        gate.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("2:0", "3:0", "2:1", "3:1", "2:2", "2:3"), got);
        assertEquals(0, queue.getLongestStreamCount());
        queue.abort(false);
    }
}
