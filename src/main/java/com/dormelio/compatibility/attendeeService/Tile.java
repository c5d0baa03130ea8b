/*
 * Holds one 16x16 pixel tile, found by its tile number, with its raw bytes, a CRC32 of those bytes
 * and a compressed form built only when asked for. Each setTileData overload rebuilds the raw
 * bytes and crc and clears the cached compressed tile. getCompressedTile then compresses and drops
 * the raw bytes, so getTileImage sees tile data only until the first compression after new data is
 * set. One static CRC32 is shared by every tile and used under a lock.
 */
package com.dormelio.compatibility.attendeeService;

import com.dormelio.mediastream.imageprocessing.CompressedTile;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.zip.CRC32;

class Tile
{
    // Class Components
    private static CRC32 crc = new CRC32();
    /**
     * Opaque white in ARGB, used for tile pixels that fall outside the image.
     */
    private static int DEFAULT_FILL_COLOR = 0xFFFFFFFF; //WHITE;

    // Object components
    // The compressed tile is created lazily when requested, then thrown away when 
    // new data is set. This helps us to save wasted compression cycles.
    private CompressedTile compressedTile = null;
    /**
     * Checksum of the current raw bytes, or null when no data has been set.
     */
    private Integer crcValue = null;
    // Raw tile data; thrown away once the compressed tile has been created.
    private byte[] tileData;

    /**
     * Pixel coordinates of the tile's top-left corner, derived from the tile number.
     */
    private java.awt.Point tileLoc;
    private Integer tileNumber;
    private long tileTime = 0;

    public Tile(int x, int y, long tileTime)
    {
        tileNumber = new Integer(ImageUtilities.getTileNumberFromPixel(x, y));
        tileLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
        this.tileTime = tileTime;
        // Starts with no data, so the crc is null until data is set.
        setTileData((int[])null);
    }

    public Tile(Tile tile, Integer tileNumber)
    {
        this.tileNumber = tileNumber;
        tileLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
        // The byte array and compressed tile are shared by reference, not copied; only the number,
        // location and time differ.
        this.tileData = tile.tileData;
        this.compressedTile = tile.compressedTile;
        this.crcValue = tile.crcValue;
        this.tileTime = tile.getTileTime();
    }

    public java.awt.Point getLoc()
    {
        return (tileLoc);
    }

    public Integer getTileNumber()
    {
        return (tileNumber);
    }

    public long getTileTime()
    {
        return (tileTime);
    }

    /** Stores the pixels as bytes (ARGB per pixel) and computes their crc. */
    public void setTileData(int[] tileData)
    {
        if (tileData != null)
        {
            int j = 0;
            // Four bytes per pixel in A, R, G, B order, e.g. 0xFF102030 becomes FF 10 20 30.
            this.tileData = new byte[tileData.length * 4];

            for (int i = 0; i < tileData.length; i++)
            {
                this.tileData[j++] = (byte)((tileData[i] >> 24) & 0xFF);
                this.tileData[j++] = (byte)((tileData[i] >> 16) & 0xFF);
                this.tileData[j++] = (byte)((tileData[i] >> 8) & 0xFF);
                this.tileData[j++] = (byte)(tileData[i] & 0xFF);
            }
            
            // The crc object is static and shared by all tiles, so it is locked and reset after
            // each use so the next tile starts from a fresh checksum.
            synchronized(crc)
            {
                crc.update(this.tileData);
                // getValue returns a long; the cast keeps its low 32 bits, which may be negative.
                crcValue = new Integer((int)crc.getValue());
                crc.reset();
            }
        }
        else
        {
            this.tileData = null;
            crcValue = null;
        }

        compressedTile = null;
    }

    /**
     * Copies this tile's pixels out of the image in texture space layout and
     * computes their crc.
     */
    public void setTileData(int[] imageData, int imageWidth, int imageHeight) throws IOException
    {
        //1024 bytes per tile
        tileData = new byte[1024];
        // idx writes the alpha plane, bytes 0 to 255.
        int idx = 0;
        
        //stay inside of image bounds 
        int lastX = Math.min(tileLoc.x+16, imageWidth);
        int lastY = Math.min(tileLoc.y+16, imageHeight);

        //texture space version of this tile is 256 Alphas, 256 Reds, 256 Greens, 256 Blues
        //so output indexes
        int outR=256, outG=512, outB=768;
        
        // The loops always cover all 256 pixels, so each of the four planes is filled completely.
        for (int y = tileLoc.y; y < tileLoc.y+16; y++)
        {
            for (int x = tileLoc.x; x < tileLoc.x+16; x++)
            {
                int rgba;
                if ((x < lastX) && (y < lastY))
                {
                    int imageIdx = x + (y*imageWidth);
                    rgba = imageData[imageIdx];
                }
                else
                {
                    //off the image, so just use the fill color
                    rgba = DEFAULT_FILL_COLOR;
                }
                // Pixel k goes to k, 256+k, 512+k and 768+k, a planar layout unlike the
                // interleaved one from the int[] overload.
                tileData[idx++] = (byte)((rgba >> 24) & 0xFF);
                tileData[outR++] = (byte)((rgba >> 16) & 0xFF);
                tileData[outG++] = (byte)((rgba >> 8) & 0xFF);
                tileData[outB++] = (byte)(rgba & 0xFF);
            }
        }
        
        synchronized (crc)
        {
            crc.update(tileData);
            crcValue = new Integer((int)crc.getValue());
            crc.reset();
        }
        
        compressedTile = null;
    }


    public void setTileData(BufferedImage image)
    {
        Point loc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
        int lastX = Math.min(loc.x + 16, image.getWidth());
        int lastY = Math.min(loc.y + 16, image.getHeight());
        int tileImageWidth = lastX - loc.x;
        int tileImageHeight = lastY - loc.y;
        // getRGB with a null array allocates height*16 ints with a row stride of 16, so a clipped
        // tile leaves the unread columns zero.
        int imageWidth = Math.min(tileImageWidth, 16);
        int imageHeight = Math.min(tileImageHeight, 16);

        try
        {
            int[] imageData = image.getRGB(loc.x, loc.y, imageWidth, imageHeight,
                null, 0, 16);
            setTileData(imageData);
        }
        catch(Exception ex)
        {
            // On failure the earlier raw data and crc stay unchanged.
            ex.printStackTrace();
        }
        
        compressedTile = null;
    }

    public void setTileTime(long tileTime)
    {
        this.tileTime = tileTime;
    }

    public byte[] getCompressedTile()
    {
        if (compressedTile == null)
        {
            // Compressed once; the raw bytes are dropped afterwards while the crc is kept.
            compressedTile = ImageUtilities.compressTileData(tileData);
            
            //throw out the data
            tileData = null;
        }

        return (compressedTile.getCompressedTile());
    }

    public Integer getTileCRC()
    {
        return (crcValue);
    }

    public Image getTileImage()
    {
        return (ImageUtilities.getImageForTile(tileData));
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Tile: ");
        sb.append("CRC: ").append(crcValue);
        sb.append(", compressedTile: ").append(compressedTile);
        sb.append(", tileData: ").append(tileData);
        sb.append(", tileNumber: ").append(tileNumber);
        sb.append(", tileLoc: ").append(tileLoc);
        return sb.toString();
    }
}
