package com.dormelio.groupware.video;

/**
 * A square block of a video frame, the unit that the frame encoding sends or
 * leaves out. A block is sent only when its pixels differ from the ones the
 * receiver already has by more than the signal change threshold.
 */
public class VideoBlock
{
    /** Width and height of a block in pixels. */
    static final int SIZE = 8;

    /**
     * The signal change threshold, 0 to 32: the mean change per sample, on a
     * scale of 0 to 255, below which a block counts as unchanged. 0 sends every
     * block that changed at all.
     */
    public static int sigChg = 6;

    private VideoBlock()
    {
    }

    /**
     * Finds whether a block of <code>cur</code> differs from the same block of
     * <code>ref</code> by more than the threshold.
     *
     * @param cur the new frame, packed RGB
     * @param ref the frame the receiver has, packed RGB
     * @param width the width of both frames
     * @param bx the block column
     * @param by the block row
     * @param threshold the mean change per sample that still counts as none
     * @return true if the block changed
     */
    static boolean changed(int[] cur, int[] ref, int width, int bx, int by, int threshold)
    {
        int sum = 0;
        int base = by * SIZE * width + bx * SIZE;

        for (int y = 0; y < SIZE; y++) {
            int row = base + y * width;

            for (int x = 0; x < SIZE; x++) {
                int a = cur[row + x];
                int b = ref[row + x];

                sum += Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
                        + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                        + Math.abs((a & 0xff) - (b & 0xff));
            }
        }

        // Mean over the 3 * 64 samples of the block.
        return sum > threshold * 3 * SIZE * SIZE;
    }

    /**
     * The number of encoded bytes of one block at a quality.
     *
     * @param quality the quality, 0 to 5
     * @return the byte count
     */
    static int encodedSize(int quality)
    {
        switch (quality) {
            case 0:                 // coarse gray: 4 bits a pixel
                return SIZE * SIZE / 2;
            case 1:                 // coarse color: RGB 3-3-2
            case 2:                 // medium gray: 8 bits a pixel
            case 4:                 // fine gray
                return SIZE * SIZE;
            default:                // medium and fine color: RGB 5-6-5
                return 2 * SIZE * SIZE;
        }
    }

    /**
     * Reduces a pixel to what a quality can carry, as the receiver will see it.
     *
     * @param rgb the packed RGB pixel
     * @param quality the quality, 0 to 5
     * @return the reduced pixel
     */
    static int quantize(int rgb, int quality)
    {
        return unpack(pack(rgb, quality), quality);
    }

    /**
     * Encodes a block of <code>pixels</code> into <code>buf</code>.
     *
     * @return the offset after the block
     */
    static int encode(int[] pixels, int width, int bx, int by, int quality, byte[] buf, int off)
    {
        int base = by * SIZE * width + bx * SIZE;

        for (int y = 0; y < SIZE; y++) {
            int row = base + y * width;

            for (int x = 0; x < SIZE; x++) {
                int v = pack(pixels[row + x], quality);

                switch (quality) {
                    case 0:
                        // Two pixels a byte, the first in the high nibble.
                        if ((x & 1) == 0) {
                            buf[off] = (byte) (v << 4);
                        }
                        else {
                            buf[off++] |= (byte) v;
                        }
                        break;
                    case 1:
                    case 2:
                    case 4:
                        buf[off++] = (byte) v;
                        break;
                    default:
                        buf[off++] = (byte) (v >> 8);
                        buf[off++] = (byte) v;
                        break;
                }
            }
        }

        return off;
    }

    /**
     * Decodes a block from <code>buf</code> into <code>pixels</code>.
     *
     * @return the offset after the block
     */
    static int decode(byte[] buf, int off, int quality, int[] pixels, int width, int bx, int by)
    {
        int base = by * SIZE * width + bx * SIZE;

        for (int y = 0; y < SIZE; y++) {
            int row = base + y * width;

            for (int x = 0; x < SIZE; x++) {
                int v;

                switch (quality) {
                    case 0:
                        v = ((x & 1) == 0) ? (buf[off] >> 4) & 0x0f : buf[off++] & 0x0f;
                        break;
                    case 1:
                    case 2:
                    case 4:
                        v = buf[off++] & 0xff;
                        break;
                    default:
                        v = ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);
                        off += 2;
                        break;
                }

                pixels[row + x] = unpack(v, quality);
            }
        }

        return off;
    }

    private static int gray(int rgb)
    {
        return (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
    }

    private static int pack(int rgb, int quality)
    {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;

        switch (quality) {
            case 0:
                return gray(rgb) >> 4;
            case 1:
                return ((r >> 5) << 5) | ((g >> 5) << 2) | (b >> 6);
            case 2:
            case 4:
                return gray(rgb);
            default:
                return ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
        }
    }

    private static int unpack(int v, int quality)
    {
        int r;
        int g;
        int b;

        switch (quality) {
            case 0:
                r = g = b = v * 17;
                break;
            case 1:
                r = ((v >> 5) & 0x07) * 255 / 7;
                g = ((v >> 2) & 0x07) * 255 / 7;
                b = (v & 0x03) * 255 / 3;
                break;
            case 2:
            case 4:
                r = g = b = v;
                break;
            default:
                r = ((v >> 11) & 0x1f) * 255 / 31;
                g = ((v >> 5) & 0x3f) * 255 / 63;
                b = (v & 0x1f) * 255 / 31;
                break;
        }

        return (r << 16) | (g << 8) | b;
    }
}
