package com.dormelio.groupware.video.module;

import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.util.Preferences;

import java.awt.Component;

/**
 * The video support the bean uses: it passes every call to the platform's
 * video support, if there is one, and adds a test pattern source while the
 * TEST_PATTERN debug flag is on, so that video can be sent without a camera.
 */
class VideoSupportExt implements VideoSupport
{
    /** The ticket of the test pattern source. */
    static final String TEST_PATTERN_TICKET = "#testPattern";

    /** The platform's video support, or null. */
    private final VideoSupport nativeSupport;

    /** Set while the test pattern source is connected. */
    private boolean testPatternConnected = false;

    /** Width, height and number of the frames of the open test pattern, 0 when closed. */
    private int width = 0;

    private int height = 0;

    private int frameCount = 0;

    /**
     * Creates the video support.
     *
     * @param nativeSupport the platform's video support, or null
     */
    VideoSupportExt(VideoSupport nativeSupport)
    {
        this.nativeSupport = nativeSupport;
    }

    public void setBean(VideoBean videoBean)
    {
        if (nativeSupport != null) {
            nativeSupport.setBean(videoBean);
        }
    }

    public void setDebug(boolean enabled)
    {
        if (nativeSupport != null) {
            nativeSupport.setDebug(enabled);
        }
    }

    public String getDisplayName(String ticket)
    {
        if (TEST_PATTERN_TICKET.equals(ticket)) {
            return "Test Pattern";
        }
        return (nativeSupport != null) ? nativeSupport.getDisplayName(ticket) : ticket;
    }

    public String[] enumerate()
    {
        String[] devices = (nativeSupport != null) ? nativeSupport.enumerate() : new String[0];

        if (!VideoDebug.TEST_PATTERN.isEnabled()) {
            return devices;
        }

        String[] all = new String[devices.length + 1];

        System.arraycopy(devices, 0, all, 0, devices.length);
        all[devices.length] = TEST_PATTERN_TICKET;
        return all;
    }

    public void connect(String id)
    {
        if (TEST_PATTERN_TICKET.equals(id)) {
            if (testPatternConnected) {
                throw new IllegalStateException("Already connected to " + id);
            }
            testPatternConnected = true;
        }
        else if (nativeSupport != null) {
            nativeSupport.connect(id);
        }
        else {
            throw new IllegalArgumentException("Unrecognized device: " + id);
        }
    }

    public void disconnect()
    {
        if (testPatternConnected) {
            close();
            testPatternConnected = false;
        }
        else if (nativeSupport != null) {
            nativeSupport.disconnect();
        }
    }

    public void open(int width, int height, int frameRate)
    {
        if (!testPatternConnected) {
            if (nativeSupport == null) {
                throw new IllegalStateException("No device connected");
            }
            nativeSupport.open(width, height, frameRate);
            return;
        }

        if (width < 1 || height < 1 || frameRate < 1) {
            throw new IllegalArgumentException("Invalid format: " + width + "x" + height + "@"
                    + frameRate);
        }
        this.width = width;
        this.height = height;
        frameCount = 0;
    }

    public void close()
    {
        if (testPatternConnected) {
            width = 0;
            height = 0;
        }
        else if (nativeSupport != null) {
            nativeSupport.close();
        }
    }

    public void read(int[] data)
    {
        if (!testPatternConnected) {
            if (nativeSupport == null) {
                throw new IllegalStateException("No device connected");
            }
            nativeSupport.read(data);
            return;
        }

        if (width == 0) {
            throw new IllegalStateException("Test pattern is not open");
        }
        if (data.length < width * height) {
            throw new IllegalArgumentException("Pixel buffer is too small");
        }

        // Eight color bars that scroll one step to the left each frame.
        int shift = frameCount++ * Math.max(1, width / 80);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int bar = (((x + shift) % width) * 8) / width;
                int rgb = ((bar & 4) != 0 ? 0xc00000 : 0)
                        | ((bar & 2) != 0 ? 0x00c000 : 0)
                        | ((bar & 1) != 0 ? 0x0000c0 : 0);

                data[y * width + x] = rgb;
            }
        }
    }

    public boolean havePropsDialog()
    {
        return !testPatternConnected && nativeSupport != null && nativeSupport.havePropsDialog();
    }

    public void showPropsDialog(Component parent)
    {
        if (!testPatternConnected && nativeSupport != null) {
            nativeSupport.showPropsDialog(parent);
        }
    }

    public void loadPreferences(String prefix, Preferences prefs)
    {
        if (nativeSupport != null) {
            nativeSupport.loadPreferences(prefix, prefs);
        }
    }

    public void savePreferences(String prefix, Preferences prefs)
    {
        if (nativeSupport != null) {
            nativeSupport.savePreferences(prefix, prefs);
        }
    }
}
