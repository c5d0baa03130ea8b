/*
 * STAND-IN for a Linux video capture device (a V4L2 camera such as /dev/video0), which these
 * machines lack. The Linux video back-end (com.dormelio.groupware.video.module.linux.LinuxVideo)
 * finds, opens and reads it as it would a camera. It makes moving frames: a colour gradient that
 * drifts, a white square that bounces across it and a strip of the frame number in binary along
 * the top, delivered no faster than the frame rate it was started at.
 *
 * Devices: the system property stubs.camera.devices, a comma-separated list of device names
 * (default "/dev/video0"; empty: no camera).
 */
package stubs.camera;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StandInCamera
{
    private final String device;
    private int width = 0;
    private int height = 0;
    private int fps = 0;
    private long startTime = 0;
    private int frameNumber = 0;
    private boolean closed = false;

    private StandInCamera(String device)
    {
        this.device = device;
    }

    /**
     * The device names of the cameras present.
     */
    public static String[] list()
    {
        String prop = System.getProperty("stubs.camera.devices", "/dev/video0");
        ArrayList names = new ArrayList();

        for (StringTokenizer st = new StringTokenizer(prop, ","); st.hasMoreTokens();) {
            String name = st.nextToken().trim();

            if (name.length() > 0) {
                names.add(name);
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * The card name a camera reports, or null for no such camera.
     */
    public static String getCardName(String device)
    {
        String[] names = list();

        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(device)) {
                return "Stand-in Camera " + (i + 1);
            }
        }
        return null;
    }

    /**
     * Opens a camera.
     *
     * @throws IllegalArgumentException if there is no such camera
     */
    public static StandInCamera open(String device)
    {
        if (getCardName(device) == null) {
            throw new IllegalArgumentException("No such device: " + device);
        }
        return new StandInCamera(device);
    }

    public String getDevice()
    {
        return device;
    }

    /**
     * Starts capturing frames of the given size at up to the given rate.
     */
    public synchronized void start(int width, int height, int fps)
    {
        if (closed) {
            throw new IllegalStateException(device + " is closed");
        }
        if (width < 1 || height < 1 || fps < 1) {
            throw new IllegalArgumentException("Unsupported format " + width + "x" + height + "@" + fps);
        }
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.startTime = System.currentTimeMillis();
        this.frameNumber = 0;
    }

    /**
     * Stops capturing.
     */
    public synchronized void stop()
    {
        width = 0;
        height = 0;
    }

    public synchronized boolean isCapturing()
    {
        return width > 0;
    }

    /**
     * Waits for the next frame and copies it into <code>pixels</code>, packed RGB in rows.
     *
     * @return the number of the frame, counted from 0 at start
     * @throws IllegalStateException if the camera is not capturing
     */
    public int grab(int[] pixels)
    {
        int w;
        int h;
        int n;
        long due;

        synchronized (this) {
            if (width == 0) {
                throw new IllegalStateException(device + " is not capturing");
            }
            if (pixels.length < width * height) {
                throw new IllegalArgumentException("Pixel buffer is too small");
            }
            w = width;
            h = height;
            n = frameNumber++;
            due = startTime + (n * 1000L) / fps;
        }

        long wait = due - System.currentTimeMillis();

        if (wait > 0) {
            try {
                Thread.sleep(wait);
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        draw(pixels, w, h, n);
        return n;
    }

    /**
     * Closes the camera.
     */
    public synchronized void close()
    {
        stop();
        closed = true;
    }

    private static void draw(int[] pixels, int w, int h, int n)
    {
        // The gradient drifts two pixels a frame.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = ((x + 2 * n) * 255 / w) & 0xff;
                int g = (y * 255) / h;
                int b = 255 - r;

                pixels[y * w + x] = (r << 16) | (g << 8) | b;
            }
        }

        // A square a sixth of the height bounces between the edges.
        int size = Math.max(2, h / 6);
        int spanX = Math.max(1, w - size);
        int spanY = Math.max(1, h - size);
        int px = (3 * n) % (2 * spanX);
        int py = (2 * n) % (2 * spanY);

        if (px > spanX) {
            px = 2 * spanX - px;
        }
        if (py > spanY) {
            py = 2 * spanY - py;
        }
        for (int y = py; y < Math.min(h, py + size); y++) {
            for (int x = px; x < Math.min(w, px + size); x++) {
                pixels[y * w + x] = 0xffffff;
            }
        }

        // The frame number in binary, 16 cells along the top.
        int cell = Math.max(1, w / 32);

        for (int bit = 0; bit < 16 && (bit + 1) * cell <= w; bit++) {
            int rgb = ((n >> (15 - bit)) & 1) != 0 ? 0xffffff : 0x000000;

            for (int y = 0; y < Math.min(h, cell); y++) {
                for (int x = bit * cell; x < (bit + 1) * cell; x++) {
                    pixels[y * w + x] = rgb;
                }
            }
        }
    }
}
