package com.dormelio.vclass.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormelio.util.Preferences;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesRoundTripTest
{
    /**
     * The settings the client writes at quit (window bounds, toolbar orientation, layout) are read
     * at the next start, from the edition's file or else from the default file it falls back to.
     */
    @Test
    void settingsWrittenAtQuitAreReadAtTheNextStart(@TempDir Path dir) throws Exception
    {
        File dft = new File(dir.toFile(), "Dormelio Live.properties");
        Preferences quit = new Preferences();
        quit.setFile(dft);
        quit.setSetting(VClass.APP_BOUNDS_PROP, new Rectangle(10, 20, 640, 480));
        quit.setSetting(VClass.APP_TOOL_ORIENTATION, "vertical");
        quit.setSetting("vclass.layoutName", "wide");
        quit.save();

        Preferences start = new Preferences();
        start.setFile(new File(dir.toFile(), "Edition.properties"));
        start.addAlternateFile(dft);
        start.load();

        assertEquals(new Rectangle(10, 20, 640, 480), start.getRectangleSetting(VClass.APP_BOUNDS_PROP, null));
        assertEquals("vertical", start.getSetting(VClass.APP_TOOL_ORIENTATION));
        assertEquals("wide", start.getSetting("vclass.layoutName"));
    }
}
