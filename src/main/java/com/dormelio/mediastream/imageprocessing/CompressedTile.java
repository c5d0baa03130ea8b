package com.dormelio.mediastream.imageprocessing;

/**
 * The compressed bytes of one tile, as they travel to a thin client.
 */
public class CompressedTile
{
    private byte[] compressedTile;

    public CompressedTile(byte[] compressedTile)
    {
        this.compressedTile = compressedTile;
    }

    public byte[] getCompressedTile()
    {
        return (compressedTile);
    }
}
