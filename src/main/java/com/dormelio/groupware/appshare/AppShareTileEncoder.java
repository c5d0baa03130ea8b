package com.dormelio.groupware.appshare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes captured screen pixels into the tile encoding that
 * {@link AppShareTileDecoder} reads. It remembers the last frame so that only
 * the tiles that changed are sent, and keeps the same tile history as the
 * decoders so that a tile seen before is sent as a reference to its slot.
 */
public class AppShareTileEncoder {

    /** Largest encoding handed out in one piece, in bytes. */
    public static final int MAX_MESSAGE = 16384;

    /** Highest colour compression level. */
    public static final int MAX_COMPRESSION = 4;

    private final TileCache history;
    private int bgArgb;
    private int level = 2;

    // the last frame, to find the tiles that changed
    private int[] prev = null;
    private int prevX, prevY, prevW, prevH;

    private AppShareTileDefn defn = new AppShareTileDefn();
    private int[] tilePix = new int[AppShareTile.PIXELS];
    private int[] codes = new int[AppShareTile.PIXELS];
    private int[] palette = new int[17];
    private int changed = 0;

    /**
     * Creates an encoder.
     *
     * @param historyCount the number of tiles kept in the history; the
     *        decoders must be told the same number
     */
    public AppShareTileEncoder(int historyCount) {
        history = new TileCache(historyCount);
    }

    /**
     * @return the number of tiles kept in the history
     */
    public int getHistoryCount() {
        return history.getSize();
    }

    /**
     * Starts a new canvas: forgets the history and the last frame. The
     * decoders start afresh at the same time, on the canvas definition.
     *
     * @param background the 15-bit canvas background colour
     */
    public void reset(short background) {
        bgArgb = AppShareTileDecoder.expandColor(background);
        history.clear();
        prev = null;
    }

    /**
     * Sets the colour compression: 0 sends 24-bit colour, 1 15-bit colour,
     * and 2 to 4 drop one to three more bits of each colour channel. The
     * next frame is sent whole.
     *
     * @param compression the level, 0 to 4
     */
    public void setColorCompression(int compression) {
        if (compression < 0 || compression > MAX_COMPRESSION) {
            throw new IllegalArgumentException("Invalid colour compression " +
                                               compression);
        }

        if (compression != level) {
            level = compression;
            prev = null;
        }
    }

    /**
     * @return the colour compression level
     */
    public int getColorCompression() {
        return level;
    }

    /**
     * @return the number of tiles the last call to encode sent
     */
    public int getChangedTileCount() {
        return changed;
    }

    /**
     * Encodes a frame. The area must lie on the 16-pixel tile grid of the
     * screen.
     *
     * @param argb the pixels of the area, row-major with a scan of
     *        <code>w</code>
     * @param x left edge of the area in screen coordinates, a multiple of 16
     * @param y top edge of the area in screen coordinates, a multiple of 16
     * @param w width of the area, a multiple of 16
     * @param h height of the area, a multiple of 16
     * @param all true to send every tile, false to send only those that
     *        changed since the last frame
     * @return the encoding, in pieces of at most {@link #MAX_MESSAGE} bytes
     *         that each hold whole tiles; empty when nothing changed
     */
    public List encode(int[] argb, int x, int y, int w, int h, boolean all) {
        if (x % AppShareTile.SIZE != 0 || y % AppShareTile.SIZE != 0 ||
            w % AppShareTile.SIZE != 0 || h % AppShareTile.SIZE != 0) {
            throw new IllegalArgumentException("Area off the tile grid: " + x +
                                               "," + y + " " + w + "x" + h);
        }

        boolean same = !all && prev != null && prevX == x && prevY == y &&
            prevW == w && prevH == h;
        List out = new ArrayList();
        byte[] buf = new byte[MAX_MESSAGE];
        int len = 0;

        changed = 0;

        for (int ty = 0; ty < h; ty += AppShareTile.SIZE) {
            for (int tx = 0; tx < w; tx += AppShareTile.SIZE) {
                copyTile(argb, w, tx, ty, tilePix);

                if (same && sameTile(prev, w, tx, ty, tilePix)) {
                    continue;
                }

                // A tile takes at most header, 256 colours of 3 bytes.
                if (len + AppShareTileDefn.HEADER_SIZE +
                    AppShareTile.PIXELS * 3 > buf.length) {
                    out.add(Arrays.copyOf(buf, len));
                    len = 0;
                }

                len = encodeTile(buf, len, (y + ty) / AppShareTile.SIZE,
                                 (x + tx) / AppShareTile.SIZE);
                changed++;
            }
        }

        if (len > 0) {
            out.add(Arrays.copyOf(buf, len));
        }

        if (prev == null || prev.length != argb.length) {
            prev = new int[argb.length];
        }

        System.arraycopy(argb, 0, prev, 0, argb.length);
        prevX = x;
        prevY = y;
        prevW = w;
        prevH = h;
        return out;
    }

