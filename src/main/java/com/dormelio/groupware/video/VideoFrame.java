package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * The image state of one filmer, on the sending and on the receiving side.
 * <p>
 * A sender puts each captured frame in with {@link #putPixels} and takes its
 * encoding out with {@link #getEncoding}; a receiver puts each encoding in
 * with {@link #putEncoding}. Both read the frame as the receivers see it with
 * {@link #getPixels}.
 * </p>
 * <p>
 * An encoding holds the quality, a key frame flag and the count of the blocks
 * that follow, then each block as its index and its samples (see
 * {@link VideoBlock}). Blocks that did not change are left out, and every
 * {@link #KEY_FRAME_INTERVAL}th frame carries all of them, so a receiver that
 * joins late has the whole picture soon.
 * </p>
 * <p>
 * Qualities: 0 coarse gray, 1 coarse color, 2 medium gray, 3 medium color,
 * 4 fine gray and 5 fine color. Coarse and medium frames are 160x120
 * (resolution 1), fine frames 320x240 (resolution 2).
 * </p>
 */
public class VideoFrame
{
    /** Frames between two key frames. */
    static final int KEY_FRAME_INTERVAL = 20;

    /** Bytes of the encoding header. */
    private static final int HEADER_LEN = 4;

    /** Largest frame: resolution 2. */
    private static final int MAX_WIDTH = 320;

    private static final int MAX_HEIGHT = 240;

    private static final String[] QUALITY_NAMES = {
        "coarse gray", "coarse color", "medium gray", "medium color", "fine gray", "fine color",
    };

    /** Statistics of all frames, written to the log by {@link #logStatistics}. */
    private static long statFramesEncoded = 0;

    private static long statBlocksSent = 0;

    private static long statBlocksSkipped = 0;

    private static long statBytesEncoded = 0;

    private static long statFramesDecoded = 0;

    private static long statBytesDecoded = 0;

    /** The quality of the encodings made here. */
    private int quality = 0;

    /** The quality of the last encoding put in, -1 before the first. */
    private int trueQuality = -1;

    /** The resolution of {@link #ref}. */
    private int res = 1;

    /** The frame as the receivers have it. */
    private final int[] ref = new int[MAX_WIDTH * MAX_HEIGHT];

    /** The captured frame waiting to be encoded. */
    private final int[] work = new int[MAX_WIDTH * MAX_HEIGHT];

    /** Set when {@link #work} holds a frame. */
    private boolean havePixels = false;

    /** Frames encoded since the last key frame, or -1 to force one. */
    private int sinceKeyFrame = -1;

    /**
     * Creates the state of one filmer, cleared.
     */
    public VideoFrame()
    {
        clear();
    }

    /**
     * The width of the frames of a resolution.
     *
     * @param res the resolution, 1 or 2
     * @return the width in pixels
     */
    public static int getWidth(int res)
    {
        return (res == 2) ? MAX_WIDTH : MAX_WIDTH / 2;
    }

    /**
     * The height of the frames of a resolution.
     *
     * @param res the resolution, 1 or 2
     * @return the height in pixels
     */
    public static int getHeight(int res)
    {
        return (res == 2) ? MAX_HEIGHT : MAX_HEIGHT / 2;
    }

    /**
     * The longest encoding of a frame: a key frame of fine color.
     *
     * @return the length in bytes
     */
    public static int getMaxEncodingLength()
    {
        int blocks = (MAX_WIDTH / VideoBlock.SIZE) * (MAX_HEIGHT / VideoBlock.SIZE);

        return HEADER_LEN + blocks * (2 + VideoBlock.encodedSize(5));
    }

    /**
     * Names a quality.
     *
     * @param q the quality, 0 to 5
     * @return its name
     */
    public static String getQualityName(int q)
    {
        return (q >= 0 && q < QUALITY_NAMES.length) ? QUALITY_NAMES[q] : "quality #" + q;
    }

    /**
     * Writes the statistics of all frames encoded and decoded so far to the
     * log.
     */
    public static synchronized void logStatistics()
    {
        long blocks = statBlocksSent + statBlocksSkipped;

        Debug.message(VideoFrame.class, "logStatistics",
                "encoded " + statFramesEncoded + " frames, " + statBytesEncoded + " bytes, "
                + statBlocksSent + " of " + blocks + " blocks sent; decoded "
                + statFramesDecoded + " frames, " + statBytesDecoded + " bytes");
    }

    private static int resOf(int q)
    {
        return (q < 4) ? 1 : 2;
    }

    /**
     * Forgets the frame: the picture goes black and the next encoding is a key
     * frame.
     */
    public synchronized void clear()
    {
        java.util.Arrays.fill(ref, 0);
        havePixels = false;
        sinceKeyFrame = -1;
        trueQuality = -1;
        res = resOf(quality);
    }

    /**
     * Sets the quality of the encodings made from now on.
     *
     * @param q the quality, 0 to 5
     */
    public synchronized void setQuality(int q)
    {
        if (q < 0 || q >= QUALITY_NAMES.length) {
            throw new IllegalArgumentException("Invalid quality: " + q);
        }

        if (q != quality) {
            quality = q;
            // The receivers get a whole frame of the new quality.
            sinceKeyFrame = -1;
        }
    }

    /**
     * The quality of the last encoding put in.
     *
     * @return the quality, or -1 if none came yet
     */
    public synchronized int getTrueQuality()
    {
        return trueQuality;
    }

    /**
     * Puts in a captured frame, to be encoded by the next
     * {@link #getEncoding}.
     *
     * @param pixelRes the resolution of <code>pixels</code>
     * @param pixels the frame, packed RGB in rows
     */
    public synchronized void putPixels(int pixelRes, int[] pixels)
    {
        int r = resOf(quality);

        resample(pixels, pixelRes, work, r);

        if (r != res) {
            java.util.Arrays.fill(ref, 0);
            res = r;
            sinceKeyFrame = -1;
        }
        else if (!VideoDebug.NO_AVERAGE_FILTER.isEnabled() && sinceKeyFrame >= 0) {
            // A sample that moved by little more than the threshold is noise more
            // often than not: average it with what the receivers have.
            int n = getWidth(r) * getHeight(r);
            int lim = 2 * VideoBlock.sigChg;

            for (int i = 0; i < n; i++) {
                int a = work[i];
                int b = ref[i];

                if (Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) <= lim
                        && Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) <= lim
                        && Math.abs((a & 0xff) - (b & 0xff)) <= lim) {
                    work[i] = (((a >> 1) & 0x7f7f7f) + ((b >> 1) & 0x7f7f7f));
                }
            }
        }

        havePixels = true;
    }

    /**
     * Encodes the frame put in last, against the frame the receivers have.
     *
     * @param buf the buffer, at least {@link #getMaxEncodingLength} long
     * @return the length of the encoding, 0 if no frame was put in
     */
    public synchronized int getEncoding(byte[] buf)
    {
        if (!havePixels) {
            return 0;
        }

        havePixels = false;

        int width = getWidth(res);
        int bw = width / VideoBlock.SIZE;
        int bh = getHeight(res) / VideoBlock.SIZE;
        boolean key = sinceKeyFrame < 0 || sinceKeyFrame >= KEY_FRAME_INTERVAL - 1;
        boolean delta = !key && !VideoDebug.NO_DELTA_FILTER.isEnabled();
        int off = HEADER_LEN;
        int count = 0;

        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                if (delta && !VideoBlock.changed(work, ref, width, bx, by, VideoBlock.sigChg)) {
                    continue;
                }

                int index = by * bw + bx;

                buf[off++] = (byte) (index >> 8);
                buf[off++] = (byte) index;
                int start = off;
                off = VideoBlock.encode(work, width, bx, by, quality, buf, off);
                // The receivers' frame follows what they will decode.
                VideoBlock.decode(buf, start, quality, ref, width, bx, by);
                count++;
            }
        }

        buf[0] = (byte) quality;
        buf[1] = (byte) (key ? 1 : 0);
        buf[2] = (byte) (count >> 8);
        buf[3] = (byte) count;
        sinceKeyFrame = key ? 0 : sinceKeyFrame + 1;

        synchronized (VideoFrame.class) {
            statFramesEncoded++;
            statBlocksSent += count;
            statBlocksSkipped += bw * bh - count;
            statBytesEncoded += off;
        }

        return off;
    }

    /**
     * Decodes an encoding made by {@link #getEncoding} into the frame.
     *
     * @param buf the encoding
     * @param len its length
     */
    public synchronized void putEncoding(byte[] buf, int len)
    {
        if (len < HEADER_LEN) {
            throw new IllegalArgumentException("Encoding too short: " + len);
        }

        int q = buf[0];

        if (q < 0 || q >= QUALITY_NAMES.length) {
            throw new IllegalArgumentException("Invalid quality in encoding: " + q);
        }

        int r = resOf(q);

        if (r != res) {
            java.util.Arrays.fill(ref, 0);
            res = r;
        }

        int width = getWidth(r);
        int bw = width / VideoBlock.SIZE;
        int blocks = bw * (getHeight(r) / VideoBlock.SIZE);
        int count = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
        int blockLen = 2 + VideoBlock.encodedSize(q);

        if (count > blocks || HEADER_LEN + count * blockLen > len) {
            throw new IllegalArgumentException("Invalid encoding: " + count + " blocks in "
                    + len + " bytes");
        }

        int off = HEADER_LEN;

        for (int i = 0; i < count; i++) {
            int index = ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);

            if (index >= blocks) {
                throw new IllegalArgumentException("Invalid block index: " + index);
            }

            off = VideoBlock.decode(buf, off + 2, q, ref, width, index % bw, index / bw);
        }

        trueQuality = q;

        synchronized (VideoFrame.class) {
            statFramesDecoded++;
            statBytesDecoded += len;
        }
    }

    /**
     * Copies out the frame as the receivers have it.
     *
     * @param pixels the buffer, at least 320x240 long
     * @return the resolution of the frame
     */
    public synchronized int getPixels(int[] pixels)
    {
        int n = getWidth(res) * getHeight(res);

        System.arraycopy(ref, 0, pixels, 0, n);

        return res;
    }

    /**
     * Turns a captured frame, in place, into what it would look like sent at
     * this frame's quality.
     *
     * @param pixelRes the resolution of <code>pixels</code>
     * @param pixels the frame, at least 320x240 long
     * @return the resolution of the result
     */
    public synchronized int previewPixels(int pixelRes, int[] pixels)
    {
        int r = resOf(quality);

        if (r != pixelRes) {
            // In place, so that a captured frame waiting in work stays as it is.
            resample(pixels, pixelRes, pixels, r);
        }

        int n = getWidth(r) * getHeight(r);

        for (int i = 0; i < n; i++) {
            pixels[i] = VideoBlock.quantize(pixels[i], quality);
        }

        return r;
    }

    /**
     * Copies a frame into another resolution, halving or doubling it.
     */
    private static void resample(int[] src, int srcRes, int[] dst, int dstRes)
    {
        int w = getWidth(dstRes);
        int h = getHeight(dstRes);

        if (srcRes == dstRes) {
            System.arraycopy(src, 0, dst, 0, w * h);
        }
        else if (dstRes < srcRes) {
            int sw = getWidth(srcRes);

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int s = 2 * y * sw + 2 * x;
                    int a = src[s];
                    int b = src[s + 1];
                    int c = src[s + sw];
                    int d = src[s + sw + 1];

                    dst[y * w + x] =
                        (((((a >> 16) & 0xff) + ((b >> 16) & 0xff) + ((c >> 16) & 0xff) + ((d >> 16) & 0xff)) / 4) << 16)
                        | (((((a >> 8) & 0xff) + ((b >> 8) & 0xff) + ((c >> 8) & 0xff) + ((d >> 8) & 0xff)) / 4) << 8)
                        | (((a & 0xff) + (b & 0xff) + (c & 0xff) + (d & 0xff)) / 4);
                }
            }
        }
        else {
            int sw = getWidth(srcRes);

            // Backwards, so that src and dst may be the same array.
            for (int y = h - 1; y >= 0; y--) {
                for (int x = w - 1; x >= 0; x--) {
                    dst[y * w + x] = src[(y / 2) * sw + x / 2];
                }
            }
        }
    }
}
