package com.dormelio.groupware.appshare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The tile codec: what the host encoder sends must decode to the same
 * picture, and only changed tiles may be sent.
 */
@Timeout(30)
class AppShareTileCodecTest
{
    private static final int X = 48, Y = 32, W = 96, H = 64;

    /** A screen-like picture: background, text, a gradient and a photo-like patch. */
    private static int[] picture(int seed)
    {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, W, H);
        g.setColor(new Color(0xE0E0F0));
        g.fillRect(0, 0, 64, 32);
        g.setColor(Color.blue);
        g.setFont(new Font("Dialog", Font.PLAIN, 11));
        g.drawString("Share " + seed, 2, 20);
        g.setPaint(new GradientPaint(0, 32, Color.red, 96, 64, Color.green));
        g.fillRect(0, 32, 96, 32);
        g.dispose();
        int[] pix = img.getRGB(0, 0, W, H, null, 0, W);
        java.util.Random r = new java.util.Random(seed);
        for (int y = 0; y < 16; y++)
            for (int x = 64; x < 96; x++)
                pix[y * W + x] = 0xFF000000 | r.nextInt(0x1000000);
        return pix;
    }

    /** Decodes the pieces into the picture of the area, as the observer panel does. */
    private static int[] decode(AppShareTileDecoder dec, List pieces, int[] into, int[] types)
    {
        AppShareTile tile = new AppShareTile(0, 0, new int[256]);
        AppShareTileDesc desc = new AppShareTileDesc();
        for (Iterator i = pieces.iterator(); i.hasNext();)
        {
            byte[] buf = (byte[])i.next();
            int start = 0, n;
            while ((n = dec.decodeTileDefn(buf, start, buf.length, desc, tile)) > 0)
            {
                start += n;
                if (types != null)
                    types[desc.defn.type]++;
                int x0 = tile.col * 16 - X, y0 = tile.row * 16 - Y;
                for (int r = 0; r < 16; r++)
                    System.arraycopy(tile.pixels, r * 16, into, (y0 + r) * W + x0, 16);
            }
            assertEquals(buf.length, start, "whole encoding decoded");
        }
        return into;
    }

    private static int[] opaque(int[] pix)
    {
        int[] res = new int[pix.length];
        for (int i = 0; i < pix.length; i++)
            res[i] = pix[i] | 0xFF000000;
        return res;
    }

    @Test
    void trueColourRoundTripGivesTheSamePixels()
    {
        int[] pic = picture(1);
        AppShareTileEncoder enc = new AppShareTileEncoder(64);
        enc.reset((short)0);
        enc.setColorCompression(0);
        List pieces = enc.encode(pic, X, Y, W, H, true);
        int[] types = new int[AppShareTileDefn.TYPE_COUNT];
        int[] out = decode(new AppShareTileDecoder(-1, 64, (short)0), pieces, new int[W * H], types);
        assertArrayEquals(opaque(pic), out);
        assertEquals(24, enc.getChangedTileCount());
        assertTrue(types[AppShareTileDefn.BACKGROUND] > 0 && types[AppShareTileDefn.PALETTE] > 0
            && types[AppShareTileDefn.RAW] > 0, "background, palette and raw tiles used");
    }

    @Test
    void compressedColourDecodesToTheReducedColours()
    {
        int[] pic = picture(2);
        for (int level = 1; level <= 4; level++)
        {
            AppShareTileEncoder enc = new AppShareTileEncoder(64);
            enc.reset((short)0);
            enc.setColorCompression(level);
            int[] out = decode(new AppShareTileDecoder(-1, 64, (short)0),
                enc.encode(pic, X, Y, W, H, true), new int[W * H], null);
            int drop = level - 1;
            for (int i = 0; i < pic.length; i++)
            {
                int c = AppShareTileDecoder.reduceColor(pic[i]);
                int m = (0x1F << drop) & 0x1F;
                c &= (m << 10) | (m << 5) | m;
                assertEquals(AppShareTileDecoder.expandColor((short)c), out[i], "level " + level + " pixel " + i);
            }
        }
        assertEquals(0xFFFFFFFF, AppShareTileDecoder.expandColor((short)0x7FFF));
        assertEquals(0xFF840000, AppShareTileDecoder.expandColor((short)(0x10 << 10)));
    }

    @Test
    void onlyChangedTilesAreSent()
    {
        AppShareTileEncoder enc = new AppShareTileEncoder(64);
        AppShareTileDecoder dec = new AppShareTileDecoder(-1, 64, (short)0);
        enc.reset((short)0);
        enc.setColorCompression(0);
        int[] pic = picture(3);
        int[] shown = decode(dec, enc.encode(pic, X, Y, W, H, true), new int[W * H], null);

        assertTrue(enc.encode(pic, X, Y, W, H, false).isEmpty(), "nothing changed, nothing sent");
        assertEquals(0, enc.getChangedTileCount());

        pic[40 * W + 70] ^= 0x00FFFFFF;   // one pixel of the tile at row 2+2, column 3+4
        List pieces = enc.encode(pic, X, Y, W, H, false);
        assertEquals(1, enc.getChangedTileCount());
        assertArrayEquals(opaque(pic), decode(dec, pieces, shown, null));

        enc.encode(pic, X, Y, W, H, true);
        assertEquals(24, enc.getChangedTileCount(), "a forced frame sends every tile");
    }

    @Test
    void repeatedTilesComeFromTheHistoryAndEvictionStaysInStep()
    {
        // Tiles 0 and 2 of each row are equal, tile 1 differs: with a history of 1 slot, tile 2
        // is never a reference (tile 1 evicted tile 0), with 8 slots it is.
        int w = 48, h = 16;
        int[] pic = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pic[y * w + x] = (x / 16 == 1) ? ((x + y) % 3 == 0 ? 0xFF00FF00 : 0xFF000000)
                    : ((x + y) % 2 == 0 ? 0xFFFF0000 : 0xFFFFFFFF);
        for (int hist = 1; hist <= 8; hist += 7)
        {
            AppShareTileEncoder enc = new AppShareTileEncoder(hist);
            enc.reset((short)0);
            enc.setColorCompression(0);
            List pieces = enc.encode(pic, 0, 0, w, h, true);
            AppShareTileDecoder dec = new AppShareTileDecoder(-1, hist, (short)0);
            AppShareTile tile = new AppShareTile(0, 0, new int[256]);
            AppShareTileDesc desc = new AppShareTileDesc();
            byte[] buf = (byte[])pieces.get(0);
            int start = 0, cached = 0;
            int[] out = new int[w * h];
            for (int n; (n = dec.decodeTileDefn(buf, start, buf.length, desc, tile)) > 0; start += n)
            {
                if (desc.defn.type == AppShareTileDefn.CACHED)
                {
                    cached++;
                    assertEquals(desc.slot, dec.getHistory().lookupDuplicate(desc.defn));
                }
                for (int r = 0; r < 16; r++)
                    System.arraycopy(tile.pixels, r * 16, out, r * w + tile.col * 16, 16);
            }
            assertEquals(hist == 1 ? 0 : 1, cached, "history of " + hist);
            assertArrayEquals(pic, out);
        }
    }

    @Test
    void malformedEncodingIsRefused()
    {
        AppShareTileEncoder enc = new AppShareTileEncoder(8);
        enc.reset((short)0);
        enc.setColorCompression(1);
        byte[] buf = (byte[])enc.encode(picture(4), X, Y, W, H, true).get(0);
        AppShareTile tile = new AppShareTile(0, 0, new int[256]);
        AppShareTileDecoder dec = new AppShareTileDecoder(-1, 8, (short)0);

        assertEquals(0, dec.decodeTileDefn(buf, 10, 10, null, tile));
        assertEquals(-1, dec.decodeTileDefn(buf, 0, 3, null, tile), "cut in the header");
        byte[] raw = {(byte)AppShareTileDefn.RAW, 0, 1, 0, 1, 0x7F};
        assertEquals(-1, dec.decodeTileDefn(raw, 0, raw.length, null, tile), "cut in the pixels");
        byte[] ref = {(byte)AppShareTileDefn.CACHED, 0, 1, 0, 1, 0, 5};
        assertEquals(-1, dec.decodeTileDefn(ref, 0, ref.length, null, tile), "empty history slot");
        byte[] bad = {7, 0, 0, 0, 0};
        assertEquals(-1, dec.decodeTileDefn(bad, 0, bad.length, null, tile), "unknown type");
    }
}
