package com.dormelio.groupware.video.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.groupware.video.module.linux.LinuxVideo;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Frames of the (stand-in) camera go through LinuxVideo, the filmer's bean,
 * the video channel and the viewer's bean into the viewer's main view.
 */
@Timeout(value = 30, unit = TimeUnit.SECONDS)
class VideoFramePathTest
{
    private static final short FILMER = 7;
    private static final short VIEWER = 9;

    @Test
    void theViewerSeesTheFilmersMovingPicture() throws Exception
    {
        VideoSession filmer = new VideoSession(FILMER, new short[] { VIEWER }).connect();
        VideoSession viewer = new VideoSession(VIEWER, new short[] { FILMER }).connect();
        assertTrue(filmer.bean.videoSupport.enumerate().length > 0, "the camera is found");

        VideoSession.onEventThread(() -> filmer.bean.transmitBtn.doClick());
        filmer.grant(FILMER, 0);
        viewer.grant(FILMER, 0);
        VideoSession.await(() -> filmer.bean.state == 6, 5000);

        VideoDisplayPanel view = viewer.bean.mainView.viewPane;
        Dimension size = view.getPreferredSize();
        VideoSession.onEventThread(() -> view.setSize(size));

        // Relay the filmer's video data to the viewer, as the service does for filmer index 0.
        int relayed = relay(filmer, viewer, 0, 1);
        VideoSession.flushEvents();
        BufferedImage first = VideoSession.render(view);
        assertTrue(VideoSession.litPixels(first) > first.getWidth() * first.getHeight() / 2,
                "the picture is shown");

        relay(filmer, viewer, relayed, 3);
        VideoSession.flushEvents();
        BufferedImage later = VideoSession.render(view);
        assertNotEquals(Arrays.toString(pixels(first)), Arrays.toString(pixels(later)),
                "the picture moves");

        // Each message that asked for it is acknowledged by the viewer.
        assertTrue(viewer.bean.commands().contains(Byte.valueOf((byte) 0x12)));
        filmer.revoke(FILMER);
        VideoSession.await(() -> !filmer.bean.cameraIsOpen, 5000);
    }

    @Test
    void readingAClosedCameraEndsTheReader()
    {
        LinuxVideo video = new LinuxVideo();
        String[] cameras = video.enumerate();
        video.connect(cameras[0]);
        video.open(160, 120, 30);
        int[] a = new int[160 * 120];
        int[] b = new int[160 * 120];
        video.read(a);
        video.read(b);
        assertTrue(!Arrays.equals(a, b), "moving frames");
        video.close();
        // The bean's frame reader stops on IllegalStateException.
        try {
            video.read(a);
            throw new AssertionError("read after close");
        }
        catch (IllegalStateException expected) {
            assertEquals(IllegalStateException.class, expected.getClass());
        }
        finally {
            video.disconnect();
        }
    }

    /**
     * Passes the filmer's data messages, from the <code>from</code>th on, to
     * the viewer until <code>frames</code> frames ended.
     *
     * @return the index of the next message
     */
    private static int relay(VideoSession filmer, VideoSession viewer, int from, int frames) throws Exception
    {
        int i = from;
        int ended = 0;
        long end = System.currentTimeMillis() + 10000;

        while (ended < frames) {
            Object[] msg = null;
            synchronized (filmer.bean.sent) {
                if (i < filmer.bean.sent.size()) {
                    msg = (Object[]) filmer.bean.sent.get(i++);
                }
            }
            if (msg == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no video data");
                }
                Thread.sleep(10);
                continue;
            }
            int cmd = ((Byte) msg[0]).byteValue() & 0xff;
            if (cmd < 0x40) {
                continue;
            }
            viewer.receive(cmd, (byte[]) msg[1]);
            if ((cmd & 0x01) != 0) {
                ended++;
                // The filmer waits for an acknowledgement after each burst.
                filmer.receive(0x12, new byte[0]);
            }
        }
        return i;
    }

    private static int[] pixels(BufferedImage img)
    {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }
}
