package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;

/**
 * Decodes the tile encoding of a shared screen (see {@link AppShareTileDefn}
 * for the wire form) into tiles of ARGB pixels. Each decoder keeps the tile
 * history of one canvas definition.
 */
public class AppShareTileDecoder {

    private final int maxHistory;
    private final int background;
    private TileCache history;
    private AppShareTileDefn work = new AppShareTileDefn();

    // statistics
    private long[] typeCounts = new long[AppShareTileDefn.TYPE_COUNT];
    private long[] typeBytes = new long[AppShareTileDefn.TYPE_COUNT];
    private long errors = 0;

    /**
     * Creates a decoder.
     *
     * @param maxHistory upper bound on the history size, or -1 for none
     * @param historyCount the number of tiles the encoder keeps in its history
     * @param rgb15 the 15-bit canvas background colour
     */
    public AppShareTileDecoder(int maxHistory, int historyCount, short rgb15) {
        this.maxHistory = maxHistory;
        background = expandColor(rgb15);
        history = new TileCache(historySize(historyCount));
    }

    private int historySize(int count) {
        if (maxHistory >= 0 && count > maxHistory) {
            return maxHistory;
        }

        return Math.max(0, count);
    }

    /**
     * Expands a 15-bit colour (0RRRRRGGGGGBBBBB) to opaque 24-bit ARGB. Each
     * 5-bit channel is widened by repeating its top 3 bits below it, so 0x1F
     * gives 0xFF and 0x10 gives 0x84.
     *
     * @param rgb15 the 15-bit colour
     * @return the ARGB colour
     */
    public static int expandColor(short rgb15) {
        int argb = 0xFF000000;

        for (int i = 0; i < 3; i++) {
            int chnl = (rgb15 >> (5 * i)) & 0x1F;

            chnl = (chnl << 3) | (chnl >> 2);
            argb |= chnl << (i * 8);
        }

        return argb;
    }

    /**
     * Reduces an ARGB colour to 15 bits.
     *
     * @param argb the colour
     * @return the 15-bit colour
     */
    public static short reduceColor(int argb) {
        int r = (argb >> 19) & 0x1F;
        int g = (argb >> 11) & 0x1F;
        int b = (argb >> 3) & 0x1F;

        return (short)((r << 10) | (g << 5) | b);
    }