    private static void copyTile(int[] src, int scan, int tx, int ty,
                                 int[] dst) {
        for (int r = 0; r < AppShareTile.SIZE; r++) {
            System.arraycopy(src, (ty + r) * scan + tx, dst,
                             r * AppShareTile.SIZE, AppShareTile.SIZE);
        }
    }

    private static boolean sameTile(int[] src, int scan, int tx, int ty,
                                    int[] tile) {
        for (int r = 0; r < AppShareTile.SIZE; r++) {
            int off = (ty + r) * scan + tx;

            for (int c = 0; c < AppShareTile.SIZE; c++) {
                if (src[off + c] != tile[r * AppShareTile.SIZE + c]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Codes one tile from tilePix into buf at len and returns the new length.
     */
    private int encodeTile(byte[] buf, int len, int row, int col) {
        boolean trueColor = level == 0;
        int drop = trueColor ? 0 : level - 1;
        int keepMask = (0x1F << drop) & 0x1F;
        int keepMask15 = (keepMask << 10) | (keepMask << 5) | keepMask;
        int n = 0;

        for (int i = 0; i < AppShareTile.PIXELS; i++) {
            int code;

            if (trueColor) {
                code = tilePix[i] & 0xFFFFFF;
                defn.pixels[i] = 0xFF000000 | code;
            }
            else {
                code = AppShareTileDecoder.reduceColor(tilePix[i]) & keepMask15;
                defn.pixels[i] = AppShareTileDecoder.expandColor((short)code);
            }

            codes[i] = code;

            if (n <= 16) {
                int p = 0;

                while (p < n && palette[p] != code) {
                    p++;
                }

                if (p == n) {
                    palette[n++] = code;
                }
            }
        }

        int type;
        int slot = -1;

        if (n == 1) {
            type = defn.pixels[0] == bgArgb ? AppShareTileDefn.BACKGROUND :
                AppShareTileDefn.SOLID;
        }
        else if ((slot = history.lookupDuplicate(defn)) >= 0) {
            type = AppShareTileDefn.CACHED;
        }
        else {
            type = n <= 16 ? AppShareTileDefn.PALETTE : AppShareTileDefn.RAW;
        }

        boolean keep = type == AppShareTileDefn.PALETTE ||
            type == AppShareTileDefn.RAW;
        int hdr = type;

        if (trueColor) {
            hdr |= AppShareTileDefn.TRUE_COLOR_FLAG;
        }

        if (keep && history.getSize() > 0) {
            hdr |= AppShareTileDefn.KEEP_FLAG;
        }

        buf[len++] = (byte)hdr;
        buf[len++] = (byte)(row >> 8);
        buf[len++] = (byte)row;
        buf[len++] = (byte)(col >> 8);
        buf[len++] = (byte)col;

        switch (type) {
        case AppShareTileDefn.SOLID:
            len = putColor(buf, len, codes[0], trueColor);
            break;

        case AppShareTileDefn.CACHED:
            buf[len++] = (byte)(slot >> 8);
            buf[len++] = (byte)slot;
            break;

        case AppShareTileDefn.PALETTE: {
            buf[len++] = (byte)n;

            for (int p = 0; p < n; p++) {
                len = putColor(buf, len, palette[p], trueColor);
            }

            int bits = AppShareTileDecoder.paletteBits(n);
            int perByte = 8 / bits;

            for (int i = 0; i < AppShareTile.PIXELS; i += perByte) {
                int b = 0;

                for (int k = 0; k < perByte; k++) {
                    int p = 0;

                    while (palette[p] != codes[i + k]) {
                        p++;
                    }

                    b |= p << (8 - bits * (k + 1));
                }

                buf[len++] = (byte)b;
            }

            break;
        }

        case AppShareTileDefn.RAW:
            for (int i = 0; i < AppShareTile.PIXELS; i++) {
                len = putColor(buf, len, codes[i], trueColor);
            }

            break;

        default:
            break;
        }

        if (keep) {
            defn.type = type;
            defn.trueColor = trueColor;
            history.add(defn);
        }

        return len;
    }

    private static int putColor(byte[] buf, int len, int code,
                                boolean trueColor) {
        if (trueColor) {
            buf[len++] = (byte)(code >> 16);
        }

        buf[len++] = (byte)(code >> 8);
        buf[len++] = (byte)code;
        return len;
    }
}
