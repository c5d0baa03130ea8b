package com.dormelio.gui.imageLoading;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.gui.Find;

import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The image input dialog captures the whole desktop as PNG and as JPEG. */
class ImageInputDialogTest
{
    @Test
    @Timeout(120)
    void capturesWholeDesktopAsPngAndJpeg() throws Exception
    {
        assertTrue(ImageCapturePanel.canInstantiate());
        check(capture("PNG"), "png");
        check(capture("JPEG"), "jpeg");
    }

    private static void check(byte[] bytes, String format) throws Exception
    {
        assertNotNull(bytes, format);
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
        ImageReader reader = ImageIO.getImageReaders(in).next();
        assertTrue(reader.getFormatName().equalsIgnoreCase(format), reader.getFormatName());
        reader.setInput(in);
        BufferedImage img = reader.read(0);
        // The Xvfb screen is larger than the limit, so the capture is reduced to fit 320x240.
        assertTrue(img.getWidth() > 0 && img.getWidth() <= 320 && img.getHeight() <= 240,
            img.getWidth() + "x" + img.getHeight());
    }

    private static byte[] capture(String format) throws Exception
    {
        AtomicReference<ImageInputDialog> dlg = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> dlg.set(new ImageInputDialog(null, 320, 240)));
        AtomicReference<byte[]> result = new AtomicReference<>();
        Thread shower = new Thread(() -> result.set(dlg.get().showDialog()));
        shower.start();
        assertTrue(Find.waitFor(() -> dlg.get().isShowing(), 10000));
        // Let the new window settle, as a user would, before the capture asks for an idle screen.
        new Robot().waitForIdle();
        SwingUtilities.invokeAndWait(() ->
        {
            Find.button(dlg.get(), "Entire screen").doClick();
            Find.button(dlg.get(), format).doClick();
            Find.button(dlg.get(), "Capture").doClick();
        });
        shower.join(50000);
        SwingUtilities.invokeAndWait(() -> dlg.get().dispose());
        return result.get();
    }
}