    /**
     * Decodes one tile.
     *
     * @param buf the encoding
     * @param start offset of the tile in <code>buf</code>
     * @param end end of the valid data in <code>buf</code>
     * @param desc receives a description of the tile, may be null
     * @param tile receives the row, column and pixels
     * @return the number of bytes the tile took, 0 at the end of the data, or
     *         -1 when the data is malformed or cut short
     */
    public int decodeTileDefn(byte[] buf, int start, int end,
                              AppShareTileDesc desc, AppShareTile tile) {
        if (start >= end) {
            return 0;
        }

        if (end - start < AppShareTileDefn.HEADER_SIZE) {
            return fail("truncated tile header at " + start);
        }

        int hdr = buf[start] & 0xFF;
        int type = hdr & AppShareTileDefn.TYPE_MASK;
        boolean trueColor = (hdr & AppShareTileDefn.TRUE_COLOR_FLAG) != 0;
        boolean keep = (hdr & AppShareTileDefn.KEEP_FLAG) != 0;
        int cb = trueColor ? 3 : 2;
        int pos = start + 1;
        int row = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
        int col = ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
        int[] px = work.pixels;
        int slot = -1;

        pos += 4;

        switch (type) {
        case AppShareTileDefn.BACKGROUND:
            java.util.Arrays.fill(px, background);
            break;

        case AppShareTileDefn.SOLID:
            if (end - pos < cb) {
                return fail("truncated solid tile at " + start);
            }

            java.util.Arrays.fill(px, readColor(buf, pos, trueColor));
            pos += cb;
            break;

        case AppShareTileDefn.PALETTE: {
            if (end - pos < 1) {
                return fail("truncated palette tile at " + start);
            }

            int n = buf[pos++] & 0xFF;

            if (n < 2 || n > 16) {
                return fail("bad palette size " + n + " at " + start);
            }

            int bits = paletteBits(n);
            int need = n * cb + AppShareTile.PIXELS * bits / 8;

            if (end - pos < need) {
                return fail("truncated palette tile at " + start);
            }

            int[] pal = new int[n];

            for (int i = 0; i < n; i++) {
                pal[i] = readColor(buf, pos, trueColor);
                pos += cb;
            }

            int perByte = 8 / bits;
            int mask = (1 << bits) - 1;

            for (int i = 0; i < AppShareTile.PIXELS; i++) {
                int b = buf[pos + i / perByte] & 0xFF;
                int shift = 8 - bits * (i % perByte + 1);
                int ix = (b >> shift) & mask;

                if (ix >= n) {
                    return fail("bad palette index " + ix + " at " + start);
                }

                px[i] = pal[ix];
            }

            pos += AppShareTile.PIXELS * bits / 8;
            break;
        }

        case AppShareTileDefn.RAW:
            if (end - pos < AppShareTile.PIXELS * cb) {
                return fail("truncated raw tile at " + start);
            }

            for (int i = 0; i < AppShareTile.PIXELS; i++) {
                px[i] = readColor(buf, pos, trueColor);
                pos += cb;
            }

            break;

        case AppShareTileDefn.CACHED: {
            if (end - pos < 2) {
                return fail("truncated cached tile at " + start);
            }

            slot = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
            pos += 2;

            AppShareTileDefn old = history.get(slot);

            if (old == null) {
                return fail("empty history slot " + slot + " at " + start);
            }

            System.arraycopy(old.pixels, 0, px, 0, AppShareTile.PIXELS);
            keep = false;
            break;
        }

        default:
            return fail("bad tile type " + type + " at " + start);
        }

        work.type = type;
        work.trueColor = trueColor;

        if (keep) {
            slot = history.add(work);
        }

        tile.row = row;
        tile.col = col;
        System.arraycopy(px, 0, tile.pixels, 0, AppShareTile.PIXELS);

        int len = pos - start;

        typeCounts[type]++;
        typeBytes[type] += len;

        if (desc != null) {
            desc.defn.copyFrom(work);
            desc.offset = start;
            desc.length = len;
            desc.slot = slot;
        }

        return len;
    }

    private int fail(String why) {
        errors++;

        if (AppShareDebug.TILE_INFO.show()) {
            Debug.message(this, "decodeTileDefn", why);
        }

        return -1;
    }

    static int paletteBits(int n) {
        if (n <= 2) {
            return 1;
        }
        else if (n <= 4) {
            return 2;
        }

        return 4;
    }

    private static int readColor(byte[] buf, int pos, boolean trueColor) {
        if (trueColor) {
            return 0xFF000000 | ((buf[pos] & 0xFF) << 16) |
                ((buf[pos + 1] & 0xFF) << 8) | (buf[pos + 2] & 0xFF);
        }

        return expandColor((short)(((buf[pos] & 0x7F) << 8) |
                                   (buf[pos + 1] & 0xFF)));
    }

    /**
     * Drops every tile kept in the history.
     */
    public void purgeHistory() {
        history.clear();
    }

    /**
     * Changes the size of the history, dropping its contents.
     *
     * @param newSize the new number of tiles
     */
    public void setCacheSize(int newSize) {
        history.setSize(historySize(newSize));
    }

    /**
     * @return the number of tiles the history can keep
     */
    public int getCacheSize() {
        return history.getSize();
    }

    /**
     * @return the tile history
     */
    public TileCache getHistory() {
        return history;
    }

    /**
     * Writes the count and bytes of each tile type to the debug log.
     */
    public void showHistogramData() {
        StringBuffer buf = new StringBuffer("Tile histogram:");

        for (int i = 0; i < typeCounts.length; i++) {
            buf.append(" " + AppShareTileDefn.typeName(i) + "=" +
                       typeCounts[i] + "/" + typeBytes[i] + "B");
        }

        Debug.message(this, "showHistogramData", buf.toString());
    }

    /**
     * @return a summary of the tiles decoded so far
     */
    public String getStats() {
        long tiles = 0;
        long bytes = 0;

        for (int i = 0; i < typeCounts.length; i++) {
            tiles += typeCounts[i];
            bytes += typeBytes[i];
        }

        return "Tiles decoded: " + tiles + " in " + bytes + " bytes, " +
            typeCounts[AppShareTileDefn.CACHED] + " from history, " +
            errors + " errors";
    }
}
