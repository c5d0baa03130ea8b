package com.dormelio.gui.imageLoading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** PICTImporter.main finds no QuickTime and says so. */
class PICTImporterTest
{
    @Test
    @Timeout(20)
    void mainReportsMissingQuickTime()
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try
        {
            PICTImporter.main(new String[] { "picture.pict" });
        }
        finally
        {
            System.setErr(err);
        }
        assertEquals("Not supported.", out.toString().trim());
        assertNull(PICTImporter.convertPICT(new byte[600]));
    }
}
