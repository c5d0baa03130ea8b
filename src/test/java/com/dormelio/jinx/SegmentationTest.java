package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dormelio.net.Endpoint;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Messages cross a real connection between two network transceivers; long ones
 * are cut into 500-byte segments by the sending connector and put back together
 * by the receiving one.
 */
@Timeout(30)
class SegmentationTest
{
    private static byte[] pattern(int n, int seed)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 31 + seed);
        return b;
    }

    @Test
    void messagesOfEverySizeArriveWhole() throws Exception
    {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (ServerSocket ss = new ServerSocket(0, 1, lo))
        {
            Socket sa = new Socket(lo, ss.getLocalPort());
            Socket sb = ss.accept();

            NetworkTransceiver ta = new NetworkTransceiver(null);
            NetworkTransceiver tb = new NetworkTransceiver(null);
            ta.connect(new Endpoint(sa), (short) 1, "a", 10000000, 10000000);
            tb.connect(new Endpoint(sb), (short) 2, "b", 10000000, 10000000);
            NetworkConnector ca = new NetworkConnector();
            ca.setTransceiver(ta);
            NetworkConnector cb = new NetworkConnector();
            cb.setTransceiver(tb);

            final BlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();
            cb.addMessageListener((byte) 5, new MessageListener()
            {
                public void onMessage(MessageEvent e)
                {
                    got.add(new Object[] { e.getContent().getPayload(), Short.valueOf(e.getSourceAddress()),
                        Byte.valueOf(e.getCommand()), Byte.valueOf(e.getPriority()) });
                }

                public void onTransmitStatus(TransmitStatusEvent e)
                {
                }
            });
            ta.enable();
            tb.enable();

            try
            {
                // Sizes around the 500-byte threshold and the 400-byte blocks, then a short one
                // after the long ones (it must start a new message).
                int[] sizes = { 1200, 0, 499, 500, 1001, 5000, 3 };
                for (int k = 0; k < sizes.length; k++)
                {
                    ca.onMessage(MessageEvent.getInstance(this, (short) 1, (short) 2, (short) 0, (byte) 2,
                        (byte) 5, (byte) (10 + k), pattern(sizes[k], k)));
                }
                for (int k = 0; k < sizes.length; k++)
                {
                    Object[] m = got.poll(10, TimeUnit.SECONDS);
                    assertNotNull(m, "message " + k);
                    assertArrayEquals(pattern(sizes[k], k), (byte[]) m[0], "payload of message " + k);
                    assertEquals(Short.valueOf((short) 1), m[1]);
                    assertEquals(Byte.valueOf((byte) (10 + k)), m[2]);
                    assertEquals(Byte.valueOf((byte) 2), m[3]);
                }
            }
            finally
            {
                ta.disconnect((byte) 1);
                tb.disconnect((byte) 1);
            }
        }
    }

    /** The clock the jinx.noAtomicLong flag picks books a send of several seconds in full. */
    @Test
    void thirtyTwoBitClockBooksLongSendsInFull()
    {
        DebugFlags.NO_ATOMIC_LONG.setEnabled(true);
        XmitClock clock = XmitClock.getInstance(8000, false);
        DebugFlags.NO_ATOMIC_LONG.setEnabled(false);

        // 3000 bytes at 1000 bytes a second, booked from 0.5 s on, end at 3.5 s.
        assertEquals(3500, clock.schedule(500, 3000));
        assertEquals(3500, clock.getAvailability());
    }
}
