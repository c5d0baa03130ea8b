package com.dormelio.gui.imageLoading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.gui.Find;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The palette builder makes a palette JAR with two captioned images and reads it back. */
class PaletteBuilderDialogTest
{
    @TempDir
    Path dir;

    @Test
    @Timeout(60)
    void savesPaletteAndLoadsItBack() throws Exception
    {
        String path = new File(dir.toFile(), "animals.jar").getPath();
        byte[] red = png(Color.red);
        byte[] blue = png(Color.blue);

        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                PaletteBuilderDialog dlg = new PaletteBuilderDialog(null, "Palettes", false, path, "");
                Find.button(dlg, "New").doClick();
                PaletteBuilderPane pane = Find.in(dlg, PaletteBuilderPane.class, p -> true);
                Find.in(pane, JTextField.class, f -> true).setText("Animals");
                PropertyTableModel model = pane.getPropertyTableModel();
                model.addEntry(new ImageData(red, "fox.png", "fox.png", "", null), null);
                model.addEntry(new ImageData(blue, "whale.png", "whale.png", "", null), null);
                model.setValueAt("A red fox", 0, PropertyTableModel.TEXT_COLUMN);
                model.setValueAt("A blue whale", 1, PropertyTableModel.TEXT_COLUMN);
                assertTrue(Find.button(dlg, "Save").isEnabled());
                Find.button(dlg, "Save").doClick();
                assertEquals(new File(path).getCanonicalPath(), dlg.getSavedFilePath());
                dlg.dispose();
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        });

        AtomicReference<PropertyTableModel> loaded = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() ->
        {
            PaletteBuilderDialog dlg = new PaletteBuilderDialog(null, "Palettes", false, path, "");
            PaletteBuilderPane pane = Find.in(dlg, PaletteBuilderPane.class, p -> true);
            if (pane != null)
                loaded.set(pane.getPropertyTableModel());
            dlg.dispose();
        });
        PropertyTableModel model = loaded.get();
        assertNotNull(model);
        assertEquals("Animals", model.getTitle());
        assertEquals(2, model.getRowCount());
        assertEquals("fox", model.getValueAt(0, PropertyTableModel.KEY_COLUMN));
        assertEquals("A red fox", model.getValueAt(0, PropertyTableModel.TEXT_COLUMN));
        assertEquals("A blue whale", model.getEntry("whale").getText());
        assertEquals(16, model.getEntry("whale").getData().getWidth());
    }

    private static byte[] png(Color c) throws Exception
    {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
