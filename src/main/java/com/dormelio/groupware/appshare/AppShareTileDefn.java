package com.dormelio.groupware.appshare;

/**
 * The definition of a tile's content: how it was coded and the pixels it
 * stands for. Definitions are what the tile history keeps, so that a tile
 * seen before can be sent again as a reference to its history slot.
 * <p>
 * Wire form of one tile (all numbers big-endian):
 * <pre>
 *   byte   header   bits 0-2 type, bit 3 24-bit colours, bit 4 keep in history
 *   u16    row      tile row
 *   u16    col      tile column
 *   ...    data     BACKGROUND: none; SOLID: one colour;
 *                   PALETTE: u8 count (2..16), the colours, then one index per
 *                   pixel packed from the high bit down, 1, 2 or 4 bits wide;
 *                   RAW: 256 colours; CACHED: u16 history slot
 * </pre>
 * A colour is two bytes (15-bit 0RRRRRGGGGGBBBBB) or three bytes (R, G, B).
 */
public class AppShareTileDefn {

    /** Filled with the canvas background colour; no data. */
    public static final int BACKGROUND = 0;

    /** Filled with one colour. */
    public static final int SOLID = 1;

    /** Up to 16 colours and an index per pixel. */
    public static final int PALETTE = 2;

    /** One colour per pixel. */
    public static final int RAW = 3;

    /** A copy of a tile kept in the history. */
    public static final int CACHED = 4;

    /** Number of tile types. */
    public static final int TYPE_COUNT = 5;

    static final int TYPE_MASK = 0x07;
    static final int TRUE_COLOR_FLAG = 0x08;
    static final int KEEP_FLAG = 0x10;

    /** Bytes of the tile header: header byte, row and column. */
    static final int HEADER_SIZE = 5;

    /** How the tile was coded, one of the type constants. */
    public int type = BACKGROUND;

    /** True when the colours were sent with 24 bits. */
    public boolean trueColor = false;

    /** The decoded ARGB pixels. */
    public int[] pixels = new int[AppShareTile.PIXELS];

    /**
     * Returns a readable name of a tile type.
     *
     * @param type the tile type
     * @return the name
     */
    public static String typeName(int type) {
        switch (type) {
        case BACKGROUND:
            return "background";
        case SOLID:
            return "solid";
        case PALETTE:
            return "palette";
        case RAW:
            return "raw";
        case CACHED:
            return "cached";
        default:
            return "unknown(" + type + ")";
        }
    }

    /**
     * Copies the type, colour depth and pixels of another definition.
     *
     * @param other the definition to copy
     */
    public void copyFrom(AppShareTileDefn other) {
        type = other.type;
        trueColor = other.trueColor;
        System.arraycopy(other.pixels, 0, pixels, 0, AppShareTile.PIXELS);
    }

    /**
     * Tells whether another definition stands for the same pixels.
     *
     * @param other the definition to compare
     * @return true when all pixels are equal
     */
    public boolean samePixels(AppShareTileDefn other) {
        return java.util.Arrays.equals(pixels, other.pixels);
    }

    /**
     * @return a hash of the pixels
     */
    public int pixelHash() {
        return java.util.Arrays.hashCode(pixels);
    }
}
