package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class BrowserUtilTest
{
    /** Run in a child JVM, whose PATH the test chooses: opens args[0], exit status 0 or 3 on IOException. */
    public static void main(String[] args)
    {
        try
        {
            BrowserUtil.gotoURL(args[0]);
            System.exit(0);
        }
        catch (java.io.IOException iox)
        {
            System.out.println("IOException: " + iox.getMessage());
            System.exit(3);
        }
    }

    private static Process launch(String path, String url) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"),
            BrowserUtilTest.class.getName(), url);
        pb.environment().put("PATH", path);
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /** On Unix the first browser command that `which` finds on the PATH is started with the URL. */
    @Test
    @Timeout(60)
    void gotoURLStartsBrowserFoundOnPath(@TempDir Path dir) throws Exception
    {
        Path out = dir.resolve("opened.txt");
        Path browser = dir.resolve("sdtwebclient");
        Files.write(browser, ("#!/bin/sh\necho \"$@\" > '" + out + "'\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(browser.toFile().setExecutable(true));

        String url = "http://127.0.0.1:1/help?topic=a&b=c";
        Process p = launch(dir + File.pathSeparator + System.getenv("PATH"), url);
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), log);

        for (int i = 0; i < 100 && !(Files.exists(out) && Files.size(out) > 0); i++)
            Thread.sleep(100);
        assertEquals(url, new String(Files.readAllBytes(out), StandardCharsets.UTF_8).trim());
    }

    /** With no browser (not even `which`) on the PATH, gotoURL reports that none was found. */
    @Test
    @Timeout(60)
    void gotoURLFailsWithoutBrowser(@TempDir Path dir) throws Exception
    {
        Process p = launch(dir.toString(), "http://127.0.0.1:1/");
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(3, p.waitFor(), log);
        assertTrue(log.contains("IOException: Unable to locate browser"), log);
    }
}
