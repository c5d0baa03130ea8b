package com.dormelio.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The platform front on Linux, and the version pattern rules that the
 * program's feature checks rest on.
 */
class PlatformTest
{
    @Test
    void linuxPlatformAnswers()
    {
        assumeTrue("Linux".equals(System.getProperty("os.name")));

        assertTrue(Platform.getImplementation() instanceof UnixPlatform);
        assertEquals(3, Platform.getPlatform());
        assertEquals(211, Platform.getOS());
        assertEquals("Linux", Platform.getOSName());

        // Main refuses to load without "1.4+"; Java 17 must pass it and fail the old exact ones.
        assertTrue(Platform.checkJavaVersion("1.4+"));
        assertTrue(Platform.checkJREVersion("1.4.2_05-141.4+"));
        assertTrue(Platform.checkJVMVersion("1.4.1+"));
        assertFalse(Platform.checkJavaVersion("1.5.0_01"));
        assertFalse(Platform.checkJavaVersion("1.3*"));
        assertFalse(Platform.checkOSVersion(202, "10.4+"));

        assertEquals("image/jpeg", Platform.getMimeType(new File("Photo.JPG")));
        assertEquals("application/octet-stream", Platform.getMimeType(new File("notes.xyz")));
        assertEquals(new File(System.getProperty("user.home")), Platform.getPreferencesDir());

        // The texts come from the package's Strings.properties.
        assertEquals(KeyEvent.getKeyModifiersText(InputEvent.CTRL_MASK) + "+" + KeyEvent.getKeyText(KeyEvent.VK_A),
                     Platform.getKeystrokeText(KeyEvent.VK_A, InputEvent.CTRL_MASK));
        assertTrue(Platform.getExtendedMemoryStatus().startsWith("Memory: "));
    }

    /** Child program: looks an application up by name the way the platform does. */
    static final class PathLookup
    {
        public static void main(String[] args)
        {
            System.out.print(((GenericPlatform)Platform.getImplementation()).findAppByReference(args[0]));
        }
    }

    @Test
    @Timeout(60)
    void findsApplicationOnPath(@TempDir Path dir) throws Exception
    {
        assumeTrue("Linux".equals(System.getProperty("os.name")));

        File app = new File(dir.toFile(), "dormelio-standin-app");
        try (FileWriter w = new FileWriter(app))
        {
            w.write("#!/bin/sh\nexit 0\n");
        }
        assertTrue(app.setExecutable(true));

        // The PATH is read from the environment, so the lookup runs in a child JVM.
        ProcessBuilder pb = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"),
            PathLookup.class.getName(), app.getName());
        pb.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(50, TimeUnit.SECONDS));

        assertEquals(app.getPath(), out.trim());
    }

    @Test
    void versionPatterns()
    {
        // Parts compare by value, so newer majors and two-digit parts are later.
        assertTrue(Platform.checkVersion("17.0.9", "1.7+"));
        assertTrue(Platform.checkVersion("1.10", "1.9+"));
        assertFalse(Platform.checkVersion("1.4.2_05", "1.5+"));
        assertTrue(Platform.checkVersion("1.4.2_05", "1.4.1+"));
        assertTrue(Platform.checkVersion("1.4.1_01-69", "1.4.1_01-69+"));
        assertFalse(Platform.checkVersion("1.4.1_01-39", "1.4.1_01-40+"));
        assertTrue(Platform.checkVersion("17.0.9+9-Ubuntu-122.04", "1.4.2_05-141.4+"));

        // '*' matches whole leading parts only.
        assertTrue(Platform.checkVersion("1.6.0_02-b05", "1.6.0_02*"));
        assertFalse(Platform.checkVersion("1.6.0_03", "1.6.0_02*"));
        assertFalse(Platform.checkVersion("1.41", "1.4*"));
        assertFalse(Platform.checkVersion("17.0.9", "1.1*"));
        assertTrue(Platform.checkVersion("10.2.8", "10.2.*"));
        assertFalse(Platform.checkVersion("10.3", "10.2*"));

        // A plain pattern is that version only.
        assertTrue(Platform.checkVersion("1.3.1", "1.3.1"));
        assertFalse(Platform.checkVersion("1.3.1_02", "1.3.1"));
        assertFalse(Platform.checkVersion(null, "1.4+"));
    }

    @Test
    @Timeout(20)
    void processOutputKeepsACharacterSplitBetweenTwoReads(@TempDir Path dir) throws Exception
    {
        // The first read takes 1024 bytes, so it ends inside the character after 1023 letters.
        byte[] bytes = ("a".repeat(1023) + "\u00e9\u20ac done").getBytes();
        File f = dir.resolve("out.txt").toFile();
        java.nio.file.Files.write(f.toPath(), bytes);
        StringBuffer out = new StringBuffer();
        assertEquals(0, com.dormelio.util.ProcessUtils.getProcessOutput(
            new ProcessBuilder("cat", f.getPath()).start(), out, null, 10000));
        assertEquals(new String(bytes), out.toString());
    }

    /** Every name in the whiteboard's list of all fonts is a font family, not a face. */
    @Test
    void allFontNamesAreFamilies()
    {
        java.util.List<String> families = java.util.Arrays.asList(
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        for (String name : Platform.getAllFontNames())
            assertTrue(families.contains(name), name);
    }
}
