package com.dormelio.groupware.appshare;

/**
 * One 16x16 tile of a shared screen. Row and column are in tile units in
 * global screen coordinates, so column 3, row 2 starts at pixel (48,32).
 * The pixels are ARGB values in row-major order with a scan of 16.
 */
public class AppShareTile {

    /** Width and height of a tile in pixels. */
    public static final int SIZE = 16;

    /** Number of pixels in a tile. */
    public static final int PIXELS = SIZE * SIZE;

    /** Tile row in tile units. */
    public int row;

    /** Tile column in tile units. */
    public int col;

    /** The 256 ARGB pixels of the tile. */
    public int[] pixels;

    /**
     * Creates a tile.
     *
     * @param row the tile row
     * @param col the tile column
     * @param pixels the pixel buffer, at least 256 entries
     */
    public AppShareTile(int row, int col, int[] pixels) {
        this.row = row;
        this.col = col;
        this.pixels = pixels;
    }
}
