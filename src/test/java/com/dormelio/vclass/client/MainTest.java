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
}
