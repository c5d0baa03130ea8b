package com.dormelio.vclass.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class MainTest
{
    /** "-locale ll_CC" sets the default locale and is taken out; a trailing "-locale" stays. */
    @Test
    void checkLocaleSetsTheLocaleAndRemovesThePair()
    {
        Locale saved = Locale.getDefault();
        try
        {
            String[] rest = Main.checkLocale(new String[] {"-trace", "x", "-locale", "fr_CA", "-locale"});

            assertArrayEquals(new String[] {"-trace", "x", "-locale"}, rest);
            assertEquals(new Locale("fr", "CA", ""), Locale.getDefault());
        }
        finally
        {
            Locale.setDefault(saved);
        }
    }

    /** A module whose new title sorts after the others keeps its Tools submenu, now last. */
    @Test
    void renamedToolsPartitionKeepsItsSubmenu()
    {
        ModuleMenu menu = new ModuleMenu("Tools");
        Object audio = new Object();
        Object video = new Object();
        menu.addPartition(audio, "Audio");
        menu.addPartition(video, "Video");
        menu.add(audio, new javax.swing.JMenuItem("Mute"));
        menu.add(video, new javax.swing.JMenuItem("Camera"));

        menu.changePartition(audio, "Zoom");
        assertEquals(2, menu.getItemCount());
        assertEquals("Video", menu.getItem(0).getText());
        assertEquals("Zoom", menu.getItem(1).getText());
    }
}
