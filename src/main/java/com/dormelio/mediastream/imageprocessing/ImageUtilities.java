package com.dormelio.mediastream.imageprocessing;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Tile geometry and tile coding of the thin-client image feeds. A tile is a 16x16 block of
 * pixels; tile numbers count the blocks row by row, TILES_PER_ROW to a row. The raw data of a tile
 * is 1024 bytes in texture space: 256 alphas, then 256 reds, 256 greens and 256 blues, row by
 * row. A tile travels deflated; an image that is not a tile (a feed icon) travels as PNG.
 */
public class ImageUtilities
{
    public static final int TILE_SIZE = 16;
    public static final int TILES_PER_ROW = 4096;
    public static final int TILE_BYTES = TILE_SIZE * TILE_SIZE * 4;

    private ImageUtilities()
    {
    }

    public static int getTileNumberFromPixel(int x, int y)
    {
        return ((y / TILE_SIZE) * TILES_PER_ROW + (x / TILE_SIZE));
    }

    /**
     * Gets the top-left pixel of a tile.
     */
    public static Point getPixelFloorFromTileNumber(Integer tileNumber)
    {
        int n = tileNumber.intValue();

        return (new Point((n % TILES_PER_ROW) * TILE_SIZE, (n / TILES_PER_ROW) * TILE_SIZE));
    }

    /**
     * Scales a rectangle, growing it to whole pixels so that it still covers the scaled area.
     */
    public static Rectangle getScaledRect(Rectangle rect, double scaleX, double scaleY)
    {
        int x = (int)Math.floor(rect.x * scaleX);
        int y = (int)Math.floor(rect.y * scaleY);
        int right = (int)Math.ceil((rect.x + rect.width) * scaleX);
        int bottom = (int)Math.ceil((rect.y + rect.height) * scaleY);

        return (new Rectangle(x, y, right - x, bottom - y));
    }

    /**
     * Deflates the raw data of a tile.
     */
    public static CompressedTile compressTileData(byte[] tileData)
    {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        byte[] buffer = new byte[512];

        deflater.setInput(tileData);
        deflater.finish();
        while (!deflater.finished())
        {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        return (new CompressedTile(out.toByteArray()));
    }

    /**
     * Codes a whole image as PNG.
     */
    public static CompressedTile compressTileData(Image image)
    {
        BufferedImage buffered = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)),
            BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        buffered.getGraphics().drawImage(image, 0, 0, null);
        try
        {
            ImageIO.write(buffered, "png", out);
        }
        catch (IOException ioe)
        {
            throw new IllegalStateException("PNG coding failed: " + ioe);
        }

        return (new CompressedTile(out.toByteArray()));
    }

    /**
     * Makes the 16x16 image of a tile's raw data.
     */
    public static Image getImageForTile(byte[] tileData)
    {
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        int pixels = TILE_SIZE * TILE_SIZE;

        for (int i = 0; i < pixels; i++)
        {
            int argb = ((tileData[i] & 0xFF) << 24) | ((tileData[pixels + i] & 0xFF) << 16)
                | ((tileData[2 * pixels + i] & 0xFF) << 8) | (tileData[3 * pixels + i] & 0xFF);

            image.setRGB(i % TILE_SIZE, i / TILE_SIZE, argb);
        }

        return (image);
    }
}
