package com.dormelio.groupware.video.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The floor rules of the video state machine: how many may film at once, and
 * what a grant or revoke of the floor does to this client.
 */
@Timeout(value = 20, unit = TimeUnit.SECONDS)
class VideoBeanFloorTest
{
    private static final short ME = 7;
    private static final short OTHER = 5;

    /** ST_CONNECTED, ST_AWAITING_FLOOR, ST_FILMING and ST_WATCHING. */
    private static final int CONNECTED = 3;
    private static final int AWAITING_FLOOR = 2;
    private static final int FILMING = 6;
    private static final int WATCHING = 15;

    @Test
    void anotherFilmerFillsTheFloorOfOne() throws Exception
    {
        VideoSession s = new VideoSession(ME, new short[] { OTHER }).connect();
        VideoSession.flushEvents();
        assertEquals(CONNECTED, s.bean.state);
        assertTrue(s.bean.transmitBtn.isEnabled(), "transmit while nobody films");

        s.grant(OTHER, 0);
        VideoSession.flushEvents();
        assertEquals(WATCHING, s.bean.state);
        assertFalse(s.bean.transmitBtn.isEnabled(), "one filmer at a time");

        s.revoke(OTHER);
        VideoSession.flushEvents();
        assertEquals(CONNECTED, s.bean.state);
        assertTrue(s.bean.transmitBtn.isEnabled());
    }

    @Test
    void aLargerFloorLeavesTransmitOpen() throws Exception
    {
        VideoSession s = new VideoSession(ME, new short[] { OTHER }).connect();
        s.client.getClientList().setProperty("videoMaxTalkers", Integer.valueOf(2));
        s.bean.propertyChange(new PropertyChangeEvent(s.client.getClientList(), "videoMaxTalkers",
                Integer.valueOf(1), Integer.valueOf(2)));

        s.grant(OTHER, 0);
        VideoSession.flushEvents();
        assertEquals(WATCHING, s.bean.state);
        assertTrue(s.bean.transmitBtn.isEnabled());
    }

    @Test
    void transmitAsksForTheFloorAndARevokeStopsFilming() throws Exception
    {
        VideoSession s = new VideoSession(ME, new short[] { OTHER }).connect();
        VideoSession.flushEvents();

        VideoSession.onEventThread(() -> s.bean.transmitBtn.doClick());
        assertEquals(AWAITING_FLOOR, s.bean.state);
        assertTrue(s.bean.commands().contains(Byte.valueOf((byte) 1)), "FLOOR_REQUEST sent");

        s.grant(ME, 0);
        VideoSession.await(() -> s.bean.state == FILMING, 5000);
        assertTrue(s.bean.cameraIsOpen);

        s.revoke(ME);
        VideoSession.await(() -> s.bean.state == CONNECTED, 5000);
        assertFalse(s.bean.cameraIsOpen, "camera released");
        assertTrue(s.bean.commands().contains(Byte.valueOf((byte) 1)));
    }
}
