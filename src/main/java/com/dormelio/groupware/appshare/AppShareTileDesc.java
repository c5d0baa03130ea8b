package com.dormelio.groupware.appshare;

/**
 * Describes one decoded tile for tracing: where it stood in the encoding and
 * the definition it carried.
 */
public class AppShareTileDesc {

    /** The definition of the last decoded tile. */
    public AppShareTileDefn defn = new AppShareTileDefn();

    /** Offset of the tile in the encoding. */
    public int offset;

    /** Number of bytes the tile took. */
    public int length;

    /** History slot the tile was read from or stored in, or -1. */
    public int slot = -1;
}
