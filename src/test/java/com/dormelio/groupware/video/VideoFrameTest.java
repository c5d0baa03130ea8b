package com.dormelio.groupware.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The frame encoding: only changed blocks are sent, and a receiver that comes
 * late has the whole picture after the next key frame.
 */
class VideoFrameTest
{
    @Test
    void unchangedBlocksAreLeftOutAndKeyFramesCatchUp()
    {
        VideoFrame sender = new VideoFrame();
        VideoFrame early = new VideoFrame();
        VideoFrame late = new VideoFrame();
        sender.setQuality(3);
        byte[] buf = new byte[VideoFrame.getMaxEncodingLength()];
        int[] frame = new int[320 * 240];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (i * 7919) & 0xffffff;
        }

        sender.putPixels(1, frame);
        int keyLen = sender.getEncoding(buf);
        early.putEncoding(buf, keyLen);

        // The same picture again: nothing but the header.
        sender.putPixels(1, frame);
        int len = sender.getEncoding(buf);
        assertTrue(len < keyLen / 100, "delta of an unchanged frame: " + len);
        early.putEncoding(buf, len);
        late.putEncoding(buf, len);
        assertEquals(3, late.getTrueQuality());

        for (int n = 2; n <= VideoFrame.KEY_FRAME_INTERVAL; n++) {
            sender.putPixels(1, frame);
            len = sender.getEncoding(buf);
            early.putEncoding(buf, len);
            late.putEncoding(buf, len);
        }
        assertEquals(keyLen, len, "key frame");

        int[] sent = new int[320 * 240];
        int[] seenEarly = new int[320 * 240];
        int[] seenLate = new int[320 * 240];
        assertEquals(1, sender.getPixels(sent));
        early.getPixels(seenEarly);
        late.getPixels(seenLate);
        assertArrayEquals(sent, seenEarly);
        assertArrayEquals(sent, seenLate);
    }
}
